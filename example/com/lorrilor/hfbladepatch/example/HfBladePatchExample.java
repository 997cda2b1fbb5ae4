/*
 * Runs one scripted HF Blade session on the stub game: a player holding the blade logs in, starts
 * an art, fires a slash that hurts a zombie and then leaves, and finally starts a second art and
 * hits the zombie during the cooldown. start must run once before any event is posted, and the
 * tests call it as well. Each step moves the level's game time first. post then sends one event
 * through the shared bus and prints whether the event was cancelled, whether its entity was
 * discarded and the player's messages so far.
 */
package com.lorrilor.hfbladepatch.example;

import java.util.UUID;

import com.lorrilor.hfbladepatch.EpicFightCompatibility;
import com.lorrilor.hfbladepatch.HfBladePatchMod;
import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

// Plays the game's part: one HF Blade art, its slash, then a second art during the cooldown.
public final class HfBladePatchExample {
    public static final Item HF_BLADE = new Item();
    public static final EntityType<Entity> HF_BLADE_CHARGING = new EntityType<>();
    public static final EntityType<Entity> HF_BLADE_SLASH = new EntityType<>();
    public static final EntityType<Entity> ZOMBIE = new EntityType<>();

    private HfBladePatchExample() {
    }

    // what the add-on and Forge do as the game loads
    public static void start() {
        ForgeRegistries.ITEMS.register(ResourceLocation.m_135820_("efn:hf_blade"), HF_BLADE);
        ForgeRegistries.ENTITY_TYPES.register(ResourceLocation.m_135820_("efn:hf_blade_charging"), HF_BLADE_CHARGING);
        ForgeRegistries.ENTITY_TYPES.register(ResourceLocation.m_135820_("efn:hf_blade_slash"), HF_BLADE_SLASH);
        // There is no colon, so the stub parses this as minecraft:zombie.
        ForgeRegistries.ENTITY_TYPES.register(ResourceLocation.m_135820_("zombie"), ZOMBIE);
        new HfBladePatchMod();
        // The stub bus appends every static one-Event @SubscribeEvent method on each call, so
        // registering again would run each listener twice.
        MinecraftForge.EVENT_BUS.register(EpicFightCompatibility.class);
    }

    public static void main(String[] args) {
        start();
        Level level = new Level(false);
        ServerPlayer player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Steve"));
        player.setMainHandItem(new ItemStack(HF_BLADE));
        level.addPlayer(player);
        Entity zombie = new Entity(ZOMBIE, level);
        zombie.setPos(4, 0, 0);
        post("login", new PlayerEvent.PlayerLoggedInEvent(player), player, player);

        level.setGameTime(100);
        // The entity stays at the origin beside the player, inside the 16 blocks the tests require
        // of an art owner.
        Entity charging = new Entity(HF_BLADE_CHARGING, level);
        post("art starts", new EntityJoinLevelEvent(charging, level), charging, player);
        // This is 10 ticks after the art, inside its 200-tick authorization, so the tests expect
        // the slash to stay.
        level.setGameTime(110);
        Entity slash = new Entity(HF_BLADE_SLASH, level);
        post("slash joins", new EntityJoinLevelEvent(slash, level), slash, player);
        level.setGameTime(115);
        post("slash hurts zombie", new LivingHurtEvent(zombie, new DamageSource("player", slash, player), 12.0F), zombie, player);
        level.setGameTime(130);
        post("slash leaves", new EntityLeaveLevelEvent(slash, level), slash, player);
        // This is 200 ticks after the first art, so 400 of the 600 cooldown ticks remain and the
        // tests expect this art to be discarded with 20s remaining.
        level.setGameTime(300);
        Entity secondCharging = new Entity(HF_BLADE_CHARGING, level);
        post("second art", new EntityJoinLevelEvent(secondCharging, level), secondCharging, player);
        // This is 5 ticks after the refused art, inside its 30-tick block, so the hit is expected
        // to be cancelled.
        level.setGameTime(305);
        post("player hits zombie", new LivingAttackEvent(zombie, new DamageSource("player", player, player), 6.0F), zombie, player);
    }

    private static void post(String step, Event event, Entity entity, ServerPlayer player) {
        boolean cancelled = MinecraftForge.EVENT_BUS.post(event);
        // getMessages is the stub's running list, so each printed line also repeats earlier
        // messages.
        System.out.printf("%s: cancelled=%s discarded=%s messages=%s%n", step, cancelled, entity.isRemoved(), player.getMessages());
    }
}
