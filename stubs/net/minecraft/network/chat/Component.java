// Stand-in for Minecraft's chat component (host API; not the real game).
package net.minecraft.network.chat;

import java.util.List;

/** Styled text; getString gives the plain text without formatting. */
public interface Component {
    String getString();
    Style getStyle();
    List<Component> getSiblings();

    default MutableComponent copy() {
        MutableComponent c = MutableComponent.create(contents()).setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    /** This component's own text, without siblings. */
    String contents();

    static MutableComponent literal(String text) { return MutableComponent.create(text); }
    static MutableComponent empty() { return MutableComponent.create(""); }
    /** The stand-in has no language files, so a translation key is shown as is. */
    static MutableComponent translatable(String key) { return MutableComponent.create(key); }
    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }
}
