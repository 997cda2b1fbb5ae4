/*
 * Enforces a per-player cooldown on HF Blade arts on the server by watching the blade's charging
 * and slash entities as they join and leave levels, and by vetoing damage events. A charging
 * entity either starts the cooldown, grants a short authorization window and drains Epic Fight
 * stamina, or is discarded if a cooldown is already running. A slash entity that joins consumes
 * that authorization, and is then recorded as its owner's single active slash or discarded. When
 * the slash leaves, the cooldown starts if none is running. All state sits in static
 * ConcurrentHashMaps keyed by player UUID, holding m_46467_() tick deadlines.
 */
package com.lorrilor.hfbladepatch;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = HfBladePatchMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EpicFightCompatibility {
    /**
     * Length of an art cooldown. At the code's own 20-ticks-per-second conversion this is 30
     * seconds.
     */
    private static final long HF_BLADE_ART_COOLDOWN_TICKS = 600L;
    /**
     * How long after a charging entity appears a slash may still join, or player damage may still
     * pass, without being blocked by the cooldown that started at the same moment.
     */
    private static final long HF_BLADE_ART_AUTHORIZATION_TICKS = 200L;
    /**
     * Window after a blocked art attempt in which the player's own damage is refused even when
     * otherwise authorized.
     */
    private static final long HF_BLADE_ART_ATTEMPT_BLOCK_TICKS = 30L;
    /**
     * Shared throttle for the action-bar cooldown message and the state log, so each appears at
     * most once per 20 ticks per player.
     */
    private static final long COOLDOWN_MESSAGE_INTERVAL_TICKS = 20L;
    private static final String HF_BLADE_ITEM_ID = "efn:hf_blade";
    private static final String HF_BLADE_CHARGING_ENTITY_ID = "efn:hf_blade_charging";
    private static final String HF_BLADE_SLASH_ENTITY_ID = "efn:hf_blade_slash";
    private static final ResourceLocation HF_BLADE_ITEM_KEY = ResourceLocation.m_135820_(HF_BLADE_ITEM_ID);
    /**
     * Player UUID to the tick at which the tracked cooldown ends. An entry stays until
     * clearExpiredHfBladeCooldown sees it has passed.
     */
    private static final ConcurrentHashMap<UUID, Long> HF_BLADE_ART_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    /**
     * Player UUID to the tick of the last cooldown message sent, read by the
     * sendHfBladeCooldownMessage throttle.
     */
    private static final ConcurrentHashMap<UUID, Long> HF_BLADE_LAST_COOLDOWN_MESSAGE = new ConcurrentHashMap<>();
    /**
     * Player UUID to the tick of the last HFB_STATE log line.
     */
    private static final ConcurrentHashMap<UUID, Long> HF_BLADE_LAST_STATE_LOG = new ConcurrentHashMap<>();
    /**
     * Player UUID to the tick until which a recent blocked art attempt vetoes the player's damage.
     * It is written by markArtAttempt and read by isRecentArtAttempt.
     */
    private static final ConcurrentHashMap<UUID, Long> HF_BLADE_BLOCK_PLAYER_DAMAGE_UNTIL = new ConcurrentHashMap<>();
    /**
     * Player UUID to the tick at which the art authorization granted by a charging entity lapses.
     * A joining slash removes the entry, so it is single-use for slashes.
     */
    private static final ConcurrentHashMap<UUID, Long> HF_BLADE_AUTHORIZED_ART_UNTIL = new ConcurrentHashMap<>();
    /**
     * Slash entity UUID to owner player UUID. It is filled when a slash is accepted or first
     * resolved in findSlashOwner, and removed when the slash leaves.
     */
    private static final ConcurrentHashMap<UUID, UUID> HF_BLADE_SLASH_OWNERS = new ConcurrentHashMap<>();
    /**
     * Owner player UUID to the one slash UUID currently accepted for that player. Its presence
     * lets damage through and suppresses the anonymous magic block.
     */
    private static final ConcurrentHashMap<UUID, UUID> HF_BLADE_ACTIVE_SLASH_BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * Squared form of a 64-unit radius (4096), compared directly against the squared distances
     * from m_20280_.
     */
    private static final double HF_BLADE_MAGIC_BLOCK_RADIUS_SQR = 64.0 * 64.0;

    private EpicFightCompatibility() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Returns when m_5776_() is true on the level, so the bookkeeping below is only done once,
        // on the side where ServerPlayer instances exist.
        if (event.getLevel().m_5776_()) {
            return;
        }

        // Players joining a level only get their stale cooldown cleared; the art entity logic
        // applies to non-player entities.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            clearExpiredHfBladeCooldown(serverPlayer);
            return;
        }

        logNearbyHfBladeEntityEvent("join", event.getEntity());

        // A charging entity is attributed to the nearest player within 16 units who holds the
        // blade, because the entity itself is not asked for an owner.
        if (isHfBladeChargingEntity(event.getEntity())) {
            ServerPlayer owner = findNearestHfBladePlayer(event.getEntity());
            if (owner == null) {
                return;
            }

            // Charging during a cooldown discards the entity and marks an art attempt. That
            // attempt then blocks the player's own damage for 30 ticks, even inside an
            // authorization window.
            if (hasActiveHfBladeCooldown(owner)) {
                markArtAttempt(owner);
                event.getEntity().m_146870_();
                sendHfBladeCooldownMessage(owner);
                HfBladePatchMod.LOGGER.info("[HFB_CHARGE_BLOCK] player={} entity={}", owner.m_36316_().getName(), HF_BLADE_CHARGING_ENTITY_ID);
                return;
            }

            // Authorization has to be granted together with the cooldown start. Otherwise the
            // slash that follows the charge would find the cooldown active and be discarded. For
            // example, a charge at tick 1000 sets the cooldown until 1600 and authorization until
            // 1200, so a slash joining at 1150 is accepted.
            authorizeHfBladeArt(owner);
            drainEpicFightStamina(owner);
            startHfBladeCooldown(owner);
            HfBladePatchMod.LOGGER.info("[HFB_CHARGE_START] player={} entity={} cooldown={}t", owner.m_36316_().getName(), HF_BLADE_CHARGING_ENTITY_ID, HF_BLADE_ART_COOLDOWN_TICKS);
            return;
        }

        if (!isHfBladeSlashEntity(event.getEntity())) {
            return;
        }

        // The slash owner is found by proximity, just as for the charging entity.
        ServerPlayer owner = findNearestHfBladePlayer(event.getEntity());
        if (owner == null) {
            return;
        }

        // The authorization is consumed before the checks below, so a slash rejected for having a
        // rival active slash still uses up the window.
        boolean authorizedArt = consumeHfBladeArtAuthorization(owner);
        // Blocks a slash joining without authorization while a cooldown runs, or any slash other
        // than the one already recorded for this player. A rejoin of the same slash UUID is not
        // treated as a rival.
        if ((!authorizedArt && hasActiveHfBladeCooldown(owner)) || hasActiveHfBladeSlash(owner, event.getEntity().m_20148_())) {
            markArtAttempt(owner);
            event.getEntity().m_146870_();
            sendHfBladeCooldownMessage(owner);
            HfBladePatchMod.LOGGER.info("[HFB_BLOCK] player={} entity={} discarded during cooldown", owner.m_36316_().getName(), HF_BLADE_SLASH_ENTITY_ID);
            return;
        }

        // Records the ownership in both directions: slash to owner for damage lookups, and owner
        // to slash for the one-active-slash rule.
        UUID slashId = event.getEntity().m_20148_();
        HF_BLADE_SLASH_OWNERS.put(slashId, owner.m_20148_());
        HF_BLADE_ACTIVE_SLASH_BY_PLAYER.put(owner.m_20148_(), slashId);

        HfBladePatchMod.LOGGER.info("[HFB_ACTIVE] player={} entity={} slash={}",
                owner.m_36316_().getName(), HF_BLADE_SLASH_ENTITY_ID, slashId);
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }

        logNearbyHfBladeEntityEvent("leave", event.getEntity());

        // Only slash entities carry tracked state; charging entities leaving need no cleanup.
        if (!isHfBladeSlashEntity(event.getEntity())) {
            return;
        }

        UUID slashId = event.getEntity().m_20148_();
        // Removing the owner entry here means later damage from this slash UUID can no longer
        // resolve its owner from the map.
        UUID ownerId = HF_BLADE_SLASH_OWNERS.remove(slashId);
        if (ownerId == null) {
            return;
        }

        // The two-argument remove clears the player's active slash only if it still points at this
        // slash, so a newer slash recorded for the same player survives.
        HF_BLADE_ACTIVE_SLASH_BY_PLAYER.remove(ownerId, slashId);
        // Starts a cooldown for slashes that ended without one running, for example a slash
        // accepted while no charging entity had started it. This happens only if the owner is
        // still found in this level.
        if (event.getLevel().m_46003_(ownerId) instanceof ServerPlayer serverPlayer && !hasActiveHfBladeCooldown(serverPlayer)) {
            startHfBladeCooldown(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // After login, respawn and clone the expired cooldown is dropped and the remaining ticks
        // are re-applied to any held blade item.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            clearExpiredHfBladeCooldown(serverPlayer);
            syncItemCooldown(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            clearExpiredHfBladeCooldown(serverPlayer);
            syncItemCooldown(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            clearExpiredHfBladeCooldown(serverPlayer);
            syncItemCooldown(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at END and only for ServerPlayer on levels where m_5776_() is false.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        if (event.player instanceof ServerPlayer serverPlayer) {
            // Clearing first means the message check below never shows a tracked deadline that has
            // already passed.
            clearExpiredHfBladeCooldown(serverPlayer);
            if (hasActiveHfBladeCooldown(serverPlayer) && isHoldingHfBlade(serverPlayer)) {
                sendHfBladeCooldownMessage(serverPlayer);
            }
            logCooldownState(serverPlayer);
        }
    }

    /**
     * HIGHEST priority lets the veto cancel the event before lower-priority listeners see it. The
     * same check runs for the attack, damage and hurt events, so any one of them can stop the hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        traceHfBladeDamageEvent("attack", event.getEntity(), event.getSource(), event.getAmount());

        // The trace is logged before the decision, so blocked hits are still traced.
        if (shouldBlockHfBladeDamage(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        traceHfBladeDamageEvent("damage", event.getEntity(), event.getSource(), event.getAmount());

        if (shouldBlockHfBladeDamage(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        traceHfBladeDamageEvent("hurt", event.getEntity(), event.getSource(), event.getAmount());

        if (shouldBlockHfBladeDamage(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * The blade counts in either the main hand or the offhand.
     */
    static boolean isHoldingHfBlade(Player player) {
        return player != null
                && (isHfBladeItem(player.m_21205_()) || isHfBladeItem(player.m_21206_()));
    }

    private static boolean isHfBladeItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        Item item = stack.m_41720_();
        if (item == null) {
            return false;
        }

        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
        // The registry key is compared after normalizeId, so case or stray whitespace in the key
        // does not stop a match.
        return itemId != null && HF_BLADE_ITEM_ID.equals(normalizeId(itemId.toString()));
    }

    private static boolean isHfBladeSlashEntity(Entity entity) {
        return hasEntityId(entity, HF_BLADE_SLASH_ENTITY_ID);
    }

    private static boolean isHfBladeChargingEntity(Entity entity) {
        return hasEntityId(entity, HF_BLADE_CHARGING_ENTITY_ID);
    }

    private static boolean hasEntityId(Entity entity, String expectedId) {
        if (entity == null) {
            return false;
        }

        EntityType<?> type = entity.m_6095_();
        if (type == null) {
            return false;
        }

        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return entityId != null && expectedId.equals(normalizeId(entityId.toString()));
    }

    /**
     * Finds the closest ServerPlayer holding the blade within 16 units (squared distance 256) of
     * the entity, or null if there is none. Both charging and slash entities are assigned owners
     * this way.
     */
    private static ServerPlayer findNearestHfBladePlayer(Entity entity) {
        return entity.m_9236_().m_6907_().stream()
                .filter(ServerPlayer.class::isInstance)
                .map(ServerPlayer.class::cast)
                .filter(EpicFightCompatibility::isHoldingHfBlade)
                .filter(player -> player.m_20280_(entity) <= 16.0 * 16.0)
                .min(Comparator.comparingDouble(player -> player.m_20280_(entity)))
                .orElse(null);
    }

    /**
     * Prefers the recorded owner when that player is still found in the slash's level. Otherwise
     * it falls back to proximity and caches that guess.
     */
    private static ServerPlayer findSlashOwner(Entity slashEntity, UUID slashId) {
        UUID ownerId = HF_BLADE_SLASH_OWNERS.get(slashId);
        if (ownerId != null && slashEntity.m_9236_().m_46003_(ownerId) instanceof ServerPlayer serverPlayer) {
            return serverPlayer;
        }

        ServerPlayer nearestPlayer = findNearestHfBladePlayer(slashEntity);
        if (nearestPlayer != null) {
            // putIfAbsent keeps an owner that another thread recorded in the meantime.
            HF_BLADE_SLASH_OWNERS.putIfAbsent(slashId, nearestPlayer.m_20148_());
        }
        return nearestPlayer;
    }

    /**
     * True only when the player already has a recorded slash with a different UUID. A null or
     * matching entry lets the joining slash through.
     */
    private static boolean hasActiveHfBladeSlash(ServerPlayer player, UUID joiningSlashId) {
        UUID activeSlashId = HF_BLADE_ACTIVE_SLASH_BY_PLAYER.get(player.m_20148_());
        return activeSlashId != null && !activeSlashId.equals(joiningSlashId);
    }

    private static void startHfBladeCooldown(ServerPlayer player) {
        // Example: at tick 5000 the cooldown ends at 5600, and the same 600 ticks are put on each
        // held blade item, so the item cooldown and the tracked one expire together.
        long cooldownUntil = player.m_9236_().m_46467_() + HF_BLADE_ART_COOLDOWN_TICKS;
        HF_BLADE_ART_COOLDOWN_UNTIL.put(player.m_20148_(), cooldownUntil);

        ItemStack mainHandItem = player.m_21205_();
        if (isHfBladeItem(mainHandItem)) {
            player.m_36335_().m_41524_(mainHandItem.m_41720_(), (int) HF_BLADE_ART_COOLDOWN_TICKS);
        }

        ItemStack offhandItem = player.m_21206_();
        if (isHfBladeItem(offhandItem)) {
            player.m_36335_().m_41524_(offhandItem.m_41720_(), (int) HF_BLADE_ART_COOLDOWN_TICKS);
        }

        HfBladePatchMod.LOGGER.info("[HFB_SET] player={} entity={} cooldown={}t", player.m_36316_().getName(), HF_BLADE_SLASH_ENTITY_ID, HF_BLADE_ART_COOLDOWN_TICKS);
    }

    /**
     * Central damage guard for HF Blade arts.
     *
     * While a player has an active HF Blade cooldown, only the player's active
     * slash or an authorized art may apply damage. Anonymous magic damage near
     * such a player without an active slash is blocked as well.
     */
    public static boolean shouldBlockHfBladeDamage(Entity victim, DamageSource damageSource) {
        // A null source cannot be attributed to anything, so damage is allowed.
        if (damageSource == null) {
            return false;
        }

        // First case: the damage comes directly from a slash entity.
        Entity directEntity = damageSource.m_7640_();
        if (isHfBladeSlashEntity(directEntity)) {
            ServerPlayer owner = findSlashOwner(directEntity, directEntity.m_20148_());
            if (owner != null && hasActiveHfBladeCooldown(owner)) {
                // Only the slash recorded as the owner's active one may hit during the cooldown. A
                // slash with no known owner, or whose owner has no cooldown, falls through to the
                // checks below.
                if (isAuthorizedActiveSlash(owner, directEntity.m_20148_())) {
                    return false;
                }
                HfBladePatchMod.LOGGER.info("[HFB_DAMAGE_BLOCK] player={} entity={} source_type=direct", owner.m_36316_().getName(), HF_BLADE_SLASH_ENTITY_ID);
                return true;
            }
        }

        // Second case: the causing entity is a blade-holding player on cooldown, which covers
        // ordinary hits as well as arts.
        Entity sourceEntity = damageSource.m_7639_();
        if (sourceEntity instanceof ServerPlayer serverPlayer
                && isHoldingHfBlade(serverPlayer)
                && hasActiveHfBladeCooldown(serverPlayer)) {
            // Damage passes only if the player has an active slash or an unexpired authorization,
            // and has had no blocked art attempt in the last 30 ticks.
            if (isAuthorizedHfBladeArtDamage(serverPlayer) && !isRecentArtAttempt(serverPlayer)) {
                HfBladePatchMod.LOGGER.info("[HFB_DAMAGE_ALLOW] player={} entity={} source_type=authorized_art msgId={}",
                        serverPlayer.m_36316_().getName(),
                        HF_BLADE_SLASH_ENTITY_ID,
                        normalizeId(damageSource.m_19385_()));
                return false;
            }

            HfBladePatchMod.LOGGER.info("[HFB_DAMAGE_BLOCK] player={} entity={} source_type=player msgId={} artAttempt={}",
                    serverPlayer.m_36316_().getName(),
                    HF_BLADE_SLASH_ENTITY_ID,
                    normalizeId(damageSource.m_19385_()),
                    isRecentArtAttempt(serverPlayer));
            return true;
        }

        // Third case: damage with neither a causing nor a direct entity.
        return shouldBlockAnonymousMagicDamage(victim, damageSource);
    }

    private static boolean shouldBlockAnonymousMagicDamage(Entity victim, DamageSource damageSource) {
        // Only damage with no causing and no direct entity is considered here.
        if (victim == null || damageSource.m_7639_() != null || damageSource.m_7640_() != null) {
            return false;
        }

        // The damage message id must normalize to "magic".
        if (!"magic".equals(normalizeId(damageSource.m_19385_()))) {
            return false;
        }

        ServerPlayer nearbyCooldownPlayer = victim.m_9236_().m_6907_().stream()
                .filter(ServerPlayer.class::isInstance)
                .map(ServerPlayer.class::cast)
                .filter(EpicFightCompatibility::isHoldingHfBlade)
                .filter(EpicFightCompatibility::hasActiveHfBladeCooldown)
                .filter(player -> player.m_20280_(victim) <= HF_BLADE_MAGIC_BLOCK_RADIUS_SQR)
                .min(Comparator.comparingDouble(player -> player.m_20280_(victim)))
                .orElse(null);
        if (nearbyCooldownPlayer == null) {
            return false;
        }

        // A player with an active slash is treated as the likely source of the magic damage, so it
        // is allowed.
        if (HF_BLADE_ACTIVE_SLASH_BY_PLAYER.containsKey(nearbyCooldownPlayer.m_20148_())) {
            return false;
        }

        HfBladePatchMod.LOGGER.info("[HFB_DAMAGE_BLOCK] player={} entity={} source_type=magic victim={}",
                nearbyCooldownPlayer.m_36316_().getName(),
                HF_BLADE_SLASH_ENTITY_ID,
                victim.m_6095_().toString());
        return true;
    }

    /**
     * Logs a damage event either for a blade-holding attacking player or, when the attacker is not
     * one, for the nearest relevant blade holder within 64 units of the victim. Other events are
     * not logged.
     */
    public static void traceHfBladeDamageEvent(String phase, Entity victim, DamageSource damageSource, float amount) {
        if (victim == null || damageSource == null) {
            return;
        }

        Entity sourceEntity = damageSource.m_7639_();
        if (sourceEntity instanceof ServerPlayer sourcePlayer && isHoldingHfBlade(sourcePlayer)) {
            Entity directEntity = damageSource.m_7640_();
            HfBladePatchMod.LOGGER.info("[HFB_TRACE] phase={} player={} cooldown={} activeSlash={} amount={} msgId={} direct={} attacker={} victim={}",
                    phase,
                    sourcePlayer.m_36316_().getName(),
                    hasActiveHfBladeCooldown(sourcePlayer),
                    HF_BLADE_ACTIVE_SLASH_BY_PLAYER.get(sourcePlayer.m_20148_()),
                    amount,
                    normalizeId(damageSource.m_19385_()),
                    describeEntity(directEntity),
                    describeEntity(sourceEntity),
                    describeEntity(victim));
            return;
        }

        // Non-player or non-holder sources are traced only when a blade holder is nearby, which
        // keeps the log limited to hits that might involve the blade.
        ServerPlayer nearbyPlayer = findNearestRelevantHfBladePlayer(victim);
        if (nearbyPlayer == null) {
            return;
        }

        Entity directEntity = damageSource.m_7640_();
        HfBladePatchMod.LOGGER.info("[HFB_TRACE] phase={} player={} cooldown={} activeSlash={} amount={} msgId={} direct={} attacker={} victim={}",
                phase,
                nearbyPlayer.m_36316_().getName(),
                hasActiveHfBladeCooldown(nearbyPlayer),
                HF_BLADE_ACTIVE_SLASH_BY_PLAYER.get(nearbyPlayer.m_20148_()),
                amount,
                normalizeId(damageSource.m_19385_()),
                describeEntity(directEntity),
                describeEntity(sourceEntity),
                describeEntity(victim));
    }

    /**
     * Like findNearestHfBladePlayer, but with the 64-unit radius, and it only keeps players who
     * are on cooldown or have an active slash.
     */
    static ServerPlayer findNearestRelevantHfBladePlayer(Entity entity) {
        return entity.m_9236_().m_6907_().stream()
                .filter(ServerPlayer.class::isInstance)
                .map(ServerPlayer.class::cast)
                .filter(EpicFightCompatibility::isHoldingHfBlade)
                .filter(player -> hasActiveHfBladeCooldown(player) || HF_BLADE_ACTIVE_SLASH_BY_PLAYER.containsKey(player.m_20148_()))
                .filter(player -> player.m_20280_(entity) <= HF_BLADE_MAGIC_BLOCK_RADIUS_SQR)
                .min(Comparator.comparingDouble(player -> player.m_20280_(entity)))
                .orElse(null);
    }

    /**
     * Returns an empty string for null. A registered type gives "id#uuid", and an unregistered one
     * gives only the type's toString without the UUID.
     */
    static String describeEntity(Entity entity) {
        if (entity == null) {
            return "";
        }

        var entityType = entity.m_6095_();
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        return entityId == null ? entityType.toString() : entityId + "#" + entity.m_20148_();
    }

    /**
     * Expiry is driven only by the tracked deadline. When it passes, every per-player timer map is
     * cleared at once. The slash ownership maps are left for onEntityLeaveLevel.
     */
    private static void clearExpiredHfBladeCooldown(ServerPlayer player) {
        Long until = HF_BLADE_ART_COOLDOWN_UNTIL.get(player.m_20148_());
        if (until != null && player.m_9236_().m_46467_() >= until) {
            HF_BLADE_ART_COOLDOWN_UNTIL.remove(player.m_20148_());
            HF_BLADE_LAST_COOLDOWN_MESSAGE.remove(player.m_20148_());
            HF_BLADE_LAST_STATE_LOG.remove(player.m_20148_());
            HF_BLADE_BLOCK_PLAYER_DAMAGE_UNTIL.remove(player.m_20148_());
            HF_BLADE_AUTHORIZED_ART_UNTIL.remove(player.m_20148_());
        }
    }

    /**
     * Example: authorizing at tick 1000 allows arts until tick 1200, exclusive.
     */
    private static void authorizeHfBladeArt(ServerPlayer player) {
        HF_BLADE_AUTHORIZED_ART_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + HF_BLADE_ART_AUTHORIZATION_TICKS);
    }

    /**
     * remove both reads and deletes, so an authorization can admit at most one slash even if it
     * has not yet expired.
     */
    private static boolean consumeHfBladeArtAuthorization(ServerPlayer player) {
        Long until = HF_BLADE_AUTHORIZED_ART_UNTIL.remove(player.m_20148_());
        return until != null && player.m_9236_().m_46467_() < until;
    }

    /**
     * Unlike consumeHfBladeArtAuthorization this only reads the window, so many hits inside it can
     * pass. An active slash authorizes damage regardless of the window.
     */
    private static boolean isAuthorizedHfBladeArtDamage(ServerPlayer player) {
        if (HF_BLADE_ACTIVE_SLASH_BY_PLAYER.containsKey(player.m_20148_())) {
            return true;
        }

        Long until = HF_BLADE_AUTHORIZED_ART_UNTIL.get(player.m_20148_());
        if (until == null) {
            return false;
        }

        if (player.m_9236_().m_46467_() >= until) {
            // The two-argument remove drops the entry only if it still holds the expired value, so
            // a fresh authorization written meanwhile is kept.
            HF_BLADE_AUTHORIZED_ART_UNTIL.remove(player.m_20148_(), until);
            return false;
        }

        return true;
    }

    private static boolean isAuthorizedActiveSlash(ServerPlayer player, UUID slashId) {
        return slashId.equals(HF_BLADE_ACTIVE_SLASH_BY_PLAYER.get(player.m_20148_()));
    }

    /**
     * Uses reflection so the class loads and runs without Epic Fight on the classpath. Any lookup
     * or invocation failure is logged, and the art proceeds without draining stamina.
     */
    private static void drainEpicFightStamina(ServerPlayer player) {
        try {
            // Both class names must match Epic Fight's packages exactly. Otherwise
            // ClassNotFoundException lands in the catch below.
            Class<?> capabilitiesClass = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
            Class<?> patchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch");
            Method getEntityPatch = capabilitiesClass.getMethod("getEntityPatch", Entity.class, Class.class);
            Object playerPatch = getEntityPatch.invoke(null, player, patchClass);
            if (playerPatch == null) {
                HfBladePatchMod.LOGGER.warn("[HFB_STAMINA] Epic Fight player patch unavailable for player={}", player.m_36316_().getName());
                return;
            }

            Method setStamina = patchClass.getMethod("setStamina", float.class);
            setStamina.invoke(playerPatch, 0.0F);
            HfBladePatchMod.LOGGER.info("[HFB_STAMINA] player={} stamina=0", player.m_36316_().getName());
        } catch (ReflectiveOperationException | LinkageError exception) {
            HfBladePatchMod.LOGGER.error("[HFB_STAMINA] Could not drain Epic Fight stamina for player={}", player.m_36316_().getName(), exception);
        }
    }

    private static boolean isOnHfBladeArtCooldown(Player player) {
        Long until = HF_BLADE_ART_COOLDOWN_UNTIL.get(player.m_20148_());
        return until != null && player.m_9236_().m_46467_() < until;
    }

    /**
     * A cooldown counts as active from any of these sources: the tracked deadline, an item
     * cooldown on a held blade, or an item cooldown on the registered blade item. The last one
     * applies even when the blade is not held.
     */
    static boolean hasActiveHfBladeCooldown(Player player) {
        if (player == null) {
            return false;
        }

        if (isOnHfBladeArtCooldown(player)) {
            return true;
        }

        ItemStack mainHandItem = player.m_21205_();
        if (isHfBladeItem(mainHandItem) && player.m_36335_().m_41519_(mainHandItem.m_41720_())) {
            return true;
        }

        ItemStack offhandItem = player.m_21206_();
        if (isHfBladeItem(offhandItem) && player.m_36335_().m_41519_(offhandItem.m_41720_())) {
            return true;
        }

        // The registry lookup uses HF_BLADE_ITEM_KEY, so it finds the item cooldown whatever stack
        // the player holds.
        Item hfBladeItem = ForgeRegistries.ITEMS.getValue(HF_BLADE_ITEM_KEY);
        return hfBladeItem != null && player.m_36335_().m_41519_(hfBladeItem);
    }

    /**
     * Re-applies only the remaining ticks, so a player who respawns with 240 ticks left sees a
     * 240-tick item cooldown rather than a fresh 600. Nothing happens if no deadline is tracked or
     * it has passed.
     */
    private static void syncItemCooldown(ServerPlayer player) {
        Long until = HF_BLADE_ART_COOLDOWN_UNTIL.get(player.m_20148_());
        if (until == null) {
            return;
        }

        // The remaining count never exceeds 600, so the int cast below cannot overflow.
        long remainingTicks = until - player.m_9236_().m_46467_();
        if (remainingTicks <= 0L) {
            return;
        }

        ItemStack mainHandItem = player.m_21205_();
        if (isHfBladeItem(mainHandItem)) {
            player.m_36335_().m_41524_(mainHandItem.m_41720_(), (int) remainingTicks);
        }

        ItemStack offhandItem = player.m_21206_();
        if (isHfBladeItem(offhandItem)) {
            player.m_36335_().m_41524_(offhandItem.m_41720_(), (int) remainingTicks);
        }
    }

    /**
     * Sends the remaining time to the player with m_5661_ and the flag true, throttled to once
     * every 20 ticks. No message is sent without a tracked deadline.
     */
    private static void sendHfBladeCooldownMessage(ServerPlayer player) {
        Long until = HF_BLADE_ART_COOLDOWN_UNTIL.get(player.m_20148_());
        if (until == null) {
            return;
        }

        long now = player.m_9236_().m_46467_();
        Long lastMessageTick = HF_BLADE_LAST_COOLDOWN_MESSAGE.get(player.m_20148_());
        // The first message goes out immediately because no timestamp exists yet.
        if (lastMessageTick != null && now - lastMessageTick < COOLDOWN_MESSAGE_INTERVAL_TICKS) {
            return;
        }

        long remainingTicks = Math.max(0L, until - now);
        // Rounds up to whole seconds: 41 ticks gives (41+19)/20 = 3, and 40 ticks gives 59/20 = 2,
        // so the display only reaches 0 when no ticks are left.
        long remainingSeconds = (remainingTicks + 19L) / 20L;
        player.m_5661_(Component.m_237113_("HF Blade arts cooldown: " + remainingSeconds + "s remaining"), true);
        HF_BLADE_LAST_COOLDOWN_MESSAGE.put(player.m_20148_(), now);
    }

    /**
     * Each blocked attempt pushes the deadline to 30 ticks from now, overwriting any earlier one.
     */
    private static void markArtAttempt(ServerPlayer player) {
        HF_BLADE_BLOCK_PLAYER_DAMAGE_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + HF_BLADE_ART_ATTEMPT_BLOCK_TICKS);
    }

    /**
     * Lazily deletes an expired entry when it is read.
     */
    private static boolean isRecentArtAttempt(ServerPlayer player) {
        Long until = HF_BLADE_BLOCK_PLAYER_DAMAGE_UNTIL.get(player.m_20148_());
        if (until == null) {
            return false;
        }

        if (player.m_9236_().m_46467_() >= until) {
            HF_BLADE_BLOCK_PLAYER_DAMAGE_UNTIL.remove(player.m_20148_());
            return false;
        }

        return true;
    }

    /**
     * Logs only for blade holders, at most once per 20 ticks. The timestamp is updated only when a
     * line is actually written.
     */
    private static void logCooldownState(ServerPlayer player) {
        if (!isHoldingHfBlade(player)) {
            return;
        }

        long now = player.m_9236_().m_46467_();
        Long lastLog = HF_BLADE_LAST_STATE_LOG.get(player.m_20148_());
        // Same 20-tick throttle as the cooldown message, kept in a separate map.
        if (lastLog != null && now - lastLog < COOLDOWN_MESSAGE_INTERVAL_TICKS) {
            return;
        }

        ItemStack mainHandItem = player.m_21205_();
        ItemStack offhandItem = player.m_21206_();
        Item hfBladeItem = ForgeRegistries.ITEMS.getValue(HF_BLADE_ITEM_KEY);

        boolean mainCooldown = isHfBladeItem(mainHandItem) && player.m_36335_().m_41519_(mainHandItem.m_41720_());
        boolean offCooldown = isHfBladeItem(offhandItem) && player.m_36335_().m_41519_(offhandItem.m_41720_());
        boolean registryCooldown = hfBladeItem != null && player.m_36335_().m_41519_(hfBladeItem);
        boolean trackedCooldown = isOnHfBladeArtCooldown(player);

        // Logging each cooldown source separately shows which one made hasActiveHfBladeCooldown
        // true.
        if (trackedCooldown || mainCooldown || offCooldown || registryCooldown) {
            HfBladePatchMod.LOGGER.info("[HFB_STATE] player={} tracked={} main={} off={} registry={} activeSlash={}",
                        player.m_36316_().getName(),
                    trackedCooldown,
                    mainCooldown,
                    offCooldown,
                    registryCooldown,
                    HF_BLADE_ACTIVE_SLASH_BY_PLAYER.get(player.m_20148_()));
            HF_BLADE_LAST_STATE_LOG.put(player.m_20148_(), now);
        }
    }

    /**
     * Player entities are skipped. Other entities are logged only with a blade holder within 16
     * units.
     */
    private static void logNearbyHfBladeEntityEvent(String phase, Entity entity) {
        if (entity == null || entity instanceof Player) {
            return;
        }

        ServerPlayer nearbyPlayer = findNearestHfBladePlayer(entity);
        if (nearbyPlayer == null) {
            return;
        }

        HfBladePatchMod.LOGGER.info("[HFB_ENTITY] phase={} player={} entity={}",
                phase,
                nearbyPlayer.m_36316_().getName(),
                describeEntity(entity));
    }

    /**
     * Null becomes an empty string, and the result is trimmed and lowercased with Locale.ROOT, so
     * comparisons do not depend on the default locale.
     */
    static String normalizeId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
