// Stand-in server: a player; not the real Paper server.
package standin.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.math.Position;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.WorldBorder;
import org.bukkit.block.data.BlockData;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.scoreboard.Scoreboard;
import standin.StandInServer;
import standin.inventory.StandInCraftingInventory;
import standin.inventory.StandInInventory;
import standin.inventory.StandInPlayerInventory;
import standin.inventory.StandInView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player the server keeps in memory across quits. Records what it is sent (messages, titles,
 * action bars, sounds, boss bars, resource packs) and hands text lines to the server's output hook.
 */
public final class StandInPlayer extends StandInLiving implements Player {
    private final String name;
    private final StandInPlayerInventory inventory;
    private final Inventory enderChest;
    private final StandInCraftingInventory crafting;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<NamespacedKey> recipes = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Title> titles = new CopyOnWriteArrayList<>();
    private final List<String> actionBars = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private final List<Sound> played = new CopyOnWriteArrayList<>();
    private final Set<BossBar> bossBars = ConcurrentHashMap.newKeySet();
    private final List<ResourcePackRequest> resourcePackRequests = new CopyOnWriteArrayList<>();
    private final Map<Position, BlockData> sentBlocks = new ConcurrentHashMap<>();
    private final Map<UUID, Map<EquipmentSlot, ItemStack>> sentEquipment = new ConcurrentHashMap<>();
    private volatile InetSocketAddress address;
    private volatile ItemStack cursor;
    private volatile InventoryView openView;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile MainHand mainHand = MainHand.RIGHT;
    private volatile int foodLevel = 20;
    private volatile int totalExperience;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile boolean op;
    private volatile Scoreboard scoreboard;
    private volatile WorldBorder worldBorder;
    private volatile boolean online;
    private volatile boolean joinedBefore;
    private volatile boolean playedBefore;

