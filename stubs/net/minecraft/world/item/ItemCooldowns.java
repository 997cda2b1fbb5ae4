// Stand-in for Minecraft's ItemCooldowns: per-item cooldowns that run out with the level's game time.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.Level;

public class ItemCooldowns {
    private final Level level;
    private final Map<Item, Long> endTimes = new HashMap<>();

    public ItemCooldowns(Level level) {
        this.level = level;
    }

    // addCooldown(Item, int ticks)
    public void m_41524_(Item item, int ticks) {
        // This uses game time, while Minecraft's cooldowns count their own ticks.
        endTimes.put(item, level.m_46467_() + ticks);
    }

    // isOnCooldown(Item)
    public boolean m_41519_(Item item) {
        Long end = endTimes.get(item);
        return end != null && level.m_46467_() < end;
    }
}
