// Stand-in for Minecraft's attribute constants (host API; not the real game).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** Attribute holders; players set their own bases (e.g. attack damage 1). */
public final class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", 0, 30);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", 0, 20);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 0, 2048);
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", 0, 1024);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0, 1024);

    /**
     * Registers only a range; Minecraft's attributes also carry a default base value.
     */
    private static Holder<Attribute> register(String id, double min, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, id,
                new Attribute(min, max));
    }

    public static void bootstrap() {}

    private Attributes() {}
}
