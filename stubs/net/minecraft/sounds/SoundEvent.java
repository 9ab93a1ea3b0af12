// Stand-in for Minecraft's sound event (host API; not the real game).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A named sound; the stand-in never plays it. */
public class SoundEvent {
    private final Identifier location;

    public SoundEvent(Identifier location) { this.location = location; }

    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location); }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
