// Stand-in for org.bukkit.Material, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import org.bukkit.block.data.BlockData;
import standin.world.StandInBlockData;

/** The materials the plug-in names or reads from its config, plus common blocks and items. */
public enum Material implements Keyed {
    AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, FIRE, SOUL_FIRE, BUBBLE_COLUMN,
    STONE, COBBLESTONE, DEEPSLATE, DIRT, GRASS_BLOCK, FARMLAND, BEDROCK, SAND, GRAVEL, OBSIDIAN,
    NETHERRACK, END_STONE, SNOW, SNOW_BLOCK, ICE, MAGMA_BLOCK, POWDER_SNOW, POINTED_DRIPSTONE,
    IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, BEACON, BARRIER, SCAFFOLDING, HONEY_BLOCK, GLASS,
    OAK_PLANKS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, MOSS_BLOCK, BROWN_MUSHROOM_BLOCK, CARVED_PUMPKIN, LODESTONE, BELL,
    LIGHTNING_ROD, SCULK_SENSOR, TORCH, CAMPFIRE, SOUL_CAMPFIRE, CACTUS, COBWEB,
    OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES,
    MANGROVE_LEAVES, CHERRY_LEAVES, AZALEA_LEAVES,
    VINE, SHORT_GRASS, TALL_GRASS, DANDELION, POPPY, WITHER_ROSE, OAK_SAPLING, SWEET_BERRY_BUSH,
    WHEAT, CARROTS, POTATOES, BEETROOTS, MELON_STEM, PUMPKIN_STEM, NETHER_WART, COCOA,
    NETHER_PORTAL, END_PORTAL, END_GATEWAY,
    CHEST, TRAPPED_CHEST, ENDER_CHEST, BARREL, HOPPER, DISPENSER, DROPPER, FURNACE, CRAFTING_TABLE,
    DECORATED_POT, CHISELED_BOOKSHELF, OAK_SHELF, LECTERN, VAULT, JUKEBOX, FLOWER_POT, COMPOSTER,
    SHULKER_BOX, WHITE_SHULKER_BOX, ORANGE_SHULKER_BOX, MAGENTA_SHULKER_BOX, LIGHT_BLUE_SHULKER_BOX,
    YELLOW_SHULKER_BOX, LIME_SHULKER_BOX, PINK_SHULKER_BOX, GRAY_SHULKER_BOX, LIGHT_GRAY_SHULKER_BOX,
    CYAN_SHULKER_BOX, PURPLE_SHULKER_BOX, BLUE_SHULKER_BOX, BROWN_SHULKER_BOX, GREEN_SHULKER_BOX,
    RED_SHULKER_BOX, BLACK_SHULKER_BOX,
    BUNDLE, DIAMOND, EMERALD, IRON_INGOT, GOLD_INGOT, NETHERITE_INGOT, REDSTONE, GLOWSTONE_DUST,
    COMPASS, RECOVERY_COMPASS, MAP, FILLED_MAP, CLOCK, PAPER, STICK, STRING, FEATHER,
    ECHO_SHARD, AMETHYST_SHARD, ENDER_PEARL, ENDER_EYE, BLAZE_POWDER, BLAZE_ROD, FIRE_CHARGE,
    HEART_OF_THE_SEA, NAUTILUS_SHELL, NETHER_STAR, TOTEM_OF_UNDYING, PHANTOM_MEMBRANE, GHAST_TEAR,
    BONE_MEAL, WHEAT_SEEDS, COCOA_BEANS, SWEET_BERRIES, BUCKET, WATER_BUCKET, LAVA_BUCKET,
    POWDER_SNOW_BUCKET, LEATHER_BOOTS, IRON_BOOTS, DIAMOND_BOOTS, GOLDEN_HELMET, IRON_CHESTPLATE,
    ELYTRA, SHIELD, TRIDENT, IRON_SWORD, DIAMOND_SWORD, NETHER_BRICK, GOLD_NUGGET, SHULKER_SHELL,
    TRIAL_KEY;

