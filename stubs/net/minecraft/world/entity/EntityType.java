// Stand-in for Minecraft's EntityType: identified through ForgeRegistries.ENTITY_TYPES.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>();
}
