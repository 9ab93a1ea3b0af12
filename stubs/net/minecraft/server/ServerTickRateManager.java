// Stand-in for Minecraft's server tick-rate manager (host API; not the real game).
package net.minecraft.server;

/** Holds the target ticks per second; the server loop sleeps by it. */
public class ServerTickRateManager {
    private volatile float tickRate = 20.0F;

    public void setTickRate(float rate) {
        tickRate = Math.max(1.0F, rate);
    }

    public long nanosecondsPerTick() {
        return (long) (1_000_000_000L / tickRate);
    }
}
