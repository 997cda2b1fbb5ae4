// Stand-in for Forge's PlayerEvent and the player events that the mod handles.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityEvent;

public class PlayerEvent extends EntityEvent {
    public PlayerEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player player) {
            super(player);
        }
    }

    // the new player that takes over from the old one, after death or a return from the End
    public static class Clone extends PlayerEvent {
        /**
         * This keeps only the new player, while Forge's Clone also carries the original.
         */
        public Clone(Player player) {
            super(player);
        }
    }
}
