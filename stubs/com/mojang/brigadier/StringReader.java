// Stand-in for Brigadier's input cursor (small working replacement, not the published library).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Function;
import java.util.regex.Pattern;

/** A cursor over the command line that argument types read their words from. */
public class StringReader {
    /** The plain decimal form readDouble accepts. */
    private static final Pattern DECIMAL = Pattern.compile("[-+]?[0-9]*\\.?[0-9]*");

    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) cursor++;
    }

    /** Reads up to the next whitespace (a literal, a number or a coordinate word). */
    public String readWord() {
        int start = cursor;
        while (canRead() && !Character.isWhitespace(peek())) cursor++;
        return string.substring(start, cursor);
    }

    /** Reads the characters Brigadier allows in an unquoted word: letters, digits and {@code _-.+}. */
    public String readUnquotedString() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        // Brigadier returns an empty string when no allowed character follows, but this stub
        // throws instead.
        if (cursor == start) throw error("Expected a word");
        return string.substring(start, cursor);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber("integer", Integer::parseInt);
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber("double", word -> {
            // Java also accepts "NaN", "Infinity" and a trailing 'd'; a command number never means those.
            if (word.isEmpty() || !DECIMAL.matcher(word).matches()) throw new NumberFormatException();
            return Double.parseDouble(word);
        });
    }

    /** Reads a word and parses it; a word the parser rejects puts the cursor back and fails. */
    private <N> N readNumber(String kind, Function<String, N> parser) throws CommandSyntaxException {
        int start = cursor;
        // Brigadier reads only digits, '.' and '-' here and stops at the first other character,
        // but this stub takes the whole word, so '+5' parses and '5x' fails as an invalid number.
        String word = readWord();
        try {
            return parser.apply(word);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error(word.isEmpty() ? "Expected " + kind : "Invalid " + kind + " '" + word + "'");
        }
    }

    /** An exception whose message shows where in the input the problem sits. */
    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + cursor + ": " + context());
    }

    /** The last ten characters read, then the marker Brigadier prints. */
    public String context() {
        int at = Math.min(cursor, string.length());
        return (at > 10 ? "..." : "") + string.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }
}
