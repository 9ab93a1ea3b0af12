// Stand-in for Minecraft's potion contents component (host API; not the real game).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The potion in a bottle plus any extra effects. */
public record PotionContents(Optional<Holder<Potion>> potion, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), List.of());

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion), List.of()); }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    /** Fresh copies of every effect (same effect holders), ready to apply. */
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> out = new ArrayList<>();
        potion.ifPresent(p -> p.value().getEffects().forEach(e -> out.add(new MobEffectInstance(e))));
        customEffects.forEach(e -> out.add(new MobEffectInstance(e)));
        return out;
    }
}
