package com.callanix.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the channel of a Connection be replaced. */
@Mixin(Connection.class)
public interface ConnectionAccessor {
    /**
     * Generated setter; the string must match the private field's name in Connection.
     */
    @Accessor("channel")
    void callanix$setChannel(Channel channel);
}