    /** Items with no block form. */
    private static final Set<Material> ITEM_ONLY = set("BUNDLE DIAMOND EMERALD IRON_INGOT GOLD_INGOT"
            + " NETHERITE_INGOT REDSTONE GLOWSTONE_DUST COMPASS RECOVERY_COMPASS MAP FILLED_MAP CLOCK PAPER"
            + " STICK STRING FEATHER NETHER_BRICK GOLD_NUGGET SHULKER_SHELL TRIAL_KEY ECHO_SHARD AMETHYST_SHARD"
            + " ENDER_PEARL ENDER_EYE BLAZE_POWDER BLAZE_ROD"
            + " FIRE_CHARGE HEART_OF_THE_SEA NAUTILUS_SHELL NETHER_STAR TOTEM_OF_UNDYING PHANTOM_MEMBRANE"
            + " GHAST_TEAR BONE_MEAL WHEAT_SEEDS COCOA_BEANS SWEET_BERRIES BUCKET WATER_BUCKET LAVA_BUCKET"
            + " POWDER_SNOW_BUCKET LEATHER_BOOTS IRON_BOOTS DIAMOND_BOOTS GOLDEN_HELMET IRON_CHESTPLATE"
            + " ELYTRA SHIELD TRIDENT IRON_SWORD DIAMOND_SWORD");
    /** Blocks with no item form. */
    private static final Set<Material> BLOCK_ONLY = set("CAVE_AIR VOID_AIR WATER LAVA FIRE SOUL_FIRE"
            + " BUBBLE_COLUMN NETHER_PORTAL END_PORTAL END_GATEWAY COCOA CARROTS POTATOES BEETROOTS MELON_STEM"
            + " PUMPKIN_STEM SWEET_BERRY_BUSH POWDER_SNOW");
    /** Blocks one can walk through. */
    private static final Set<Material> NOT_SOLID = set("AIR CAVE_AIR VOID_AIR WATER LAVA FIRE SOUL_FIRE"
            + " BUBBLE_COLUMN NETHER_PORTAL END_PORTAL END_GATEWAY COBWEB POWDER_SNOW SWEET_BERRY_BUSH"
            + " WITHER_ROSE DANDELION POPPY VINE SHORT_GRASS TALL_GRASS OAK_SAPLING WHEAT CARROTS POTATOES"
            + " BEETROOTS MELON_STEM PUMPKIN_STEM NETHER_WART TORCH");
    private static final Set<Material> STACK_16 = set("ENDER_PEARL BUCKET");
    private static final Set<Material> STACK_1 = set("BUNDLE WATER_BUCKET LAVA_BUCKET POWDER_SNOW_BUCKET"
            + " LEATHER_BOOTS IRON_BOOTS DIAMOND_BOOTS GOLDEN_HELMET IRON_CHESTPLATE ELYTRA SHIELD TRIDENT"
            + " IRON_SWORD DIAMOND_SWORD TOTEM_OF_UNDYING");
    private static final Set<Material> UNBREAKABLE = set("BEDROCK BARRIER END_PORTAL END_GATEWAY NETHER_PORTAL VAULT");
    /** Block tag #crops. */
    static final Set<Material> CROPS = set("WHEAT CARROTS POTATOES BEETROOTS MELON_STEM PUMPKIN_STEM");

    private static Set<Material> set(String names) {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : names.split(" ")) {
            set.add(valueOf(name));
        }
        return set;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public boolean isBlock() {
        return !ITEM_ONLY.contains(this);
    }

    public boolean isItem() {
        return !BLOCK_ONLY.contains(this);
    }

    public boolean isSolid() {
        return isBlock() && !NOT_SOLID.contains(this);
    }

    /** How hard the block is to break: -1 unbreakable, 100 liquids, 0 air and plants, 1.5 other blocks. */
    public float getHardness() {
        if (UNBREAKABLE.contains(this)) {
            return -1;
        }
        // Items fall through to 0 here, where Bukkit rejects a material that is not a block. Every
        // solid block gets 1.5, so OBSIDIAN and DIRT give 1.5 here, against Bukkit's 50 and 0.5.
        return this == WATER || this == LAVA ? 100 : isSolid() ? 1.5f : 0;
    }

    public int getMaxStackSize() {
        return STACK_1.contains(this) || name().endsWith("SHULKER_BOX") ? 1 : STACK_16.contains(this) ? 16 : 64;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public BlockData createBlockData() {
        return StandInBlockData.of(this);
    }

    /** The material named, as "oak_leaves", "OAK_LEAVES" or "minecraft:oak_leaves"; null if none. */
    public static Material matchMaterial(String name) {
        // Trimming and upper-casing come before the prefix check, so " MINECRAFT:STONE " gives
        // STONE here. Bukkit strips only a lower-case "minecraft:", makes each whitespace run one
        // underscore and drops non-word characters, so there "oak  leaves" matches but " stone "
        // does not. A null name throws NullPointerException here, IllegalArgumentException in
        // Bukkit.
        String plain = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        plain = plain.startsWith("MINECRAFT:") ? plain.substring(10) : plain;
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
