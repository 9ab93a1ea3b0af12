package com.callanix.mixin;

import com.callanix.game.TickSpeed;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(MinecraftServer.class)
public class MinecraftServerMixin {
    // Replaces the vanilla 50 ms tick interval with the live value from TickSpeed; require=0 keeps the
    // server starting if the constant can't be found.
    @ModifyConstant(method = "runServer", constant = @Constant(longValue = 50L), require = 0)
    private long callanix$tickInterval(long original) {
        // Called each time runServer reaches the constant, so changes to TickSpeed.millisPerTick
        // apply while the server runs.
        return TickSpeed.millisPerTick;
    }
}
