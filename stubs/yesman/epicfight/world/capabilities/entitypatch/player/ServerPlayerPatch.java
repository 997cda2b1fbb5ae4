// Stand-in for Epic Fight's ServerPlayerPatch: a server player's stamina.
package yesman.epicfight.world.capabilities.entitypatch.player;

public class ServerPlayerPatch {
    private float stamina = 15.0F;

    public void setStamina(float stamina) {
        this.stamina = stamina;
    }

    public float getStamina() {
        return stamina;
    }
}
