// Stand-in for Minecraft's chat formatting codes (host API; not the real game).
package net.minecraft;

import java.util.Locale;

/** Colour and style codes; toString gives the section-sign form ("§c"). */
public enum ChatFormatting {
    BLACK('0', true), DARK_BLUE('1', true), DARK_GREEN('2', true), DARK_AQUA('3', true), DARK_RED('4', true),
    DARK_PURPLE('5', true), GOLD('6', true), GRAY('7', true), DARK_GRAY('8', true), BLUE('9', true),
    GREEN('a', true), AQUA('b', true), RED('c', true), LIGHT_PURPLE('d', true), YELLOW('e', true), WHITE('f', true),
    OBFUSCATED('k', false), BOLD('l', false), STRIKETHROUGH('m', false), UNDERLINE('n', false), ITALIC('o', false),
    RESET('r', false);

    private final char code;
    private final boolean colour;

    ChatFormatting(char code, boolean colour) {
        this.code = code;
        this.colour = colour;
    }

    public char getChar() { return code; }
    public boolean isColor() { return colour; }
    public boolean isFormat() { return !colour && this != RESET; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }

    public static ChatFormatting getByName(String name) {
        for (ChatFormatting f : values()) if (f.getName().equals(name)) return f;
        return null;
    }

    /** Removes every "§x" code. */
    public static String stripFormatting(String s) { return s == null ? null : s.replaceAll("§.", ""); }

    @Override public String toString() { return "§" + code; }
}
