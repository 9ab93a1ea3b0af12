// Stand-in for Brigadier's literal builder (small working replacement, not the published library).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    /**
     * Unlike Brigadier's, the built node gets no redirect, modifier or fork setting.
     */
    @Override
    protected LiteralCommandNode<S> buildNode() { return new LiteralCommandNode<>(literal, command, requirement); }

    @Override
    public LiteralCommandNode<S> build() { return (LiteralCommandNode<S>) super.build(); }
}
