// Stand-in for Minecraft's DamageSource: what dealt a hit.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    // getEntity(): the attacker
    public Entity m_7639_() {
        return causingEntity;
    }

    // getDirectEntity(): e.g. the projectile or slash
    public Entity m_7640_() {
        return directEntity;
    }

    // getMsgId()
    public String m_19385_() {
        return msgId;
    }
}
