// Stand-in for Minecraft's client-prediction flag (host API; not the real game).
package net.minecraft.util;

/** Whether an action is predicted on the client; the stand-in only runs the server side. */
public enum Prediction {
    SERVER_ONLY
}
