// Stand-in for Brigadier's dispatcher (small working replacement, not the published library).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the command tree and runs input against it, word by word: a matching literal child wins
 * (as in Brigadier), otherwise the argument children are tried in registration order.
 */
public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Brigadier returns the node it just built, but this stub returns the root's child of that
        // name, which after a merge is the earlier node.
        return root.getLiteral(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        reader.skipWhitespace();
        while (reader.canRead()) {
            int start = reader.getCursor();
            String word = reader.readWord();
            CommandNode<S> next = node.getLiteral(word);
            // Brigadier skips a child the source cannot use and so reports an unknown or
            // incomplete command, but this stub throws a permission error instead.
            if (next != null && !next.canUse(source)) {
                throw reader.error("You do not have permission to use '" + word + "'");
            }
            if (next == null) {
                CommandSyntaxException firstError = null;
                for (ArgumentCommandNode<S, ?> arg : node.getArguments()) {
                    if (!arg.canUse(source)) continue;
                    reader.setCursor(start);
                    try {
                        Object value = arg.getType().parse(reader);
                        if (reader.canRead() && !Character.isWhitespace(reader.peek())) {
                            throw reader.error("Expected whitespace to end one argument, but found trailing data");
                        }
                        arguments.put(arg.getName(), value);
                        next = arg;
                        break;
                    } catch (CommandSyntaxException e) {
                        if (firstError == null) firstError = e;
                    }
                }
                if (next == null) {
                    if (firstError != null) throw firstError;
                    reader.setCursor(start);
                    throw reader.error((node == root ? "Unknown command '" : "Incorrect argument '") + word + "'");
                }
            }
            node = next;
            reader.skipWhitespace();
        }
        // The root never has a command, so empty input lands here too.
        if (node.getCommand() == null) throw reader.error("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
