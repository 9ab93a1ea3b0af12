// Stand-in for Minecraft's command build context (host API; not the real game).
package net.minecraft.commands;

/** Only passed to command registration listeners, which ignore it; the host may pass null. */
public interface CommandBuildContext {
}
