/*
 * Gathers the Minecraft calls used by the gameplay code into static helpers: enchantment reads and
 * writes, item components and tags, world height and spawn, player inventory slots, villager
 * setup, NBT reads with defaults, game rules, time and weather, and entity tweaks. The class holds
 * no instances. The only shared state is the registry access stored by setRegistries, which
 * enchant needs and which must be set before enchant is called. Enchantments travel as Ench values
 * wrapping a registry key, so the key is matched against a stack's holders or resolved through the
 * stored registries only when used. Each other helper forwards to one game call or a short fixed
 * sequence of them.
 */
package com.callanix.compat;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.TeamColor;

/**
 * Thin wrappers around the Minecraft API calls used by the gameplay code, so
 * that code does not call the game API directly.
 */
public final class Compat {

    // ==================================================================
    // Enchantment handle + registry
    // ==================================================================

    /** Opaque enchantment reference, resolved via the registry at use. */
    public record Ench(Object ref) {}

    /**
     * Each constant wraps a value from Enchantments, and level and enchant cast it to
     * ResourceKey<Enchantment>. An Ench built around any other kind of object fails that cast with
     * ClassCastException.
     */
    public static final Ench PROTECTION  = new Ench(Enchantments.PROTECTION);
    public static final Ench EFFICIENCY  = new Ench(Enchantments.EFFICIENCY);
    public static final Ench POWER       = new Ench(Enchantments.POWER);
    public static final Ench PUNCH       = new Ench(Enchantments.PUNCH);
    public static final Ench INFINITY    = new Ench(Enchantments.INFINITY);
    public static final Ench SHARPNESS   = new Ench(Enchantments.SHARPNESS);
    public static final Ench KNOCKBACK   = new Ench(Enchantments.KNOCKBACK);
    public static final Ench UNBREAKING  = new Ench(Enchantments.UNBREAKING);

    /**
     * This is null until setRegistries runs. Only enchant reads it, so calling enchant first
     * throws NullPointerException, while level works without it.
     */
    private static RegistryAccess registries;

    /**
     * Later enchant calls resolve keys against the last access stored here, so replacing it
     * changes where subsequent lookups go.
     */
    public static void setRegistries(RegistryAccess access) { registries = access; }

    // -- enchantments --------------------------------------------------------

    @SuppressWarnings("unchecked")
    public static int level(ItemStack stack, Ench ench) {
        // Walks the stack's enchantment entries and matches each holder against the key. It
        // returns the first match, so Sharpness III yields 3. An unenchanted stack or an absent
        // key falls through to 0, so 0 also means "not present".
        for (Object2IntMap.Entry<Holder<Enchantment>> e : stack.getEnchantments().entrySet()) {
            if (e.getKey().is((ResourceKey<Enchantment>) ench.ref())) return e.getIntValue();
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static void enchant(ItemStack stack, Ench ench, int level) {
        // Both lookupOrThrow and getOrThrow throw instead of returning empty, so an unknown
        // registry or key aborts the call rather than silently skipping the enchantment.
        Registry<Enchantment> reg = registries.lookupOrThrow(Registries.ENCHANTMENT);
        stack.enchant(reg.getOrThrow((ResourceKey<Enchantment>) ench.ref()), level);
    }

    public static int knockbackBonus(LivingEntity attacker) {
        // Reads only the main-hand item, so an empty hand or an unenchanted weapon gives 0.
        return level(attacker.getMainHandItem(), KNOCKBACK);
    }

    // -- item meta -----------------------------------------------------------

    public static void setName(ItemStack stack, Component name) {
        // Setting the component replaces any custom name already on the stack.
        stack.set(DataComponents.CUSTOM_NAME, name);
    }

    public static void setLore(ItemStack stack, List<Component> lines) {
        // The whole lore component is replaced, so earlier lines are dropped rather than appended
        // to.
        stack.set(DataComponents.LORE, new ItemLore(lines));
    }

    public static boolean isEdible(ItemStack stack) {
        // Edibility depends only on whether the FOOD component is present, not on its values.
        return stack.has(DataComponents.FOOD);
    }

    public static boolean potionHasEffect(ItemStack stack, Holder<MobEffect> effect) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        // A stack without potion contents, such as a plain sword, returns false straight away.
        if (contents == null) return false;
        for (MobEffectInstance inst : contents.getAllEffects()) {
            // Holders are compared with ==, by reference rather than equals, so a match needs the
            // same holder instance the contents carry.
            if (inst.getEffect() == effect) return true;
        }
        return false;
    }

    public static ItemStack potion(Holder<Potion> type) {
        return PotionContents.createItemStack(Items.POTION, type);
    }

    // ==================================================================
    // Item-component lookups
    // ==================================================================

    /** The base attack-damage attribute contributed by a weapon item. */
    public static float swordDamage(Item sword) {
        // Only flat ADD_VALUE attack-damage modifiers on the item type are summed. For example,
        // modifiers of 5.0 and 1.0 give 6.0, and an item with none gives 0.
        return (float) attributeSum(sword, Attributes.ATTACK_DAMAGE);
    }

    /** Material name ("diamond", "gold", ...) derived from the path. */
    public static String materialName(Item armour) {
        // Takes the path of the item's registry id, for example "diamond_chestplate".
        String id = BuiltInRegistries.ITEM.getKey(armour).getPath();
        // Keeps the text before the last underscore: "diamond_chestplate" becomes "diamond" and
        // "golden_helmet" becomes "golden". A path with no underscore makes lastIndexOf return -1,
        // which Math.max clamps to 0, giving "".
        String name = id.substring(0, Math.max(0, id.lastIndexOf('_')));
        // Only "golden" is rewritten, to "gold"; every other prefix is returned unchanged.
        return name.equals("golden") ? "gold" : name;
    }

    private static double attributeSum(Item item, Holder<Attribute> attribute) {
        // Reads the item type's default components, not a particular stack, so changes made on
        // individual stacks do not affect the sum.
        ItemAttributeModifiers mods = item.components().get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods == null) return 0;
        double sum = 0;
        for (ItemAttributeModifiers.Entry e : mods.modifiers()) {
            // Modifiers that use other operations, such as multiplication, are skipped so the
            // result stays a plain additive total.
            if (e.attribute().equals(attribute)
                    && e.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) {
                sum += e.modifier().amount();
            }
        }
        return sum;
    }

