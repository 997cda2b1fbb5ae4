/*
 * Posts events straight to the stub bus with game time moved by hand, and checks how the
 * compatibility listeners answer. The listeners are registered once for the class. Each test gets
 * its own Level, whose clock player() sets to T, and places entities on the x axis so that
 * distances are exact. The expected numbers fit a 600-tick cooldown shown in seconds at 20 ticks
 * each: an art at T followed by another art at T + 100 leaves 500 ticks, which is 25s.
 */
package com.lorrilor.hfbladepatch;

import static com.lorrilor.hfbladepatch.example.HfBladePatchExample.HF_BLADE;
import static com.lorrilor.hfbladepatch.example.HfBladePatchExample.HF_BLADE_CHARGING;
import static com.lorrilor.hfbladepatch.example.HfBladePatchExample.HF_BLADE_SLASH;
import static com.lorrilor.hfbladepatch.example.HfBladePatchExample.ZOMBIE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.lorrilor.hfbladepatch.example.HfBladePatchExample;
import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

class EpicFightCompatibilityTest {
    /**
     * Every helper-made player resets its level to this time, so tests write later times as
     * offsets such as T + 600.
     */
    private static final long T = 1000L;

    /**
     * JUnit Jupiter makes a new instance for each test method, so every test starts with a fresh
     * level.
     */
    private final Level level = new Level(false);

    /**
     * This runs once because the stub bus appends listeners on every register, and a second start
     * would run each listener twice.
     */
    @BeforeAll
    static void startGame() {
        HfBladePatchExample.start();
    }

    // Jobs

    @Test
    void artStartDrainsStaminaStartsCooldownAndKeepsTheNextSlash() {
        ServerPlayer player = player(level, 0);
        // The bystander is on another level, so its full stamina shows that the drain reaches only
        // players near the art.
        ServerPlayer bystander = player(new Level(false), 0);
        Entity slash = artAndSlash();

        assertEquals(0.0F, stamina(player));
        assertTrue(stamina(bystander) > 0.0F);
        assertTrue(player.m_36335_().m_41519_(HF_BLADE));
        assertFalse(slash.isRemoved());
        // post returns whether a listener cancelled the event, so false means the slash's hit is
        // let through.
        assertFalse(post(new LivingHurtEvent(entity(level, ZOMBIE, 3), new DamageSource("player", slash, player), 12.0F)));
    }

    @Test
    void artDuringCooldownIsDiscardedWithTheTimeLeft() {
        ServerPlayer player = player(level, 0);
        join(level, HF_BLADE_CHARGING, 2);

        level.setGameTime(T + 100);
        assertTrue(join(level, HF_BLADE_CHARGING, 2).isRemoved());
        assertEquals(List.of("HF Blade arts cooldown: 25s remaining"), player.getMessages());
    }

    @Test
    void slashIsDiscardedWhileAnotherIsActiveAndWithoutAuthorizationDuringCooldown() {
        player(level, 0);
        // With no art and no cooldown yet, a lone slash is kept, and the second is dropped while
        // the first is still active.
        Entity first = join(level, HF_BLADE_SLASH, 2);
        assertFalse(first.isRemoved());
        assertTrue(join(level, HF_BLADE_SLASH, 2).isRemoved());

        post(new EntityLeaveLevelEvent(first, level));
        // After the first slash leaves, the cooldown is running and no art has authorized a slash,
        // so this one is dropped too.
        assertTrue(join(level, HF_BLADE_SLASH, 2).isRemoved());
    }

    @Test
    void slashLeavingWithNoCooldownStartsTheCooldown() {
        ServerPlayer player = player(level, 0);
        Entity slash = join(level, HF_BLADE_SLASH, 2);
        level.setGameTime(T + 50);
        post(new EntityLeaveLevelEvent(slash, level));

        level.setGameTime(T + 60);
        // The cooldown started when the slash left at T + 50, so 590 ticks (29.5 seconds) remain;
        // the expected 30s implies that part seconds round up.
        assertTrue(join(level, HF_BLADE_CHARGING, 2).isRemoved());
        assertEquals(List.of("HF Blade arts cooldown: 30s remaining"), player.getMessages());
    }

