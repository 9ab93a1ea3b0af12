// Stand-in for Minecraft's mutable chat component (host API; not the real game).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/** Text with a style and appended siblings. */
public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    protected MutableComponent(String text) { this.text = text; }

    public static MutableComponent create(String text) { return new MutableComponent(text); }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    public MutableComponent setStyle(Style s) {
        style = s;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }
    public MutableComponent withStyle(ChatFormatting... fs) { return setStyle(style.applyFormats(fs)); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.text.equals(text) && c.style.equals(style) && c.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, style, siblings); }
    /**
     * Gives the plain text here, unlike the game's toString, which also shows the style and
     * siblings.
     */
    @Override public String toString() { return getString(); }
}