    /** Equipment slot index (EquipmentSlot.getIndex), 0 if the item is not equippable. */
    public static int armourSlot(Item armour) {
        Equippable eq = armour.components().get(DataComponents.EQUIPPABLE);
        // A non-equippable item returns 0, the same index that armorStack treats as feet.
        return eq == null ? 0 : eq.slot().getIndex();
    }

    public static int armourDefense(Item armour) {
        // The cast truncates toward zero, so a fractional total of 2.5 becomes 2.
        return (int) attributeSum(armour, Attributes.ARMOR);
    }

    // ==================================================================
    // World
    // ==================================================================

    public static boolean solidRender(BlockState state, BlockGetter level, BlockPos pos) {
        return state.isSolidRender();
    }

    public static Direction nearestDirection(double x, double y, double z) {
        // Picks the direction whose axis best matches the given vector; for example, (0.1, 0.9,
        // 0.0) gives UP.
        return Direction.getApproximateNearest(x, y, z);
    }

    public static int minY(LevelHeightAccessor level) { return level.getMinY(); }

    /**
     * getMaxY is the highest usable block, inclusive; adding 1 gives an exclusive bound. For
     * example, a top block of 319 returns 320.
     */
    public static int maxBuildHeight(LevelHeightAccessor level) { return level.getMaxY() + 1; }

    // ==================================================================
    // Entities / player
    // ==================================================================

    /** Absolute teleport: no relative components, camera not set. */
    public static void teleport(ServerPlayer player, ServerLevel level,
            double x, double y, double z, float yRot, float xRot) {
        player.teleportTo(level, x, y, z, java.util.Set.of(), yRot, xRot, false);
    }

    public static Villager createVillager(ServerLevel level) {
        // Creates the villager object with the COMMAND spawn reason. Positioning it and adding it
        // to the level are left to the caller.
        return EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
    }

    /**
     * Membership is read from item tags through the built-in holder, so data that redefines the
     * tags changes these answers.
     */
    public static boolean isSword(Item item) { return item.builtInRegistryHolder().is(ItemTags.SWORDS); }
    public static boolean isPickaxe(Item item) { return item.builtInRegistryHolder().is(ItemTags.PICKAXES); }

    public static boolean isArmour(Item item) {
        var holder = item.builtInRegistryHolder();
        // An item counts as armour if it belongs to any one of the four worn-slot tags.
        return holder.is(ItemTags.HEAD_ARMOR) || holder.is(ItemTags.CHEST_ARMOR)
            || holder.is(ItemTags.LEG_ARMOR)  || holder.is(ItemTags.FOOT_ARMOR);
    }

    /** Worn armour slot index: 0=feet, 1=legs, 2=chest, 3=head (EquipmentSlot.getIndex),
     *  stored at container slots 36/37/38/39. */
    public static ItemStack armorStack(net.minecraft.world.entity.player.Inventory inv, int slot) {
        // The slot index is offset by 36, so slot 3 (head) reads container slot 39. A value of 4
        // would reach slot 40, the offhand, since nothing range-checks the index.
        return inv.getItem(36 + slot);
    }