    @Test
    void damageGuardLetsTheActiveSlashThroughAndBlocksOtherDamageDuringCooldown() {
        ServerPlayer player = player(level, 0);
        Entity zombie = entity(level, ZOMBIE, 3);
        Entity slash = artAndSlash();
        assertFalse(post(new LivingHurtEvent(zombie, new DamageSource("player", slash, player), 12.0F)));
        post(new EntityLeaveLevelEvent(slash, level));

        // After the slash has left, the player's own hit is blocked in both the attack and hurt
        // events, and magic with no source entity is blocked for a victim 3 blocks away.
        DamageSource hit = new DamageSource("player", player, player);
        assertTrue(post(new LivingAttackEvent(zombie, hit, 6.0F)));
        assertTrue(post(new LivingHurtEvent(zombie, hit, 6.0F)));
        assertTrue(post(new LivingDamageEvent(zombie, new DamageSource("magic", null, null), 6.0F)));

        level.setGameTime(T + 600);
        assertFalse(post(new LivingAttackEvent(zombie, hit, 6.0F)));
    }

    @Test
    void loginRespawnAndClonePutTheTrackedCooldownBackOnTheBlade() {
        ServerPlayer player = player(level, 0);
        join(level, HF_BLADE_CHARGING, 2);
        level.setGameTime(T + 100);
        // Each copy is a new entity with empty cooldowns but the same UUID, so the blade's
        // cooldown can only come back through the listener.
        for (PlayerEvent event : List.of(new PlayerEvent.PlayerLoggedInEvent(copyOf(player)), new PlayerEvent.PlayerRespawnEvent(copyOf(player)), new PlayerEvent.Clone(copyOf(player)))) {
            // The clock is reset each round because the checks below move it to T + 600.
            level.setGameTime(T + 100);
            post(event);
            // The restored cooldown ends at T + 600, the end tracked from the art, not 600 ticks
            // after the event.
            level.setGameTime(T + 599);
            assertTrue(event.getEntity().m_36335_().m_41519_(HF_BLADE));
            level.setGameTime(T + 600);
            assertFalse(event.getEntity().m_36335_().m_41519_(HF_BLADE));
        }

        ServerPlayer late = copyOf(player);
        // This is posted at T + 600, when the tracked cooldown has just ended, so nothing is put
        // back.
        post(new PlayerEvent.PlayerLoggedInEvent(late));
        level.setGameTime(T + 601);
        assertFalse(late.m_36335_().m_41519_(HF_BLADE));
    }

