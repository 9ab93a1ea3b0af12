// Stand-in for Minecraft's player (host API; not the real game).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A player: profile, inventory, food, ender chest, experience, menus, melee attack with the
 * attack-speed cooldown, natural regeneration and picking up touched items.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    /** The player's own menu, open whenever no other container is. */
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu(null, 0) {
        @Override
        public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

        @Override
        public boolean stillValid(Player player) { return true; }
    };
    public AbstractContainerMenu containerMenu = inventoryMenu;
    protected int attackStrengthTicker;
    /** Action-bar lines sent to this player, oldest first (tests read them). */
    public final List<Component> overlayMessages = new ArrayList<>();

    protected Player(Level level, GameProfile profile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
        addAttribute(Attributes.ATTACK_DAMAGE, 1.0);
        addAttribute(Attributes.ATTACK_SPEED, 4.0);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.name()); }

    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }

    /** The player's game mode; the server player keeps the real value. */
    public GameType gameMode() { return GameType.SURVIVAL; }
    public boolean isCreative() { return gameMode() == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode() == GameType.SPECTATOR; }

    @Override
    public float getEyeHeight() { return 1.62F; }

    public void sendOverlayMessage(Component message) { overlayMessages.add(message); }

    // -- equipment --------------------------------------------------------------------------

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    /** Attack damage/speed come from the main-hand item, armour from slots 36-39. */
    @Override
    protected double equipmentBonus(Holder<Attribute> attribute) {
        if (attribute == Attributes.ARMOR) {
            double sum = 0.0;
            for (int i = Inventory.SLOT_ARMOR_FIRST; i < Inventory.SLOT_OFFHAND; i++) {
                sum += modifierSum(inventory.getItem(i), attribute);
            }
            return sum;
        }
        if (attribute == Attributes.ATTACK_DAMAGE || attribute == Attributes.ATTACK_SPEED) {
            return modifierSum(getMainHandItem(), attribute);
        }
        return 0.0;
    }

    @Override
    protected int protectionLevels() {
        int sum = 0;
        for (int i = Inventory.SLOT_ARMOR_FIRST; i < Inventory.SLOT_OFFHAND; i++) {
            sum += enchantmentLevel(inventory.getItem(i), Enchantments.PROTECTION);
        }
        return sum;
    }

    // -- damage -----------------------------------------------------------------------------

    /** Creative and spectator players only take void damage. */
    @Override
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        return super.isInvulnerableTo(source) || ((isCreative() || isSpectator()) && !source.isOutOfWorld());
    }

    /** Attack cooldown length in ticks: 20 / attack speed. */
    public float getCurrentItemAttackStrengthDelay() {
        return (float) (20.0 / Math.max(0.01, getAttributeValue(Attributes.ATTACK_SPEED)));
    }

    /** How charged the next swing is, 0..1. */
    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /**
     * Melee: attack damage (plus sharpness) scaled by the cooldown, the player-attack source,
     * extra knockback when sprinting fully charged and from the Knockback enchantment, then the
     * cooldown restarts.
     */
    public void attack(Entity target) {
        if (target == this || !target.isAlive()) return;
        float scale = getAttackStrengthScale(0.5F);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        int sharpness = enchantmentLevel(getMainHandItem(), Enchantments.SHARPNESS);
        float bonus = sharpness > 0 ? 0.5F * sharpness + 0.5F : 0.0F;
        // This stub has no critical or sweeping hits; Minecraft multiplies damage by 1.5 for a
        // charged hit while falling.
        damage = damage * (0.2F + scale * scale * 0.8F) + bonus * scale;
        int knock = enchantmentLevel(getMainHandItem(), Enchantments.KNOCKBACK);
        if (isSprinting() && scale > 0.9F) knock++;
        resetAttackStrengthTicker();
        if (damage <= 0) return;
        boolean hurt = target.hurt(damageSources().playerAttack(this), damage);
        if (hurt && knock > 0 && target instanceof LivingEntity living) {
            double yaw = Math.toRadians(getYRot());
            living.knockback(knock * 0.5, Math.sin(yaw), -Math.cos(yaw));
            Vec3 m = getDeltaMovement();
            setDeltaMovement(m.x * 0.6, m.y, m.z * 0.6);
            setSprinting(false);
        }
        swing(InteractionHand.MAIN_HAND);
    }

    // -- items ------------------------------------------------------------------------------

    /**
     * Drops a stack in front of the player (or scattered when {@code randomly}), with a 40-tick
     * pickup delay; null for an empty stack.
     */
    public ItemEntity drop(ItemStack stack, boolean randomly, Prediction prediction) {
        if (stack == null || stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (randomly) {
            // Throw strength is a fixed 0.3 and the prediction argument is ignored; Minecraft
            // picks a random strength up to 0.5 for scattered drops and jitters forward throws.
            double a = getRandom().nextInt(360) * Math.PI / 180.0;
            item.setDeltaMovement(-Math.sin(a) * 0.3, 0.2, Math.cos(a) * 0.3);
        } else {
            Vec3 look = getLookAngle();
            item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        }
        if (level() instanceof ServerLevel sl) sl.addFreshEntity(item);
        return item;
    }

    @Override
    protected boolean consumesItems() { return !isCreative(); }

    @Override
    protected void giveOrDrop(ItemStack stack) {
        if (!inventory.add(stack)) drop(stack, false, Prediction.SERVER_ONLY);
    }

    @Override
    protected ItemStack findAmmo() {
        ItemStack off = inventory.getItem(Inventory.SLOT_OFFHAND);
        // Only plain arrows count in this stub; Minecraft also takes tipped and spectral arrows
        // and checks the main hand too.
        if (!off.isEmpty() && off.getItem() == Items.ARROW) return off;
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            ItemStack s = inventory.getItem(i);
            if (!s.isEmpty() && s.getItem() == Items.ARROW) return s;
        }
        return isCreative() ? new ItemStack(Items.ARROW) : ItemStack.EMPTY;
    }

    @Override
    protected void eat(FoodProperties food) {
        // Adds nutrition only; Minecraft also adds saturation from the food.
        foodData.setFoodLevel(foodData.getFoodLevel() + food.nutrition());
    }

    // -- experience -------------------------------------------------------------------------

    public void setExperienceLevels(int levels) {}
    /**
     * Both experience setters do nothing here, while Minecraft sets the player's level and points.
     */
    public void setExperiencePoints(int points) {}

    // -- tick -------------------------------------------------------------------------------

    @Override
    public void tick() {
        attackStrengthTicker++;
        super.tick();
        if (!isAlive()) return;
        // Only the slow heal exists here: no exhaustion is spent, and Minecraft's faster healing
        // on full food with saturation is absent.
        if (foodData.getFoodLevel() >= 18 && getHealth() < getMaxHealth() && tickCount % 80 == 0) heal(1.0F);
        if (!isSpectator()) touchItems();
    }

    /** Picks up the item entities the box (grown by 1 sideways, 0.5 up/down) touches. */
    private void touchItems() {
        if (!(level() instanceof ServerLevel sl)) return;
        AABB reach = getBoundingBox().inflate(1.0, 0.5, 1.0);
        for (ItemEntity item : sl.getEntitiesOfClass(ItemEntity.class, reach)) item.playerTouch(this);
    }
}