    public static void setArmorStack(net.minecraft.world.entity.player.Inventory inv, int slot,
            ItemStack stack) {
        // Uses the same 36 offset as armorStack and replaces whatever stack was there.
        inv.setItem(36 + slot, stack);
    }

    /** Empties the armour and offhand slots (container slots 36-40). */
    public static void clearWornSlots(net.minecraft.world.entity.player.Inventory inv) {
        // The inclusive loop covers five slots: the four armour slots 36 to 39 plus the offhand at
        // 40.
        for (int i = 36; i <= 40; i++) inv.setItem(i, ItemStack.EMPTY);
    }

    public static int selectedSlot(net.minecraft.world.entity.player.Inventory inv) {
        // Returns the index of the hotbar slot the player currently holds.
        return inv.getSelectedSlot();
    }

    public static void setSelectedSlot(net.minecraft.world.entity.player.Inventory inv, int slot) {
        inv.setSelectedSlot(slot);
    }

    /**
     * These re-export the effect holders so callers can pass them to potionHasEffect without
     * importing MobEffects.
     */
    public static final Holder<MobEffect> STRENGTH_EFFECT = MobEffects.STRENGTH;
    public static final Holder<MobEffect> SPEED_EFFECT = MobEffects.SPEED;

    /** Moves an entity to the given position and rotation within its level. */
    public static void moveTo(Entity entity,
            double x, double y, double z, float yRot, float xRot) {
        entity.snapTo(x, y, z, yRot, xRot);
    }

