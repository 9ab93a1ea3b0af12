// Stand-in for Minecraft's living entity (host API; not the real game).
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An entity with health, attributes, effects, damage and death, walking physics driven by the
 * inputs {@code zza} (forward) and {@code xxa} (strafe), and item use (bow, food, potions).
 */
public abstract class LivingEntity extends Entity {
    /** Ticks a bow may be held drawn; anything this long is never finished automatically. */
    private static final int BOW_USE = 72000;

    /** Strafe input, -1..1 (positive = left). */
    public float xxa;
    /** Forward input, -1..1. */
    public float zza;
    public float yBodyRot;
    protected boolean jumping;
    private int noJumpDelay;
    private float health;
    /**
     * Maximum health is a plain field fixed at 20 here, whereas Minecraft reads it from the
     * max-health attribute.
     */
    private float maxHealth = 20.0F;
    private float absorption;
    private float lastHurt;
    private boolean dead;
    public boolean swinging;
    public int swingTime;
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<Holder<MobEffect>, Integer> effectTicks = new HashMap<>();
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useTicks;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = maxHealth;
        addAttribute(Attributes.ARMOR, 0.0);
        addAttribute(Attributes.MOVEMENT_SPEED, 0.1);
    }

    // -- attributes -------------------------------------------------------------------------

    protected void addAttribute(Holder<Attribute> attribute, double base) {
        attributes.put(attribute, new AttributeInstance(attribute, base));
    }

    /** The entity's instance of an attribute, or null if it has none. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }

    /** Base value plus the ADD_VALUE modifiers of worn/held items plus effects. */
    public double getAttributeValue(Holder<Attribute> attribute) {
        // Effects are added in by hand here, and only ADD_VALUE item modifiers count; in Minecraft
        // effects act as attribute modifiers and the multiplying operations apply too.
        AttributeInstance inst = attributes.get(attribute);
        double value = (inst == null ? 0.0 : inst.getValue()) + equipmentBonus(attribute);
        if (attribute == Attributes.ATTACK_DAMAGE) {
            MobEffectInstance strength = getEffect(MobEffects.STRENGTH);
            if (strength != null) value += 3.0 * (strength.getAmplifier() + 1);
        } else if (attribute == Attributes.MOVEMENT_SPEED) {
            MobEffectInstance speed = getEffect(MobEffects.SPEED);
            if (speed != null) value *= 1.0 + 0.2 * (speed.getAmplifier() + 1);
        }
        return value;
    }

    /** What equipment adds to an attribute; players count their held item and armour. */
    protected double equipmentBonus(Holder<Attribute> attribute) { return 0.0; }

    /** The ADD_VALUE modifiers an item stack's item gives to an attribute. */
    protected static double modifierSum(ItemStack stack, Holder<Attribute> attribute) {
        if (stack.isEmpty()) return 0.0;
        ItemAttributeModifiers mods = stack.getItem().components().get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods == null) return 0.0;
        double sum = 0.0;
        for (ItemAttributeModifiers.Entry e : mods.modifiers()) {
            if (e.attribute().equals(attribute) && e.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) {
                sum += e.modifier().amount();
            }
        }
        return sum;
    }

    /** The level of an enchantment on a stack, 0 if absent. */
    public static int enchantmentLevel(ItemStack stack, ResourceKey<Enchantment> key) {
        if (stack.isEmpty()) return 0;
        for (var e : stack.getEnchantments().entrySet()) {
            if (e.getKey().is(key)) return e.getIntValue();
        }
        return 0;
    }

    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }

    /** Protection levels summed over worn armour. */
    protected int protectionLevels() { return 0; }

    // -- health -----------------------------------------------------------------------------

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(maxHealth, health)); }
    public float getMaxHealth() { return maxHealth; }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { absorption = Math.max(0.0F, amount); }
    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && !dead && health > 0.0F; }

    /** Whether this entity ignores the source entirely (void damage is never ignored). */
    public boolean isInvulnerableTo(DamageSource source) {
        return isInvulnerable() && !source.isOutOfWorld();
    }

    /**
     * Fires ALLOW_DAMAGE (false cancels), then applies hurt-invulnerability (within the first 10
     * of 20 ticks only a bigger hit counts, by the difference), armour and protection, absorption,
     * the 0.4 knockback from the hitting entity; fatal damage fires ALLOW_DEATH (false keeps the
     * entity alive, with at least 1 health) or dies.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || dead || isDeadOrDying() || !(amount >= 0) || isInvulnerableTo(source)) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        float dealt = amount;
        boolean fresh = true;
        if (invulnerableTime > 10 && !source.isOutOfWorld()) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
            fresh = false;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        if (!source.bypassesArmor()) {
            float armour = getArmorValue();
            // Armour toughness is left out: this is Minecraft's armour formula with toughness 0,
            // where the damage is divided by 2 plus a quarter of the toughness.
            dealt *= 1.0F - Math.min(20.0F, Math.max(armour / 5.0F, armour - dealt / 2.0F)) / 25.0F;
            dealt *= 1.0F - Math.min(20, protectionLevels()) / 25.0F;
        }
        float fromAbsorption = Math.min(absorption, dealt);
        absorption -= fromAbsorption;
        dealt -= fromAbsorption;
        if (dealt > 0) health = Math.max(0.0F, health - dealt);
        Entity direct = source.getDirectEntity();
        if (fresh && direct != null && direct != this) {
            if (direct instanceof Projectile) {
                Vec3 m = direct.getDeltaMovement();
                knockback(0.4, -m.x, -m.z);
            } else {
                knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ());
            }
        }
        needsSync = true;
        if (health <= 0.0F) {
            if (ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
                die(source);
            } else if (health <= 0.0F) {
                health = 1.0F;
            }
        }
        return true;
    }

    /** Death: plain living entities are removed; players override. */
    protected void die(DamageSource source) {
        // Removed at once with no drops, whereas in Minecraft a dying mob lies through 20 ticks of
        // death animation before removal and drops its loot.
        dead = true;
        health = 0.0F;
        discard();
    }

    protected void markDead() { dead = true; }

    /**
     * Pushes the entity away from the direction (dx, dz): halves the current motion and adds
     * {@code strength} horizontally, plus a hop when on the ground.
     */
    public void knockback(double strength, double dx, double dz) {
        // Knockback resistance is not applied here, whereas Minecraft scales the strength down by
        // it.
        if (strength <= 0) return;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-5) return;
        needsSync = true;
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x / 2.0 - dx / len * strength,
                onGround() ? Math.min(0.4, m.y / 2.0 + strength) : m.y,
                m.z / 2.0 - dz / len * strength);
    }

    public void knockback(double strength, double dx, double dz, DamageSource source, float unused, boolean unused2) {
        knockback(strength, dx, dz);
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
    }

    public void swing(InteractionHand hand, SwingAnimation animation, boolean fromServer) { swing(hand); }

    // -- effects ----------------------------------------------------------------------------

    /** Adds an effect (instant healing is applied at once); it counts down by its duration. */
    public boolean addEffect(MobEffectInstance effect) {
        Holder<MobEffect> type = effect.getEffect();
        if (type == MobEffects.INSTANT_HEALTH) {
            heal(4 << Math.min(effect.getAmplifier(), 10));
            return true;
        }
        MobEffectInstance old = effects.get(type);
        // An equal amplifier always replaces the old effect here; Minecraft keeps the old one if
        // it lasts longer, and stores a weaker but longer effect to resume afterwards.
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        effects.put(type, effect);
        effectTicks.put(type, effect.getDuration());
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        effectTicks.clear();
        return any;
    }

    private void tickEffects() {
        if (effects.isEmpty()) return;
        MobEffectInstance regen = effects.get(MobEffects.REGENERATION);
        if (regen != null) {
            // Regeneration is timed by tickCount here, not by the effect's remaining duration as
            // in Minecraft.
            int interval = Math.max(1, 50 >> Math.min(regen.getAmplifier(), 5));
            if (tickCount % interval == 0) heal(1.0F);
        }
        var it = effectTicks.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // A duration of -1 gives 0 on the first tick and the effect ends, whereas Minecraft
            // keeps an infinite effect.
            int left = e.getValue() - 1;
            if (left <= 0) {
                effects.remove(e.getKey());
                it.remove();
            } else {
                e.setValue(left);
            }
        }
    }

    // -- held items and item use ------------------------------------------------------------

    public ItemStack getItemInHand(InteractionHand hand) { return ItemStack.EMPTY; }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    /** Starts using the item in the hand (drawing a bow, eating, drinking); no-op for other items. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || useDuration(stack) <= 0) return;
        useItem = stack;
        usedHand = hand;
        useTicks = 0;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public int getTicksUsingItem() { return isUsingItem() ? useTicks : 0; }

    /** Lets go of the used item: a drawn bow shoots. */
    public void releaseUsingItem() {
        if (isUsingItem() && useItem.getItem() == Items.BOW) releaseBow(useItem, useTicks);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useTicks = 0;
    }

    private static int useDuration(ItemStack stack) {
        if (stack.getItem() == Items.BOW) return BOW_USE;
        // Every food, potion and milk takes the same time here; in Minecraft the use time depends
        // on the item, such as the quicker dried kelp.
        if (stack.has(DataComponents.FOOD) || stack.getItem() == Items.POTION
                || stack.getItem() == Items.MILK_BUCKET) return FoodProperties.EAT_TICKS;
        return 0;
    }

    private void updateUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        useTicks++;
        int duration = useDuration(useItem);
        if (useTicks >= duration && duration < BOW_USE) {
            ItemStack stack = useItem;
            InteractionHand hand = usedHand;
            stopUsingItem();
            finishUsing(stack, hand);
        }
    }

    /** Eating or drinking completed. */
    private void finishUsing(ItemStack stack, InteractionHand hand) {
        if (stack.getItem() == Items.POTION) {
            PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
            if (contents != null) for (MobEffectInstance e : contents.getAllEffects()) addEffect(e);
            replaceUsed(stack, hand, new ItemStack(Items.GLASS_BOTTLE));
        } else if (stack.getItem() == Items.MILK_BUCKET) {
            removeAllEffects();
            // The bucket is used up entirely here, while in Minecraft drinking milk leaves an
            // empty bucket.
            replaceUsed(stack, hand, ItemStack.EMPTY);
        } else {
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food != null) eat(food);
            if (stack.getItem() == Items.GOLDEN_APPLE) {
                // Absorption is set directly with no Absorption effect, so it never wears off,
                // unlike the two-minute effect from Minecraft's golden apple.
                setAbsorptionAmount(Math.max(getAbsorptionAmount(), 4.0F));
                addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
            }
            replaceUsed(stack, hand, ItemStack.EMPTY);
        }
    }

    /** Food restores hunger; only players have hunger. */
    protected void eat(FoodProperties food) { }

    /** Uses up one of the stack (not in creative), leaving the container item if any. */
    private void replaceUsed(ItemStack stack, InteractionHand hand, ItemStack leftover) {
        if (consumesItems()) stack.shrink(1);
        if (!leftover.isEmpty() && consumesItems()) {
            if (stack.isEmpty()) setItemInHand(hand, leftover);
            else giveOrDrop(leftover);
        } else if (stack.isEmpty()) {
            setItemInHand(hand, ItemStack.EMPTY);
        }
    }

    protected boolean consumesItems() { return true; }

    protected void giveOrDrop(ItemStack stack) { }

    /** The arrow stack a bow would shoot, EMPTY if none. */
    protected ItemStack findAmmo() { return ItemStack.EMPTY; }

    /** Bow release: power from draw time (full at 20 ticks); shoots an arrow along the look. */
    private void releaseBow(ItemStack bow, int ticks) {
        float t = ticks / 20.0F;
        float power = Math.min(1.0F, (t * t + t * 2.0F) / 3.0F);
        if (power < 0.1F) return;
        ItemStack ammo = findAmmo();
        if (ammo.isEmpty()) return;
        Arrow arrow = new Arrow(level(), this);
        Vec3 look = getLookAngle();
        // Shot with no spread; Minecraft's bow shoots with inaccuracy 1.0.
        arrow.shoot(look.x, look.y, look.z, power * 3.0F, 0.0F);
        arrow.setCritArrow(power >= 1.0F);
        int powerLevel = enchantmentLevel(bow, Enchantments.POWER);
        if (powerLevel > 0) arrow.setBaseDamage(arrow.getBaseDamage() + 0.5 * powerLevel + 0.5);
        arrow.setKnockback(enchantmentLevel(bow, Enchantments.PUNCH));
        // Any ammo is spared under Infinity here and Flame is never applied; in Minecraft Infinity
        // spares only plain arrows.
        if (consumesItems() && enchantmentLevel(bow, Enchantments.INFINITY) == 0) ammo.shrink(1);
        if (level() instanceof ServerLevel sl) sl.addFreshEntity(arrow);
    }

    // -- sight ------------------------------------------------------------------------------

    /** True if no colliding block lies between the two entities' eyes (within 128 blocks). */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (from.distanceTo(to) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    // -- movement ---------------------------------------------------------------------------

    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public void setYBodyRot(float rot) { yBodyRot = rot; }

    @Override
    protected double maxUpStep() { return 0.6; }

    /** Walking speed on the ground: the movement-speed attribute, 30% more when sprinting. */
    public double getSpeed() {
        return getAttributeValue(Attributes.MOVEMENT_SPEED) * (isSprinting() ? 1.3 : 1.0);
    }

    /** Whether this entity moves by itself this tick (mobs without AI stand still). */
    protected boolean canMove() { return true; }

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (swinging && ++swingTime >= 6) swinging = false;
        tickEffects();
        updateUsingItem();
        if (!isRemoved() && canMove()) travel();
        if (isAlive() && getY() < -128.0) hurt(damageSources().fellOutOfWorld(), 4.0F);
    }

    /**
     * One tick of walking physics: jump impulse, input acceleration along yRot (sneaking 30%),
     * sneak edge guard, collision, gravity 0.08 with 0.98 drag, ground friction, fall damage.
     */
    protected void travel() {
        // Water, lava, climbing and elytra flight are not handled; every tick uses this ground and
        // air model.
        if (isSpectator()) {
            setDeltaMovement(Vec3.ZERO);
            fallDistance = 0;
            return;
        }
        boolean wasOnGround = onGround();
        Vec3 m = getDeltaMovement();
        double vx = Math.abs(m.x) < 0.003 ? 0 : m.x;
        double vy = Math.abs(m.y) < 0.003 ? 0 : m.y;
        double vz = Math.abs(m.z) < 0.003 ? 0 : m.z;
        double yaw = Math.toRadians(getYRot());
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        if (noJumpDelay > 0) noJumpDelay--;
        if (jumping && wasOnGround && noJumpDelay == 0) {
            vy = jumpPower();
            if (isSprinting()) {
                vx += -sin * 0.2;
                vz += cos * 0.2;
            }
            noJumpDelay = 10;
        } else if (!jumping) {
            noJumpDelay = 0;
        }
        double strafe = xxa * 0.98, forward = zza * 0.98;
        if (isShiftKeyDown()) {
            strafe *= 0.3;
            forward *= 0.3;
        }
        double len2 = strafe * strafe + forward * forward;
        if (len2 > 1.0E-7) {
            if (len2 > 1.0) {
                double len = Math.sqrt(len2);
                strafe /= len;
                forward /= len;
            }
            // Ground acceleration uses the speed as is; Minecraft scales it by 0.216 over the cube
            // of block friction times 0.91, about 1.33 on ordinary blocks.
            double speed = wasOnGround ? getSpeed() : (isSprinting() ? 0.026 : 0.02);
            vx += strafe * speed * cos - forward * speed * sin;
            vz += forward * speed * cos + strafe * speed * sin;
        }
        setDeltaMovement(vx, vy, vz);
        double dx = vx, dz = vz;
        if (isShiftKeyDown() && wasOnGround && vy <= 0) {
            double[] d = backOffFromEdge(dx, dz);
            dx = d[0];
            dz = d[1];
        }
        double yBefore = getY();
        move(dx, vy, dz);
        double fell = getY() - yBefore;
        if (onGround()) {
            if (fallDistance > 0) causeFallDamage(fallDistance);
            fallDistance = 0;
        } else if (fell < 0) {
            fallDistance -= fell;
        }
        m = getDeltaMovement();
        // Ground friction is always 0.6 here; Minecraft takes it from the block below, such as
        // 0.98 on ice.
        double drag = wasOnGround ? 0.6 * 0.91 : 0.91;
        setDeltaMovement(m.x * drag, (m.y - 0.08) * 0.98, m.z * drag);
    }

    protected double jumpPower() {
        MobEffectInstance boost = getEffect(MobEffects.JUMP_BOOST);
        return 0.42 + (boost == null ? 0.0 : 0.1 * (boost.getAmplifier() + 1));
    }

    /** Vanilla rule: one damage per block fallen beyond three. */
    protected void causeFallDamage(double distance) {
        // Jump Boost does not lower fall damage here, as it does in Minecraft.
        int damage = (int) Math.ceil(distance - 3.0);
        if (damage > 0) hurt(damageSources().fall(), damage);
    }

    /** Shortens a sneaking step so the box keeps something to stand on within a step's drop. */
    private double[] backOffFromEdge(double dx, double dz) {
        double step = 0.05, down = -maxUpStep();
        double[] b = box();
        // Every box tried lies in b moved down and swept by (dx, dz), so one lookup covers them all.
        List<double[]> obstacles = obstacles(shift(b, 0, down, 0), dx, 0, dz);
        while (dx != 0 && noCollision(obstacles, shift(b, dx, down, 0))) dx = towardZero(dx, step);
        while (dz != 0 && noCollision(obstacles, shift(b, 0, down, dz))) dz = towardZero(dz, step);
        while (dx != 0 && dz != 0 && noCollision(obstacles, shift(b, dx, down, dz))) {
            dx = towardZero(dx, step);
            dz = towardZero(dz, step);
        }
        return new double[]{dx, dz};
    }

    private static double towardZero(double v, double step) {
        return Math.abs(v) < step ? 0 : v > 0 ? v - step : v + step;
    }
}
