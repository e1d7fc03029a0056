package dev.heartbeat.ability;

import dev.heartbeat.relic.RelicType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Verdant Seed: growth ticks on crops around the bearer and a temporary leaf wall that crumbles
 * after a configured time (relics.yml wall-seconds). The wall is tracked exactly (blocks + chunk PDC) so it
 * can be removed cleanly when it expires, and leftovers from before a restart are cleared when
 * their chunk loads. While walls exist, a set of listeners block the escape routes (breaking,
 * burning, leaf decay, explosions, pistons, vine spread) and cross-chunk vine removal is
 * deferred to the owning region's scheduler when needed.
 */
final class VerdantSeed implements RelicAbility, Listener {

    static final String ID = "verdant_seed";

    /** Vertical range sampled around the bearer for crop growth (y-2..y+2). */
    private static final int CROP_HEIGHT = 2;

    private final AbilityService service;
    private final NamespacedKey chunkKey;

    /** A tracked wall (or vine) position; chunk key computed from block coordinates. */
    private record Pos(UUID world, int x, int y, int z) {
        static Pos of(Block block) {
            return new Pos(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        }

        long chunkKey() {
            return Chunk.getChunkKey(x >> 4, z >> 4);
        }
    }

    /** One planned cell: the block it hangs from and the face it presses against when it's a vine, null for leaves. */
    private record Placement(Block block, Block support, BlockFace onto) {
        boolean vine() {
            return support != null;
        }
    }

    /** Tracked wall blocks → the material placed there (single source of truth for removal). */
    private final Map<Pos, Material> wall = new ConcurrentHashMap<>();

    /** Wall block → the vine hanging off it, so dropping a wall takes its vines down too. */
    private final Map<Pos, Pos> vineOn = new ConcurrentHashMap<>();

    VerdantSeed(AbilityService service) {
        this.service = service;
        this.chunkKey = new NamespacedKey(service.plugin(), "verdant_wall");
    }

    @Override
    public String relicId() {
        return ID;
    }

    @Override
    public void carried(Player bearer, RelicType relic, AbilityNumbers numbers) {
        // Checks per second become checks per call, which runs every 10 ticks: a configured 40 gives
        // round(40 * 10 / 20) = 20 checks each call. A result that rounds to 0 turns growth off.
        int checksPerCall = (int) Math.round(
                numbers.number("crop-growth-checks-per-second") * 10.0 / 20.0);
        int radius = (int) numbers.number("crop-growth-radius-blocks");
        // A zero or negative radius would make nextInt's bounds empty or meaningless, so growth
        // stops here.
        if (checksPerCall <= 0 || radius <= 0) {
            return;
        }
        Block feet = bearer.getLocation().getBlock();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < checksPerCall; i++) {
            // Each check picks one random cell in a (2r+1) x 5 x (2r+1) box around the feet. A
            // cell can be picked more than once in a call.
            grow(feet.getRelative(random.nextInt(-radius, radius + 1), random.nextInt(-CROP_HEIGHT, CROP_HEIGHT + 1), random.nextInt(-radius, radius + 1)));
        }
    }

    private static boolean isCrop(Material type) {
        return Tag.CROPS.isTagged(type) || type == Material.NETHER_WART || type == Material.COCOA || type == Material.SWEET_BERRY_BUSH;
    }

