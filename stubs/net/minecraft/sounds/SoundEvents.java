// Stand-in for Minecraft's sound constants (host API; not the real game).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The sounds the mod plays. */
public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = register("block.note_block.pling");
    public static final SoundEvent VILLAGER_NO = register("entity.villager.no").value();

    private static Holder.Reference<SoundEvent> register(String id) {
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id,
                SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(id)));
    }

    public static void bootstrap() {}

    private SoundEvents() {}
}
