// Stand-in for Minecraft's chat formatting codes (host API; not the real game).
package net.minecraft;

/** Colour and style codes; toString gives the section-sign form ("§c"). */
public enum ChatFormatting {
    /**
     * Unlike the game's enum, the colour codes 0 to 5 (BLACK to DARK_PURPLE) are absent here.
     */
    GOLD('6'),
    GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    OBFUSCATED('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override public String toString() { return "§" + code; }
}