    /** One growth stage, reported as a BlockGrowEvent so other plugins can veto it. */
    private void grow(Block block) {
        // Needs a crop type whose block data is Ageable and below its top stage. Fully grown crops
        // fire no event.
        if (!isCrop(block.getType()) || !(block.getBlockData() instanceof Ageable age) || age.getAge() >= age.getMaximumAge()) {
            return;
        }
        BlockState next = block.getState();
        // The raised age is set on a snapshot state, not on the block. That way a cancelled
        // BlockGrowEvent leaves the world as it was.
        Ageable grownAge = (Ageable) next.getBlockData();
        grownAge.setAge(age.getAge() + 1);
        next.setBlockData(grownAge);
        BlockGrowEvent grow = new BlockGrowEvent(block, next);
        service.plugin().getServer().getPluginManager().callEvent(grow);
        if (!grow.isCancelled()) {
            // Forced update, so the new stage is applied even if the block type changed in the
            // meantime.
            grow.getNewState().update(true);
            block.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, block.getLocation().add(0.5, 0.5, 0.5), 2, 0.25, 0.2, 0.25, 0);
        }
    }

    @Override
    public CompletableFuture<UseResult> use(Player bearer, RelicType relic, AbilityNumbers numbers) {
        // Falls back to OAK_LEAVES when the configured name doesn't match a solid block.
        Material material = Material.matchMaterial(numbers.text("wall-material", "OAK_LEAVES"));
        if (material == null || !material.isBlock() || !material.isSolid()) {
            service.plugin().getLogger().warning("relics.yml: verdant_seed.ability.wall-material isn't a solid block; using OAK_LEAVES.");
            material = Material.OAK_LEAVES;
        }
        // Width, height and distance are clamped to at least 1, so a zero or missing config value
        // still gives a one-block wall.
        int width = Math.max(1, (int) numbers.number("wall-width"));
        int height = Math.max(1, (int) numbers.number("wall-height"));
        int distance = Math.max(1, (int) numbers.number("wall-distance-blocks"));
        BlockFace facing = cardinal(bearer.getLocation().getYaw());
        BlockFace side = clockwise(facing);
        Block base = bearer.getLocation().getBlock().getRelative(facing, distance);

        List<Placement> leaves = new ArrayList<>();
        List<Placement> vines = new ArrayList<>();
        // The span is centred on the base, and for even widths the extra column goes to the
        // clockwise side. Width 4 gives w = -1..2, width 5 gives -2..2.
        for (int w = -((width - 1) / 2); w <= width / 2; w++) {
            for (int h = 0; h < height; h++) {
                Block cell = base.getRelative(side, w).getRelative(BlockFace.UP, h);
                leaves.add(new Placement(cell, null, null));
                if (h == height - 1 && numbers.flag("wall-vines")) {
                    // Draped down the front: a vine in front of the top row, hanging off that cell.
                    vines.add(new Placement(cell.getRelative(facing), cell, facing.getOppositeFace()));
                }
            }
        }

        int ticks = numbers.ticks("wall-seconds");
        CompletableFuture<UseResult> result = new CompletableFuture<>();
        // Leaves are placed first and vines only after every leaf chunk has reported back.
        // placeOne refuses a vine whose wall block isn't tracked yet.
        place(bearer, leaves, material, ticks).thenAccept(placed -> {
            // No leaf landed at all, so the use fails and no vines are tried.
            if (placed == 0) {
                result.complete(UseResult.fail("abilities.verdant_seed.no-room"));
                return;
            }
            // The use succeeds once the vines have been attempted after the leaves.
            place(bearer, vines, Material.VINE, ticks).whenComplete((ok, error) -> result.complete(UseResult.success()));
            Block middle = base.getRelative(BlockFace.UP, height / 2);
            service.plugin().schedulers().region(middle.getLocation(), task -> {
                middle.getWorld().playSound(middle.getLocation(), Sound.BLOCK_AZALEA_LEAVES_PLACE, 1.5F, 0.8F);
                middle.getWorld().spawnParticle(Particle.COMPOSTER, middle.getLocation().add(0.5, 0.5, 0.5), 30, width / 2.0, height / 2.0, 0.5, 0);
            });
            service.plugin().schedulers().entity(bearer, task ->
                    service.actionBar(bearer, "abilities.verdant_seed.used", service.relic(ID)), null);
        });
        return result;
    }

    /** Places all planned cells on their owning chunks' region threads; completes with how many landed. */
    private CompletableFuture<Integer> place(Player bearer, List<Placement> placements, Material material, int ticks) {
        // Group by chunk so each planned chunk is touched on its region thread once.
        Map<Long, List<Placement>> byChunk = new LinkedHashMap<>();
        for (Placement placement : placements) {
            // A LinkedHashMap keeps the first-seen chunk order. Keys are per-chunk only, since one
            // use's cells all lie in the bearer's world.
            byChunk.computeIfAbsent(Pos.of(placement.block()).chunkKey(), k -> new ArrayList<>()).add(placement);
        }
        AtomicInteger placed = new AtomicInteger();
        List<CompletableFuture<Void>> chunks = new ArrayList<>();
        for (List<Placement> group : byChunk.values()) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            chunks.add(done);
            // The first cell stands in for its whole group. Every cell in the group shares its
            // chunk, so its region thread owns them all.
            Block anchor = group.getFirst().block();
            service.plugin().schedulers().region(anchor.getWorld(), anchor.getX() >> 4, anchor.getZ() >> 4, task -> {
                try {
                    List<Block> mine = new ArrayList<>();
                    for (Placement entry : group) {
                        if (placeOne(bearer, entry, material)) {
                            mine.add(entry.block());
                        }
                    }
                    if (!mine.isEmpty()) {
                        placed.addAndGet(mine.size());
                        // The chunk PDC records only the cells that really landed here, so a
                        // restart can find them.
                        remember(anchor.getChunk(), mine, true);
                        // Each chunk schedules its own crumble on its own region after `ticks`.
                        // Different chunks therefore expire independently.
                        service.plugin().schedulers().regionDelayed(anchor.getWorld(), anchor.getX() >> 4, anchor.getZ() >> 4, decay -> crumble(mine), ticks);
                    }
                } finally {
                    // Completed in finally, so one chunk throwing can't leave allOf hanging. That
                    // chunk then just counts as placing nothing.
                    done.complete(null);
                }
            });
        }
        return CompletableFuture.allOf(chunks.toArray(CompletableFuture[]::new)).thenApply(ignored -> placed.get());
    }

    /** Runs on its chunk's region thread. Returns whether this planned cell ended up tracked. */
    private boolean placeOne(Player bearer, Placement placement, Material material) {
        Block block = placement.block();
        // Only air cells are used: nothing existing is ever overwritten. Border and rules checks
        // run against the block centre.
        if (!block.getType().isAir()
                || !block.getWorld().getWorldBorder().isInside(block.getLocation().add(0.5, 0, 0.5))
                || !service.rules().allowedAt(block.getLocation())) {
            return false;
        }
        // For leaves, the block below stands as the "placed against" block in the place event.
        Block support = placement.vine() ? placement.support() : block.getRelative(BlockFace.DOWN);
        // A vine is only placed while the wall block it hangs from is still tracked.
        if (placement.vine() && wall.get(Pos.of(support)) == null) {
            return false;
        }
        BlockData data = material.createBlockData();
        if (data instanceof Leaves leaves) {
            leaves.setPersistent(true); // never run the ordinary decay clock against it
        }
        // Only a vine has a face to attach to; a multi-facing wall block keeps its default faces.
        if (data instanceof MultipleFacing faces && placement.onto() != null) {
            faces.setFace(placement.onto(), true); // attach to the wall
        }
        BlockState previous = block.getState();
        // Set with physics off, so a new vine or leaf isn't dropped or updated before the event
        // decides.
        block.setBlockData(data, false);
        // Announce it as a player placement so protection plugins can veto it.
        BlockPlaceEvent place = new BlockPlaceEvent(block, previous, support, ItemStack.of(material), bearer, true, EquipmentSlot.HAND);
        service.plugin().getServer().getPluginManager().callEvent(place);
        if (place.isCancelled() || !place.canBuild()) {
            // On veto, the old state is restored, also without physics.
            previous.update(true, false);
            return false;
        }
        Pos pos = Pos.of(block);
        // Tracking starts only after the place event passes, so vetoed cells are never touched by
        // clear or crumble.
        wall.put(pos, material);
        if (placement.vine()) {
            vineOn.put(Pos.of(support), pos);
        }
        return true;
    }

    private void crumble(List<Block> blocks) {
        // Only blocks still tracked are removed - we only ever remove our own.
        for (Block block : blocks) {
            // Blocks broken, burned or exploded earlier are already untracked, so they are skipped
            // here.
            if (wall.containsKey(Pos.of(block))) {
                clear(block, true);
            }
        }
        if (!blocks.isEmpty()) {
            Block anchor = blocks.getFirst();
            anchor.getWorld().playSound(anchor.getLocation(), Sound.BLOCK_AZALEA_LEAVES_BREAK, 1.0F, 0.9F);
        }
    }

    /** Forgets one block (removing it too when {@code toAir}), its chunk record entry and any vines. */
    private void clear(Block block, boolean toAir) {
        Pos pos = Pos.of(block);
        // Removing from `wall` first makes this idempotent: a second clear for the same block
        // returns right away.
        Material placed = wall.remove(pos);
        if (placed == null) {
            return; // the safe direction: never delete something this relic didn't create
        }
        remember(block.getChunk(), List.of(block), false);
        // Set to air only if the block is still the material placed. Something that has since
        // replaced it stays.
        if (toAir && block.getType() == placed) {
            block.setType(Material.AIR, false);
        }
        Pos vine = vineOn.remove(pos);
        if (vine != null) {
            World world = block.getWorld();
            Block vineBlock = world.getBlockAt(vine.x(), vine.y(), vine.z());
            // A vine in the same chunk is cleared inline on this thread. A vine across a chunk
            // edge must be cleared on its own region.
            if (vine.chunkKey() == pos.chunkKey()) {
                clear(vineBlock, true);
            } else {
                service.plugin().schedulers().region(world, vine.x() >> 4, vine.z() >> 4, task -> clear(vineBlock, true));
            }
        }
    }

    private void remember(Chunk chunk, List<Block> blocks, boolean add) {
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        // The PDC list is rewritten whole. Removing before adding keeps each block key at most
        // once.
        long[] saved = data.getOrDefault(chunkKey, PersistentDataType.LONG_ARRAY, new long[0]);
        List<Long> keys = new ArrayList<>(saved.length + blocks.size());
        Arrays.stream(saved).forEach(keys::add);
        for (Block block : blocks) {
            long key = block.getBlockKey();
            // This removes by value (a Long object), not by index.
            keys.remove(key);
            if (add) {
                keys.add(key);
            }
        }
        if (keys.isEmpty()) {
            data.remove(chunkKey);
        } else {
            data.set(chunkKey, PersistentDataType.LONG_ARRAY, keys.stream().mapToLong(Long::longValue).toArray());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        clearLeftovers(event.getChunk());
    }

    /** Startup sweep: chunks already loaded when the plugin starts never fire ChunkLoadEvent for it. */
    @Override
    public void started() {
        for (World world : service.plugin().getServer().getWorlds()) {
            try {
                for (Chunk chunk : world.getLoadedChunks()) {
                    service.plugin().schedulers().region(world, chunk.getX(), chunk.getZ(), task -> clearLeftovers(chunk));
                }
            } catch (UnsupportedOperationException unsupported) {
                // The sweep is best-effort where loaded chunks can't be listed.
            }
        }
    }

    private void clearLeftovers(Chunk chunk) {
        // Chunks with no saved record skip the scheduler entirely.
        long[] saved = chunk.getPersistentDataContainer().get(chunkKey, PersistentDataType.LONG_ARRAY);
        if (saved == null) {
            return;
        }
        World world = chunk.getWorld();
        // Recorded blocks no longer in `wall` are removed if they're leaves, vines or the configured wall material.
        Material configured = service.plugin().registry().get(ID)
                .map(relic -> Material.matchMaterial(service.numbers(relic).text("wall-material", "OAK_LEAVES")))
                .orElse(null);
        service.plugin().schedulers().region(world, chunk.getX(), chunk.getZ(), task -> {
            for (long key : saved) {
                Block block = world.getBlockAt(Block.getBlockKeyX(key), Block.getBlockKeyY(key), Block.getBlockKeyZ(key));
                // Saved blocks still in `wall` belong to a live wall and are kept. All others are
                // dropped from the record whether or not they were removed.
                if (!wall.containsKey(Pos.of(block))) {
                    // Only leaves, vines or the configured material are removed. Anything a player
                    // put there since is left in place.
                    if (Tag.LEAVES.isTagged(block.getType())
                            || block.getType() == Material.VINE
                            || block.getType() == configured) {
                        block.setType(Material.AIR, false);
                    }
                    remember(chunk, List.of(block), false);
                }
            }
        });
    }

    // --- Guards: keep the wall from escaping. ---

    private boolean isWall(Block block) {
        return wall.containsKey(Pos.of(block));
    }

    // Wall blocks break in one hit.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(BlockDamageEvent event) {
        if (isWall(event.getBlock())) {
            // Instant break plus onBreak's no-drop rule means a wall gives no free leaves.
            event.setInstaBreak(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (isWall(event.getBlock())) {
            event.setDropItems(false);
            event.setExpToDrop(0);
            // The player's break removes the block, so only tracking is dropped here.
            clear(event.getBlock(), false);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (isWall(event.getBlock())) {
            // Runs at MONITOR, after other plugins have had their say on cancelling the burn.
            clear(event.getBlock(), false); // the fire wins; forget the block
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDecay(LeavesDecayEvent event) {
        if (isWall(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        exploded(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        exploded(event.blockList());
    }

    private void exploded(List<Block> blocks) {
        Iterator<Block> it = blocks.iterator();
        while (it.hasNext()) {
            Block block = it.next();
            if (isWall(block)) {
                // Taken out of the explosion so it drops nothing, then cleared directly.
                it.remove();
                clear(block, true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Any tracked block in the push list cancels the whole piston move, so walls are never
        // shifted.
        if (event.getBlocks().stream().anyMatch(this::isWall)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (event.getBlocks().stream().anyMatch(this::isWall)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) {
        if (isWall(event.getSource())) { // vines crawling from the wall
            event.setCancelled(true);
        }
    }

    /** The horizontal direction the player faces, from yaw only. */
    static BlockFace cardinal(float yaw) {
        // Normalises negative yaw, e.g. -90 becomes 270 (EAST). Yaw 0 is SOUTH.
        float y = ((yaw % 360) + 360) % 360;
        if (y >= 45 && y < 135) {
            return BlockFace.WEST;
        } else if (y >= 135 && y < 225) {
            return BlockFace.NORTH;
        } else if (y >= 225 && y < 315) {
            return BlockFace.EAST;
        }
        return BlockFace.SOUTH;
    }

    /** This face rotated 90° clockwise as seen from above — the "side" axis of the wall plane. */
    private static BlockFace clockwise(BlockFace face) {
        return switch (face) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            // WEST falls to default. Only the four cardinals reach this method.
            default -> BlockFace.NORTH;
        };
    }
}
