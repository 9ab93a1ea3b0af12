// Stand-in for Minecraft's chat style (host API; not the real game).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Immutable text style: colour plus flags (null flag = inherit). */
public record Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
        Boolean obfuscated) {
    /**
     * Colour is held as a ChatFormatting, not the game's TextColor, so no hex colour can be set,
     * and there are no click, hover, font or insertion fields.
     */
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    public Style withColor(ChatFormatting c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated); }
    public Style withBold(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated); }
    public Style withItalic(Boolean i) { return new Style(color, bold, i, underlined, strikethrough, obfuscated); }
    public Style withUnderlined(Boolean u) { return new Style(color, bold, italic, u, strikethrough, obfuscated); }
    public Style withStrikethrough(Boolean s) { return new Style(color, bold, italic, underlined, s, obfuscated); }
    public Style withObfuscated(Boolean o) { return new Style(color, bold, italic, underlined, strikethrough, o); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    public Style applyFormats(ChatFormatting... fs) {
        Style s = this;
        for (ChatFormatting f : fs) s = s.applyFormat(f);
        return s;
    }
}
