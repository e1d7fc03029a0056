package dev.heartbeat.awakening;

import dev.heartbeat.relic.StoredLocation;

import java.util.EnumSet;
import java.util.Set;
import java.util.random.RandomGenerator;

import org.bukkit.Material;

public final class SpotRules {
	public record Border(
		double centerX, double centerZ, double size
	) {
	}

	public record Column(
		int x, int z
	) {
	}

	/** The inclusive column rectangle covering a hint's searched area. */
	public record Area(
		int minX, int maxX, int minZ, int maxZ
	) {
	}

	/** Ground blocks a spot must not stand on. */
	private static final Set<Material> HARMFUL_GROUND = EnumSet.of(
		Material.MAGMA_BLOCK,
		Material.CACTUS,
		Material.CAMPFIRE,
		Material.SOUL_CAMPFIRE,
		Material.POWDER_SNOW,
		Material.POINTED_DRIPSTONE,
		Material.BEDROCK,
		Material.BARRIER,
		Material.SCAFFOLDING,
		Material.HONEY_BLOCK
	);

	/** Blocks that make the space above a spot unusable. */
	private static final Set<Material> HARMFUL_SPACE = EnumSet.of(
		Material.FIRE,
		Material.SOUL_FIRE,
		Material.LAVA,
		Material.WATER,
		Material.BUBBLE_COLUMN,
		Material.SWEET_BERRY_BUSH,
		Material.POWDER_SNOW,
		Material.COBWEB,
		Material.WITHER_ROSE,
		Material.POINTED_DRIPSTONE,
		Material.CACTUS,
		Material.NETHER_PORTAL,
		Material.END_PORTAL,
		Material.END_GATEWAY,
		Material.CAMPFIRE,
		Material.SOUL_CAMPFIRE
	);

	private SpotRules() {
	}

	/**
	 * Draw one candidate column at a uniformly random angle in the ring between the two
	 * distances, or null when it falls outside the border's margin.
	 */
	public static Column candidate(
		double originX,
		double originZ,
		int minDistance,
		int maxDistance,
		Border border,
		int margin,
		RandomGenerator random
	) {
		var angle = random.nextDouble() * Math.PI * 2;
		// A maximum below the minimum collapses the ring to the minimum distance rather than
		// reversing it.
		var distance = minDistance + random.nextDouble() * Math.max(0, maxDistance - minDistance);
		var x = originX + Math.cos(angle) * distance;
		var z = originZ + Math.sin(angle) * distance;

		// Flooring rather than casting keeps negative coordinates in the right column: -0.5
		// becomes column -1, not 0.
		return inside(border, x, z, margin) ? new Column((int) Math.floor(x), (int) Math.floor(z)) : null;
	}

	/** A uniformly random column anywhere inside the border's margin. */
	public static Column anywhere(Border border, int margin, RandomGenerator random) {
		// A margin at or beyond half the size leaves zero reach, so every draw lands exactly on
		// the border center.
		var reach = Math.max(0, border.size() / 2 - margin);
		var x = border.centerX() + (random.nextDouble() * 2 - 1) * reach;
		var z = border.centerZ() + (random.nextDouble() * 2 - 1) * reach;

		return new Column((int) Math.floor(x), (int) Math.floor(z));
	}

	public static boolean inside(Border border, double x, double z, int margin) {
		var reach = border.size() / 2 - margin;

		// A border too small for the margin rejects every point, so candidate then always returns
		// null.
		return reach > 0 && Math.abs(x - border.centerX()) <= reach && Math.abs(z - border.centerZ()) <= reach;
	}

	/**
	 * A spot is safe when its ground is solid and not harmful and the feet and head blocks
	 * above it are passable.
	 */
	public static boolean safe(Material ground, Material feet, Material head) {
		// Ground must pass both checks: a solid block such as magma or bedrock is still refused.
		return ground.isSolid() && !HARMFUL_GROUND.contains(ground) && passable(feet) && passable(head);
	}

	private static boolean passable(Material material) {
		return !material.isSolid() && !HARMFUL_SPACE.contains(material);
	}

	/** A point offset from the spot by up to 40% of the size on each axis, rounded to whole coordinates. */
	public static StoredLocation hintCenter(StoredLocation spot, int size, RandomGenerator random) {
		// With size 100 the slack is 40, so the hint lands within 40 blocks of the spot on each
		// axis and the spot stays inside the area drawn around it.
		var slack = size * 0.4;
		var x = spot.x() + (random.nextDouble() * 2 - 1) * slack;
		var z = spot.z() + (random.nextDouble() * 2 - 1) * slack;

		return new StoredLocation(spot.world(), Math.round(x), spot.y(), Math.round(z));
	}

	/** The rectangle a hint's searched area covers, half the size to either side of its center. */
	public static Area area(StoredLocation hint, int size) {
		// Integer division drops the odd block: size 101 gives half 50, so the area spans 101
		// columns, the same as size 100.
		var half = size / 2;
		var x = (int) Math.round(hint.x());
		var z = (int) Math.round(hint.z());

		return new Area(x - half, x + half, z - half, z + half);
	}
}
