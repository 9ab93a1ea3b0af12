// Stand-in for Brigadier's fluent node builder (small working replacement, not the published library).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Collects a node's children, command and requirement, then builds the node. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    protected Command<S> command;
    protected Predicate<S> requirement = s -> true;

    protected abstract T getThis();

    /** Builds this node without children. */
    protected abstract CommandNode<S> buildNode();

    public T then(ArgumentBuilder<S, ?> child) {
        // Brigadier builds the child right here, but this stub builds it later in build(), so
        // later changes to the child builder still count.
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public CommandNode<S> build() {
        CommandNode<S> node = buildNode();
        for (ArgumentBuilder<S, ?> child : children) node.addChild(child.build());
        return node;
    }
}
