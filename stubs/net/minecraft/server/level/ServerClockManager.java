// Stand-in for Minecraft's per-level world clock store (host API; not the real game).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

/** Total ticks per clock; the stand-in never advances them on its own. */
public class ServerClockManager {
    private final Map<Holder<WorldClock>, Long> totals = new HashMap<>();

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        totals.put(clock, ticks);
    }
}