    @Test
    void playerTickShowsTheCooldownAtMostOnceEvery20Ticks() {
        ServerPlayer player = player(level, 0);
        join(level, HF_BLADE_CHARGING, 2);
        // T + 10 is skipped because only 9 ticks have passed since the message at T + 1; T + 21 is
        // 20 ticks later and shows 29s, with 579 ticks left.
        for (long tick : new long[] {1, 10, 21}) {
            level.setGameTime(T + tick);
            post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        assertEquals(List.of("HF Blade arts cooldown: 30s remaining", "HF Blade arts cooldown: 29s remaining"), player.getMessages());
    }

    // Rules

    @Test
    void artOwnerMustBeWithin16Blocks() {
        ServerPlayer inside = player(level, 0);
        // At x = 16 the squared distance is exactly 256, so the edge counts as inside.
        join(level, HF_BLADE_CHARGING, 16);
        // The outside case gets its own level so that the inside player is not near that art.
        Level other = new Level(false);
        ServerPlayer outside = player(other, 0);
        join(other, HF_BLADE_CHARGING, 16.01);

        assertEquals(0.0F, stamina(inside));
        assertTrue(stamina(outside) > 0.0F);
    }

    @Test
    void anonymousMagicIsBlockedOnlyWithin64BlocksOfAPlayerOnCooldown() {
        player(level, 0);
        join(level, HF_BLADE_CHARGING, 2);
        DamageSource magic = new DamageSource("magic", null, null);

        // 64 blocks is the inclusive edge; at 64.01 the damage passes.
        assertTrue(post(new LivingDamageEvent(entity(level, ZOMBIE, 64), magic, 4.0F)));
        assertFalse(post(new LivingDamageEvent(entity(level, ZOMBIE, 64.01), magic, 4.0F)));
    }

    @Test
    void playerNotHoldingTheBladeIsIgnored() {
        ServerPlayer player = player(level, 0);
        player.setMainHandItem(ItemStack.EMPTY);
        join(level, HF_BLADE_CHARGING, 2);

        assertTrue(stamina(player) > 0.0F);
    }

    @Test
    void offHandBladeCountsAndGetsTheCooldown() {
        ServerPlayer player = player(level, 0);
        player.setMainHandItem(ItemStack.EMPTY);
        player.setOffhandItem(new ItemStack(HF_BLADE));
        join(level, HF_BLADE_CHARGING, 2);

        assertEquals(0.0F, stamina(player));
        assertTrue(player.m_36335_().m_41519_(HF_BLADE));
    }

    @Test
    void artAuthorizationLasts200Ticks() {
        ServerPlayer player = player(level, 0);
        Entity zombie = entity(level, ZOMBIE, 3);
        join(level, HF_BLADE_CHARGING, 2);
        DamageSource hit = new DamageSource("player", player, player);

        // The player's own hit passes until 200 ticks after the art even though the cooldown runs
        // to T + 600, and from T + 200 it is blocked.
        level.setGameTime(T + 199);
        assertFalse(post(new LivingAttackEvent(zombie, hit, 6.0F)));
        level.setGameTime(T + 200);
        assertTrue(post(new LivingAttackEvent(zombie, hit, 6.0F)));

        // On a separate level, a slash that arrives exactly 200 ticks after the art is no longer
        // authorized and is discarded.
        Level other = new Level(false);
        player(other, 0);
        join(other, HF_BLADE_CHARGING, 2);
        other.setGameTime(T + 200);
        assertTrue(join(other, HF_BLADE_SLASH, 2).isRemoved());
    }

    @Test
    void refusedArtBlocksThePlayersDamageFor30Ticks() {
        ServerPlayer player = player(level, 0);
        Entity zombie = entity(level, ZOMBIE, 3);
        join(level, HF_BLADE_CHARGING, 2);
        level.setGameTime(T + 10);
        join(level, HF_BLADE_CHARGING, 2);
        DamageSource hit = new DamageSource("player", player, player);

        // The refusal at T + 10 blocks the player's hits through T + 39 even though the art at T
        // still authorizes them, and at T + 40 the block lifts.
        level.setGameTime(T + 39);
        assertTrue(post(new LivingAttackEvent(zombie, hit, 6.0F)));
        level.setGameTime(T + 40);
        assertFalse(post(new LivingAttackEvent(zombie, hit, 6.0F)));
    }

    @Test
    void clientLevelsAndTickStartAreLeftAlone() {
        Level client = new Level(true);
        ServerPlayer clientPlayer = player(client, 0);
        join(client, HF_BLADE_CHARGING, 2);
        assertTrue(stamina(clientPlayer) > 0.0F);

        ServerPlayer player = player(level, 0);
        join(level, HF_BLADE_CHARGING, 2);
        level.setGameTime(T + 1);
        // In the START phase at T + 1 no message appears, whereas END at the same time shows one
        // in the tick test.
        post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
        assertTrue(player.getMessages().isEmpty());
    }

    // a server player holding the blade, at x on the level's game time T
    private static ServerPlayer player(Level level, double x) {
        // The clock is set first, so calling player() after moving time would reset that time.
        level.setGameTime(T);
        ServerPlayer player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "player"));
        player.setMainHandItem(new ItemStack(HF_BLADE));
        player.setPos(x, 0, 0);
        level.addPlayer(player);
        return player;
    }

    // the same player (same profile) as a new entity, holding the blade
    private static ServerPlayer copyOf(ServerPlayer player) {
        // The copy has the same level and profile, so the Player stub gives it the same UUID; it
        // is not added to the level's player list.
        ServerPlayer copy = new ServerPlayer(player.m_9236_(), player.m_36316_());
        copy.setMainHandItem(new ItemStack(HF_BLADE));
        return copy;
    }

    private static Entity entity(Level level, EntityType<?> type, double x) {
        Entity entity = new Entity(type, level);
        entity.setPos(x, 0, 0);
        return entity;
    }

    /**
     * Posts the join and returns the entity, so the caller can check whether a listener discarded
     * it.
     */
    private static Entity join(Level level, EntityType<?> type, double x) {
        Entity entity = entity(level, type, x);
        post(new EntityJoinLevelEvent(entity, level));
        return entity;
    }

    /**
     * Needs the level at T with a player already placed; the slash joins 5 ticks after the art.
     */
    private Entity artAndSlash() {
        join(level, HF_BLADE_CHARGING, 2);
        level.setGameTime(T + 5);
        return join(level, HF_BLADE_SLASH, 2);
    }

    private static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    private static float stamina(ServerPlayer player) {
        return EpicFightCapabilities.getEntityPatch(player, ServerPlayerPatch.class).getStamina();
    }
}
