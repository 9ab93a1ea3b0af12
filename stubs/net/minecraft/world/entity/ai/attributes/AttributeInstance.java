// Stand-in for Minecraft's attribute value on an entity (host API; not the real game).
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * An entity's attribute: a base value and modifiers keyed by id. Value = (base + adds) times
 * (1 + base multipliers) times each (1 + total multiplier), clamped to the attribute's range.
 */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Holder<Attribute> attribute) { this(attribute, attribute.value().getDefaultValue()); }
    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double v) { baseValue = v; }

    public void addTransientModifier(AttributeModifier m) { modifiers.put(m.id(), m); }
    public void addPermanentModifier(AttributeModifier m) { modifiers.put(m.id(), m); }
    public boolean removeModifier(Identifier id) { return modifiers.remove(id) != null; }
    public boolean hasModifier(Identifier id) { return modifiers.containsKey(id); }
    public AttributeModifier getModifier(Identifier id) { return modifiers.get(id); }
    public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers.values()); }
    public void removeModifiers() { modifiers.clear(); }

    public double getValue() {
        double v = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) v += m.amount();
        double total = v;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) total += v * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) total *= 1 + m.amount();
        return attribute.value().sanitizeValue(total);
    }
}
