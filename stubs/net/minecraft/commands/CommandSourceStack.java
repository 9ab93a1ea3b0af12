// Stand-in for Minecraft's command source (host API; not the real game).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command, where, and with which permission level. Replies go to {@code output}
 * (the console prints them, a player gets them as system messages, a test may collect them).
 */
public class CommandSourceStack {
    private final Consumer<Component> output;
    private final Vec3 position;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(Consumer<Component> output, Vec3 position, ServerLevel level, MinecraftServer server,
            Entity entity, int permissionLevel) {
        this.output = output;
        this.position = position;
        this.level = level;
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    /** May be null: the console has no entity. */
    public Entity getEntity() { return entity; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** The broadcast flag (tell other operators) has no audience in the stand-in. */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { output.accept(message.get()); }

    /**
     * The game colours a failure red before sending it; here the message reaches output unstyled.
     */
    public void sendFailure(Component message) { output.accept(message); }
}
