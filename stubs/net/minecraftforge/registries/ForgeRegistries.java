// Stand-in for Forge's ForgeRegistries: the item and entity type registries.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new Registry<>();
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new Registry<>();

    static {
        // Only the player type is registered and no items; Forge's registries hold all vanilla
        // items and entity types.
        ENTITY_TYPES.register(ResourceLocation.m_135820_("minecraft:player"), EntityType.PLAYER);
    }

    private static class Registry<V> implements IForgeRegistry<V> {
        private final Map<ResourceLocation, V> values = new HashMap<>();
        private final Map<V, ResourceLocation> keys = new HashMap<>();

        @Override
        public void register(ResourceLocation key, V value) {
            values.put(key, value);
            keys.put(value, key);
        }

        @Override
        public ResourceLocation getKey(V value) {
            return keys.get(value);
        }

        @Override
        public V getValue(ResourceLocation key) {
            return values.get(key);
        }
    }
}
