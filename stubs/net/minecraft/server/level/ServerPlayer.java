// Stand-in for Minecraft's server-side player (host API; not the real game).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

/**
 * A player on the server. {@link #doTick()} runs its physics and bookkeeping (the server calls it
 * for humans, the mod for its bots); {@link #tick()} alone does nothing so a player is never
 * ticked twice. Messages are recorded, not printed.
 */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {

    /** Where the player respawns; {@code forced} skips the bed/anchor check of the real game. */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }

    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final ClientInformation clientInformation;
    private RespawnConfig respawnConfig;
    private int containerCounter;
    /** System (chat) messages sent to this player, oldest first (tests read them). */
    public final List<Component> systemMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, profile);
        this.server = server;
        this.clientInformation = info;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public ClientInformation clientInformation() { return clientInformation; }

    // -- game mode --------------------------------------------------------------------------

    @Override
    public GameType gameMode() { return gameMode == null ? GameType.SURVIVAL : gameMode.getGameModeForPlayer(); }

    /** False if the player already was in that mode. Spectators stop moving and using items. */
    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        if (type == GameType.SPECTATOR) {
            stopUsingItem();
            setDeltaMovement(Vec3.ZERO);
        }
        return true;
    }

    // -- ticking ----------------------------------------------------------------------------

    /** Players are ticked through {@link #doTick()} only. */
    @Override
    public void tick() {
    }

    /** One tick: physics from the inputs, effects, item use, pickup, regeneration. */
    public void doTick() {
        if (isRemoved()) return;
        super.tick();
    }

    // -- death and respawn ------------------------------------------------------------------

    /** Drops the whole inventory where the player stands and respawns through the player list. */
    @Override
    protected void die(DamageSource source) {
        markDead();
        stopUsingItem();
        Inventory inv = getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.removeItemNoUpdate(i);
            if (stack.isEmpty()) continue;
            ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
            item.setPickUpDelay(40);
            level().addFreshEntity(item);
        }
        closeContainer();
        // Respawn happens at once here, unlike Minecraft, which waits for the client to ask; the
        // keepInventory rule and death messages are not applied either.
        server.getPlayerList().respawn(this, false);
    }

    /**
     * sendMessage is ignored here; Minecraft uses it to tell the player the respawn point was set.
     */
    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) { respawnConfig = config; }

    /** The respawn point, or null for the world spawn. */
    public RespawnConfig getRespawnConfig() { return respawnConfig; }

    // -- teleport ---------------------------------------------------------------------------

    /** Teleports (components in {@code relatives} are offsets); motion and fall distance reset. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
            float yRot, float xRot, boolean setCamera) {
        // setCamera is ignored here; in Minecraft it puts the camera back on the player.
        if (level != super.level()) setLevel(level);
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float ny2 = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float nx2 = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        snapTo(nx, ny, nz, ny2, nx2);
        yBodyRot = ny2;
        Vec3 m = getDeltaMovement();
        setDeltaMovement(relatives.contains(Relative.DELTA_X) ? m.x : 0,
                relatives.contains(Relative.DELTA_Y) ? m.y : 0, relatives.contains(Relative.DELTA_Z) ? m.z : 0);
        fallDistance = 0;
        return true;
    }

    // -- menus and messages -----------------------------------------------------------------

    /** Opens the provider's menu as containerMenu (closing any other first); its id, or empty. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open container menu, returning to the inventory menu. */
    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public void sendSystemMessage(Component message) { systemMessages.add(message); }

    /** A command source at the player's position with the profile's permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this::sendSystemMessage, position(), level(), server, this,
                server.getProfilePermissions(getGameProfile()));
    }

    /** A right click on an entity: UseEntityCallback decides; PASS if nobody handles it. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (isSpectator()) return InteractionResult.PASS;
        // Only the Fabric callback decides here; Minecraft's interactOn also lets the entity and
        // the held item handle the click.
        return UseEntityCallback.EVENT.invoker().interact(this, level(), hand, entity, null);
    }
}
