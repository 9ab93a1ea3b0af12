// Stand-in for Minecraft's chat component (host API; not the real game).
package net.minecraft.network.chat;

/** Styled text; getString gives the plain text without formatting. */
public interface Component {
    String getString();

    static MutableComponent literal(String text) { return MutableComponent.create(text); }
}
