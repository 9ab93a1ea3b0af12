package com.callanix.bot;

import com.callanix.CallaNix;
import com.callanix.combat.CombatSettings;
import com.callanix.compat.Compat;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Builds fake players that the server treats as joined players.
 */
public final class FakePlayerFactory {

    public static ServerPlayer spawn(MinecraftServer server, ServerLevel level, String name, double x, double y, double z) {
        UUID uuid = botUuid(name);
        GameProfile profile = new GameProfile(uuid, name);
        ServerPlayer player = new ServerPlayer(server, level, profile, ClientInformation.createDefault());

        Connection connection = new FakeConnection();
        CommonListenerCookie cookie = new CommonListenerCookie(
                profile, 0, player.clientInformation(), false);
        // Constructing the listener is enough - it wires itself into the player.
        new ServerGamePacketListenerImpl(server, connection, player, cookie);

        player.setPos(x, y, z);
        // Forget any saved player file so the bot starts fresh.
        forgetSavedData(server, uuid);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        Compat.teleport(player, level, x, y, z, 0.0F, 0.0F);
        // The position is set again after the teleport, with motion and fall distance cleared
        // below. Health, food and inventory are reset after placing so the bot always starts full
        // and empty.
        player.setPos(x, y, z);
        player.setGameMode(GameType.SURVIVAL);
        // The bot must be damageable.
        Compat.setInvulnerable(player, false);
        player.setHealth(20.0F);
        player.getFoodData().setFoodLevel(20);
        player.getInventory().clearContent();
        // Clear any motion left over from placement and teleport.
        player.setDeltaMovement(0.0, 0.0, 0.0);
        player.fallDistance = 0.0;
        // Applied last, after the player has been placed.
        CombatSettings.apply(player);
        return player;
    }

    /**
     * Deletes any saved player file for this uuid, so the bot starts fresh.
     */
    private static void forgetSavedData(MinecraftServer server, UUID uuid) {
        Path dir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        for (String suffix : new String[]{".dat", ".dat_old"}) {
            try {
                Files.deleteIfExists(dir.resolve(uuid + suffix));
            } catch (IOException e) {
                CallaNix.LOGGER.warn("Could not delete saved data of bot {}", uuid, e);
            }
        }
    }

    private FakePlayerFactory() {}

    /**
     * The uuid is derived deterministically from the bot's name - the same
     * bot always gets the same uuid, every respawn, every match, even
     * across server restarts.
     */
    public static UUID botUuid(String name) {
        // This is a name-based (type 3) uuid. The prefix means it differs from the uuid of the
        // bare name.
        return UUID.nameUUIDFromBytes(("CallaNixBot:" + name).getBytes());
    }

    /** Whether the player's uuid is the one derived for a bot of that name. */
    public static boolean isBotProfile(ServerPlayer player) {
        // The uuid is recomputed from the current name. The result is true only when it equals the
        // player's uuid.
        return botUuid(player.getName().getString()).equals(player.getUUID());
    }
}
