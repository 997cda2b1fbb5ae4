// Stand-in for Minecraft's Player: a profile, two hands and item cooldowns.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final GameProfile profile;
    private final ItemCooldowns cooldowns;
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offhandItem = ItemStack.EMPTY;

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
        // Cooldowns here end by level game time, whereas Minecraft's count ticks advanced by the
        // player's own tick.
        this.cooldowns = new ItemCooldowns(level);
    }

    // getGameProfile()
    public GameProfile m_36316_() {
        return profile;
    }

    // getMainHandItem()
    public ItemStack m_21205_() {
        return mainHandItem;
    }

    // getOffhandItem()
    public ItemStack m_21206_() {
        return offhandItem;
    }

    // getCooldowns()
    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    public void setMainHandItem(ItemStack stack) {
        mainHandItem = stack;
    }

    public void setOffhandItem(ItemStack stack) {
        offhandItem = stack;
    }
}