    public StandInPlayer(final StandInServer server, final String name, final UUID id, final Location at) {
        super(server, id, EntityType.PLAYER, at, null);
        this.name = name;
        this.inventory = new StandInPlayerInventory(this);
        this.enderChest = new StandInInventory(InventoryType.ENDER_CHEST, 27, this);
        this.crafting = new StandInCraftingInventory(InventoryType.CRAFTING, 5, this);
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
        final int hash = name.hashCode();
        try {
            // The address is a loopback address built from the name's hash, so it is the same for
            // every player with that name, unlike Paper, where it is the client's remote address.
            address = new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, (byte) (hash >> 16),
                    (byte) (hash >> 8), (byte) (hash | 1)}), 49152 + (hash & 0x3FFF));
        } catch (final UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- server side ----

    /** Comes online: into its world at its last (or first) location. */
    public void connect() {
        playedBefore = joinedBefore;
        joinedBefore = true;
        online = true;
        removed = false;
        world.addEntity(this);
    }

    /** Goes offline: out of the world, views closed, boss bars gone. */
    public void disconnect() {
        online = false;
        openView = null;
        bossBars.clear();
        world.removeEntity(this);
    }

    /** Respawns a dead player at the world spawn (or where PlayerRespawnEvent says), with full health. */
    public void respawn() {
        if (!dead) return;
        final PlayerRespawnEvent event = new PlayerRespawnEvent(this, server.defaultWorld().getSpawnLocation(), false);
        server.pluginManager().callEvent(event);
        dead = false;
        killer = null;
        setHealth(maxHealth());
        setFireTicks(0);
        setFallDistance(0);
        moveTo(event.getRespawnLocation());
    }

    /** Grants or denies a permission node explicitly (otherwise plugin.yml defaults answer). */
    public void setPermission(final String node, final boolean value) {
        permissions.put(node, value);
    }

    public void unsetPermission(final String node) {
        permissions.remove(node);
    }

    public void setAddress(final InetSocketAddress address) {
        this.address = address;
    }

    /** Plain text of the chat messages received. */
    public List<String> messages() {
        return messages;
    }

    public List<Title> titles() {
        return titles;
    }

    /** Plain text of the action bars received. */
    public List<String> actionBars() {
        return actionBars;
    }

    /** Keys of Adventure sounds ("minecraft:block.note_block.bell"), names of org.bukkit.Sound constants. */
    public List<String> sounds() {
        return sounds;
    }

    /** The Adventure sounds played to this player, with their volume and pitch. */
    public List<Sound> played() {
        return played;
    }

    /** The boss bars shown now. */
    public Set<BossBar> bossBars() {
        return bossBars;
    }

    public List<ResourcePackRequest> resourcePackRequests() {
        return resourcePackRequests;
    }

    /** Block changes sent to this player only, by position. */
    public Map<Position, BlockData> sentBlocks() {
        return sentBlocks;
    }

    /** The equipment last shown to this player only, by entity id. */
    public Map<UUID, Map<EquipmentSlot, ItemStack>> sentEquipment() {
        return sentEquipment;
    }

    public void clearReceived() {
        messages.clear();
        titles.clear();
        actionBars.clear();
        sounds.clear();
        played.clear();
        resourcePackRequests.clear();
    }

    /** Records a sound the player hears. */
    public void heard(final String sound) {
        sounds.add(sound);
    }

    private static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ---- Adventure audience ----

    @Override
    public void sendMessage(final Component message) {
        // Chat is kept as plain text and echoed to the server's output hook instead of going to a
        // client, so formatting is lost in both records.
        final String line = plain(message);
        messages.add(line);
        server.output(name, line);
    }

    @Override
    public void sendActionBar(final Component message) {
        final String line = plain(message);
        actionBars.add(line);
        server.output(name, "[action bar] " + line);
    }

    @Override
    public void showTitle(final Title title) {
        titles.add(title);
        final String subtitle = plain(title.subtitle());
        server.output(name, "[title] " + plain(title.title()) + (subtitle.isEmpty() ? "" : " / " + subtitle));
    }

    @Override
    public void showBossBar(final BossBar bar) {
        bossBars.add(bar);
    }

    @Override
    public void hideBossBar(final BossBar bar) {
        bossBars.remove(bar);
    }

    @Override
    public void playSound(final Sound sound) {
        played.add(sound);
        heard(sound.name().asString());
    }

    @Override
    public void playSound(final Sound sound, final Sound.Emitter emitter) {
        played.add(sound);
        heard(sound.name().asString());
    }

    @Override
    public void playSound(final Sound sound, final double x, final double y, final double z) {
        played.add(sound);
        heard(sound.name().asString());
    }

    @Override
    public void sendResourcePacks(final ResourcePackRequest request) {
        resourcePackRequests.add(request);
    }

    @Override
    public void removeResourcePacks(final UUID id, final UUID... others) {
        final Set<UUID> ids = new java.util.HashSet<>(List.of(others));
        ids.add(id);
        resourcePackRequests.replaceAll(request -> ResourcePackRequest.resourcePackRequest(request)
                .packs(request.packs().stream().filter(pack -> !ids.contains(pack.id())).toList()).build());
        resourcePackRequests.removeIf(request -> request.packs().isEmpty());
    }

    @Override
    public void clearResourcePacks() {
        resourcePackRequests.clear();
    }

    // ---- CommandSender ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Component name() {
        return Component.text(name);
    }

    @Override
    public boolean hasPermission(final String permission) {
        final Boolean explicit = permissions.get(permission);
        return explicit != null ? explicit : server.pluginManager().permissionDefault(permission, op);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(final boolean value) {
        op = value;
    }

    // ---- entity ----

    @Override
    public boolean teleport(final Location location, final PlayerTeleportEvent.TeleportCause cause) {
        if (!online || dead) return false;
        // No event fires and the move is refused while the player is offline or dead.
        final PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), location.clone(), cause);
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        moveTo(event.getTo());
        return true;
    }

    /** Players leave only by quitting. */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("A player is removed by StandInServer.quit");
    }

    @Override
    public boolean isValid() {
        return online && !dead;
    }

    @Override
    protected boolean invulnerableTo(final DamageSource source) {
        // Creative and spectator modes block every damage source here, unlike Paper, where damage
        // that bypasses invulnerability, such as the void or a kill command, still lands.
        return isInvulnerable() || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR;
    }

    @Override
    protected List<ItemStack> deathDrops() {
        final List<ItemStack> drops = new ArrayList<>();
        for (final ItemStack item : inventory.getContents()) {
            if (item != null && !item.isEmpty()) drops.add(item.clone());
        }
        return drops;
    }

    @Override
    protected EntityDeathEvent deathEvent(final DamageSource source, final List<ItemStack> drops) {
        // Dropped experience is always 0 and the death message is always the generic one, unlike
        // Paper, where both follow the player's experience and the damage source.
        return new PlayerDeathEvent(this, source, drops, 0, Component.translatable("death.attack.generic", Component.text(name)));
    }

    /** The player stays, dead, until {@link #respawn()}; the inventory empties unless kept. */
    @Override
    protected void afterDeath(final EntityDeathEvent event) {
        if (!((PlayerDeathEvent) event).getKeepInventory()) inventory.clear();
        openView = null;
    }

    @Override
    public double getEyeHeight() {
        // This is a fixed standing eye height, unlike Paper, where sneaking, swimming or sleeping
        // lowers the eyes.
        return 1.62;
    }

    // ---- human ----

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    /** A player's equipment is its inventory. */
    @Override
    public StandInPlayerInventory getEquipment() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public ItemStack getItemOnCursor() {
        final ItemStack item = cursor;
        return item == null ? ItemStack.empty() : item;
    }

    @Override
    public void setItemOnCursor(final ItemStack item) {
        cursor = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public InventoryView getOpenInventory() {
        final InventoryView view = openView;
        return view != null ? view : new StandInView(crafting, inventory, this, Component.text("Crafting"));
    }

    /** Fires InventoryOpenEvent; unless cancelled, the inventory becomes the open view's top. */
    @Override
    public InventoryView openInventory(final Inventory top) {
        // Any view that is already open is replaced without an InventoryCloseEvent, unlike Paper,
        // which first closes it and fires that event.
        final Component title = server.titleOf(top);
        final InventoryView view = new StandInView(top, inventory, this, title != null ? title : Component.empty());
        final InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        return view;
    }

    public void closeInventory() {
        // Closing fires no InventoryCloseEvent, unlike Paper.
        openView = null;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(final GameMode mode) {
        // No PlayerGameModeChangeEvent fires and the change always takes effect, unlike Paper,
        // where a listener can cancel it.
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || (flying && allowFlight);
    }

    @Override
    public MainHand getMainHand() {
        return mainHand;
    }

    public void setMainHand(final MainHand hand) {
        mainHand = hand;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(final int level) {
        foodLevel = level;
    }

    @Override
    public boolean discoverRecipe(final NamespacedKey recipe) {
        // Any key is accepted, even one that names no recipe, and no PlayerRecipeDiscoverEvent
        // fires, unlike Paper, which returns false for an unknown key.
        return recipes.add(recipe);
    }

    public boolean hasDiscoveredRecipe(final NamespacedKey recipe) {
        return recipes.contains(recipe);
    }

    // ---- offline player ----

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Whether the player had joined before its current (or last) session. */
    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    // ---- player ----

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public InetSocketAddress getVirtualHost() {
        // The host and port are fixed, unlike Paper, where this is the host the client asked for
        // when it connected.
        return InetSocketAddress.createUnresolved("localhost", 25565);
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new Profile(getUniqueId(), name);
    }

    /** A profile value: id and name. */
    private record Profile(UUID id, String name) implements PlayerProfile {
        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(final boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(final boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override
    public void giveExp(final int amount) {
        // Only the total changes, and it is floored at 0; level and bar progress are not kept,
        // unlike Paper, where giving experience raises them too.
        totalExperience = Math.max(0, totalExperience + amount);
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(final Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public void setWorldBorder(final WorldBorder border) {
        worldBorder = border;
    }

    @Override
    public void sendEquipmentChange(final LivingEntity entity, final Map<EquipmentSlot, ItemStack> items) {
        sentEquipment.put(entity.getUniqueId(), new java.util.HashMap<>(items));
    }

    @Override
    public void sendMultiBlockChange(final Map<? extends Position, BlockData> blocks) {
        sentBlocks.putAll(blocks);
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
