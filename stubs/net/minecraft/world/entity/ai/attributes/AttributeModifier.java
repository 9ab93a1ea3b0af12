// Stand-in for Minecraft's attribute modifier (host API; not the real game).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

/** A named change to an attribute. */
public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /** How the amount combines: added to the base, times the base, or times the total. */
    public enum Operation { ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL }
}