    /** Sets the player's respawn point in the given level. */
    public static void setRespawn(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // The respawn point is stored with yaw and pitch of 0 in the given level's dimension.
        player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                LevelData.RespawnData
                        .of(level.dimension(), pos, 0.0F, 0.0F), true), false);
    }

    public static void makeCartographer(Villager npc) {
        // VillagerData is immutable and each with* call returns a copy, so the result must be set
        // back on the villager. Level 5 is the highest trade tier.
        npc.setVillagerData(npc.getVillagerData()
                .withProfession(npc.level().registryAccess(), VillagerProfession.CARTOGRAPHER).withLevel(5));
    }

    /** A plains weaponsmith at level 5. */
    public static void makeWeaponsmith(Villager trader) {
        // Type, profession and level are chained onto one copy, then stored in a single
        // setVillagerData call.
        trader.setVillagerData(trader.getVillagerData()
                .withType(trader.level().registryAccess(), VillagerType.PLAINS)
                .withProfession(trader.level().registryAccess(), VillagerProfession.WEAPONSMITH).withLevel(5));
    }

    // ==================================================================
    // NBT
    // ==================================================================

    public static CompoundTag nbtCompound(CompoundTag tag, String key) {
        // A missing key gives an empty compound rather than null, so callers can chain further
        // reads safely.
        return tag.getCompoundOrEmpty(key);
    }

    public static int nbtShort(CompoundTag tag, String key) {
        // A missing short reads as 0, and the value is widened to int on return.
        return tag.getShortOr(key, (short) 0);
    }

    public static int nbtInt(CompoundTag tag, String key) {
        // A missing int reads as 0, which is indistinguishable from a stored 0.
        return tag.getIntOr(key, 0);
    }

    public static byte[] nbtBytes(CompoundTag tag, String key) {
        // A missing array becomes a new empty array, so callers never receive null.
        return tag.getByteArray(key).orElse(new byte[0]);
    }

    public static java.util.Set<String> nbtKeys(CompoundTag tag) {
        return tag.keySet();
    }

    public static ServerLevel serverLevel(ServerPlayer player) {
        return player.level();
    }

    public static int dataVersion() {
        // Returns the numeric data version of the running game, suitable for stamping saved data.
        return net.minecraft.SharedConstants.getCurrentVersion().dataVersion().version();
    }

    /**
     * The private constructor keeps the class static-only.
     */
    private Compat() {}

    // ==================================================================
    // Server / world / entity misc
    // ==================================================================

    public static void setWorldSpawn(ServerLevel level, BlockPos pos) {
        // Sets the level's own spawn in its dimension, facing yaw 0 and pitch 0.
        level.setRespawnData(LevelData.RespawnData.of(level.dimension(), pos, 0.0F, 0.0F));
    }

    public static void sendToTrackingAndSelf(ServerLevel level, Entity entity, Packet<?> packet) {
        // Sends the packet to every player tracking the entity, and to the entity too when it is a
        // player.
        level.getChunkSource().sendToTrackingPlayersAndSelf(entity, packet);
    }

    public static boolean isVillager(Entity e) { return e instanceof Villager; }

    public static boolean isArrow(Entity e) { return e instanceof AbstractArrow; }

    public static List<? extends Entity> villagersIn(ServerLevel level, AABB box) {
        // Returns only villagers whose bounding boxes intersect the box.
        return level.getEntitiesOfClass(Villager.class, box);
    }

    public static void setDaylightCycle(ServerLevel level, net.minecraft.server.MinecraftServer server, boolean on) {
        // Passing false stops the time of day from advancing; the server is handed to the rule
        // change.
        level.getGameRules().set(GameRules.ADVANCE_TIME, on, server);
    }

    public static void setWeatherCycle(ServerLevel level, net.minecraft.server.MinecraftServer server, boolean on) {
        level.getGameRules().set(GameRules.ADVANCE_WEATHER, on, server);
    }

    public static void setSpawnRadius(ServerLevel level, net.minecraft.server.MinecraftServer server, int radius) {
        // Sets the respawn radius game rule to the given value.
        level.getGameRules().set(GameRules.RESPAWN_RADIUS, radius, server);
    }

    /** Command gate requiring gamemaster permission level. */
    public static java.util.function.Predicate<net.minecraft.commands.CommandSourceStack> requireOp() {
        // The returned predicate passes only command sources holding the gamemaster permission
        // level.
        return net.minecraft.commands.Commands.hasPermission(net.minecraft.commands.Commands.LEVEL_GAMEMASTERS);
    }

    public static void setDayTime(ServerLevel level, long time) {
        // Sets the total ticks of the dimension's default clock, falling back to the overworld clock.
        var clocks = level.registryAccess()
                .lookupOrThrow(Registries.WORLD_CLOCK);
        // Uses the dimension's default clock if it has one, and otherwise looks up the overworld
        // clock, which throws if the registry lacks it.
        Holder<net.minecraft.world.clock.WorldClock> clock =
                level.dimensionType().defaultClock().orElseGet(
                        () -> clocks.getOrThrow(net.minecraft.world.clock.WorldClocks.OVERWORLD));
        // Sets an absolute tick count rather than adding to the current time.
        level.clockManager().setTotalTicks(clock, time);
    }

    /** Clears rain and thunder and keeps the weather clear for {@code clearTicks}. */
    public static void clearWeather(ServerLevel level, int clearTicks) {
        net.minecraft.world.level.saveddata.WeatherData w = level.getWeatherData();
        // Sets the clear-weather duration first, then zeroes the rain and thunder timers and turns
        // both flags off so no storm is pending.
        w.setClearWeatherTime(clearTicks);
        w.setRainTime(0);
        w.setThunderTime(0);
        w.setRaining(false);
        w.setThundering(false);
    }

    public static boolean hasTag(Entity e, String tag) {
        // The check is an exact, case-sensitive string match against the entity's tag set.
        return e.entityTags().contains(tag);
    }

    /** One action-bar line. */
    public static void overlay(Player p, Component msg) {
        p.sendOverlayMessage(msg);
    }

    public static void knockback(LivingEntity e,
            double strength, double dx, double dz) {
        // The knockback is applied with a generic damage source and a 0.0 extra argument, so the
        // push comes only from the given strength and direction.
        e.knockback(strength, dx, dz, e.damageSources().generic(), 0.0F, false);
    }

    /**
     * Picks the white colour variant of the wool item.
     */
    public static Item whiteWool() { return Items.WOOL.white(); }
    /**
     * Picks the gray colour variant of the stained glass pane item.
     */
    public static Item grayPane() { return Items.STAINED_GLASS_PANE.gray(); }

    public static void setTeamColour(PlayerTeam team, ChatFormatting colour) {
        // Maps by enum constant name, so the ChatFormatting name must match a TeamColor constant;
        // otherwise valueOf throws IllegalArgumentException.
        team.setColor(java.util.Optional.of(TeamColor.valueOf(colour.name())));
    }

    /** Flags the entity so its motion is synced to clients. */
    public static void markHurt(Entity e) { e.needsSync = true; }

    /**
     * Reads the entity's current invulnerable time.
     */
    public static int invulnTime(Entity e) { return e.getInvulnerableTime(); }
    /**
     * Writes the invulnerable time directly, replacing the current value.
     */
    public static void setInvulnTime(Entity e, int ticks) { e.setInvulnerableTime(ticks); }
    /**
     * Toggles permanent invulnerability, which is separate from the timed value above.
     */
    public static void setInvulnerable(Entity e, boolean on) { e.setPermanentlyInvulnerable(on); }

    /** Main-hand swing with the default swing animation. */
    public static void swing(LivingEntity e) { e.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false); }

    /** Drops the stack in front of the player, not thrown randomly, server-side only. */
    public static void dropItem(Player p, ItemStack stack) {
        p.drop(stack, false, Prediction.SERVER_ONLY);
    }
}
