// Stand-in for Minecraft's per-level world clock store (host API; not the real game).
package net.minecraft.server.level;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

/** Per-level world clocks; the stand-in neither advances nor stores them (nothing reads a total back). */
public class ServerClockManager {
    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
    }
}
