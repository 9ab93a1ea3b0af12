/*
 * Hooks the mod into Fabric's server events when it initializes: bot commands, block-break rules,
 * two damage hooks, a death hook, respawn, villager clicks, the per-tick update, and server start
 * and join. Most handlers first ask the GameManager singleton whether a match is running, so bed
 * breaking, friendly-fire blocking and bot death handling apply only during a match. Each server
 * tick runs the game, the lobby, every bot and the match log, with timings fed to TickProfile. At
 * server start the registry view is captured and the shop catalogue is rebuilt right after it.
 */
package com.callanix;

import com.callanix.bot.Bot;
import com.callanix.bot.BotManager;
import com.callanix.combat.HitLedger;
import com.callanix.command.BotCommands;
import com.callanix.compat.Compat;
import com.callanix.diag.MatchLog;
import com.callanix.diag.TickProfile;
import com.callanix.game.GameManager;
import com.callanix.lobby.Lobby;
import com.callanix.lobby.MapMenu;
import com.callanix.shop.ShopCatalogue;
import com.callanix.shop.ShopMenu;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallaNix implements ModInitializer {

    public static final String MOD_ID = "callanix";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registry, env) -> BotCommands.register(dispatcher));

        // Returning false cancels the break. Outside a match every break is allowed. During a
        // match a bed is never broken the vanilla way: false is returned even when the break
        // counts, and the bed is removed here instead.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, entity) -> {
            GameManager gm = GameManager.get();
            if (!gm.isRunning()) return true;
            if (state.getBlock() instanceof BedBlock) {
                String breaker = player.getName().getString();
                // When the game does not count the break, nothing is removed and the bed stays.
                boolean counted = gm.game().onBlockBroken(pos, breaker);
                if (counted) {
                    // The broken bed is removed from the world, both halves.
                    gm.game().bedDefence().noteBroken(pos);
                    // A bed is two blocks, so the other half is looked for in the FACING direction
                    // first and, if no bed is there, on the opposite side, because either half may
                    // have been hit.
                    BlockPos other = pos.relative(state.getValue(BedBlock.FACING));
                    if (!(world.getBlockState(other).getBlock() instanceof BedBlock)) {
                        other = pos.relative(state.getValue(BedBlock.FACING).getOpposite());
                    }
                    // Flag 3 notifies neighbours and sends the change to clients.
                    world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    // Checked again so that a lone half never clears a non-bed block next to it.
                    if (world.getBlockState(other).getBlock() instanceof BedBlock) {
                        world.setBlock(other, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
                return false;
            }
            // Any other block breaks only where the game reports the position as breakable.
            if (gm.game().isBreakable(pos)) return true;
            // Map blocks stay put.
            if (player instanceof ServerPlayer sp) {
                Compat.overlay(sp, Component.literal("That is part of the map.")
                        .withStyle(ChatFormatting.RED));
            }
            return false;
        });

        // This runs only for breaks that went through, which during a match are only the positions
        // isBreakable allowed, since bed breaks were cancelled above; the count result is ignored
        // here.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, entity) -> {
            GameManager gm = GameManager.get();
            if (gm.isRunning()) {
                gm.game().onBlockBroken(pos, player.getName().getString());
                gm.game().bedDefence().noteBroken(pos);
            }
        });

        // Fabric cancels the damage if any registered handler returns false. This one blocks only
        // hits between two players on the same team during a match; a shot arrow also counts,
        // because getEntity gives the shooter.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer victim) {
                net.minecraft.world.entity.Entity sourceEntity = source.getEntity();
                if (sourceEntity instanceof ServerPlayer attacker) {
                    if (attacker == victim) return true; // self-damage always allowed
                    GameManager gm = GameManager.get();
                    if (gm.isRunning()
                            && gm.sameTeam(attacker.getName().getString(), victim.getName().getString())) {
                        return false; // friendly fire off
                    }
                }
            }
            return true;
        });

        // Record-only damage observer. Returning true changes nothing; the
        // mod's own damage rules stay with the rule above.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Every hit on a player is recorded, whether or not a match is running.
            if (entity instanceof ServerPlayer) {
                HitLedger.recordDamage(entity, source);
            }
            // Logged only while a match is being recorded.
            if (MatchLog.isRecording()
                    && entity instanceof ServerPlayer) {
                // With no causing entity, as in a fall, the damage type's message id is logged as
                // the attacker.
                String attacker = source.getEntity() == null
                        ? source.getMsgId()
                        : source.getEntity().getName().getString();
                MatchLog.get().onDamage(entity, attacker, amount,
                        Compat.isArrow(source.getDirectEntity()));
            }
            return true;
        });

        // Only a bot's death is cancelled, and only during a match; onFatalDamage then decides
        // what happens to it. A human in the game has the inventory emptied first, so nothing is
        // dropped.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer serverPlayer) {
                GameManager gm = GameManager.get();
                if (!gm.isRunning()) return true;
                Bot bot = BotManager.get().byEntity(serverPlayer);
                if (bot == null) {
                    if (gm.game().isHuman(serverPlayer.getName().getString())) {
                        serverPlayer.getInventory().clearContent();
                    }
                    return true;
                }
                gm.game().onFatalDamage(bot, source);
                return false; // cancel death: the game handles the bot's fatal damage
            }
            return true;
        });

        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            GameManager gm = GameManager.get();
            if (gm.isRunning()) gm.handlePlayerRespawn(newPlayer);
        });

        // Lobby villagers carrying the NPC tag open the map menu at any time; other villagers open
        // the shop only during a match.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (world.isClientSide()) return InteractionResult.PASS;
            if (!Compat.isVillager(entity)) {
                return InteractionResult.PASS;
            }
            if (Compat.hasTag(entity, Lobby.NPC_TAG)) {
                if (player instanceof ServerPlayer sp) MapMenu.open(sp);
                return InteractionResult.SUCCESS;
            }
            if (!GameManager.get().isRunning()) {
                return InteractionResult.PASS;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                ShopMenu.open(serverPlayer);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });

        // Game and lobby time are measured together as game time, while bot time is measured per
        // bot inside tickAll; endTick closes the frame after the match log has ticked.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            long t0 = System.nanoTime();
            GameManager.get().tick(server);
            Lobby.tick(server);
            TickProfile.addGame(System.nanoTime() - t0);
            BotManager.get().tickAll(server);
            if (MatchLog.isRecording()) MatchLog.get().tick();
            TickProfile.endTick();
        });

        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // Capture the registry view once the server exists.
            Compat.setRegistries(server.registryAccess());
            ShopCatalogue.rebuild();
        });

        ServerLifecycleEvents.SERVER_STARTED.register(Lobby::onServerStarted);

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                Lobby.onJoin(handler.player));

        LOGGER.info("AI Bed Wars ready");
    }
}
