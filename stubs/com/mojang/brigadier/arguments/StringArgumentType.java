// Stand-in for Brigadier's string argument (small working replacement, not the published library).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A single unquoted word. */
public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    /**
     * Brigadier also offers string() and greedyString(), but this stub has only word().
     */
    public static StringArgumentType word() { return new StringArgumentType(); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return reader.readUnquotedString();
    }
}
