// Stand-in for Brigadier's tree node (small working replacement, not the published library).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A node of the command tree: its command, its permission check and its literal and argument children. */
public abstract class CommandNode<S> {
    private final String name;
    private Command<S> command;
    private final Predicate<S> requirement;
    private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
    private final List<ArgumentCommandNode<S, ?>> arguments = new ArrayList<>();

    protected CommandNode(String name, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }
    public LiteralCommandNode<S> getLiteral(String literal) { return literals.get(literal); }
    public List<ArgumentCommandNode<S, ?>> getArguments() { return arguments; }

    /** Adds a child; a child of the same name merges into the existing one, as in Brigadier. */
    public void addChild(CommandNode<S> child) {
        CommandNode<S> existing = child instanceof LiteralCommandNode<S> lit ? literals.get(lit.getName())
                : arguments.stream().filter(a -> a.getName().equals(child.getName())).findFirst().orElse(null);
        if (existing == null) {
            if (child instanceof LiteralCommandNode<S> lit) literals.put(lit.getName(), lit);
            else arguments.add((ArgumentCommandNode<S, ?>) child);
            return;
        }
        if (child.command != null) existing.command = child.command;
        for (CommandNode<S> grandchild : child.literals.values()) existing.addChild(grandchild);
        for (CommandNode<S> grandchild : child.arguments) existing.addChild(grandchild);
    }
}
