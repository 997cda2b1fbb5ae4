// Stand-in for Epic Fight's EpicFightCapabilities: hands out each server player's patch.
package yesman.epicfight.world.capabilities;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

public class EpicFightCapabilities {
    private static final Map<Entity, ServerPlayerPatch> PATCHES = new WeakHashMap<>();

    // the same patch for a server player every time; null for any other entity or patch type
    public static synchronized <T> T getEntityPatch(Entity entity, Class<T> type) {
        if (!(entity instanceof ServerPlayer) || !type.isAssignableFrom(ServerPlayerPatch.class)) {
            return null;
        }
        return type.cast(PATCHES.computeIfAbsent(entity, player -> new ServerPlayerPatch()));
    }
}
