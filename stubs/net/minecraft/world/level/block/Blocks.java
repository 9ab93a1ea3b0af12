// Stand-in for Minecraft's block constants (host API; not the real game).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ColorSet;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.phys.shapes.Shapes;

/** The blocks the mod, its maps and the flat ground use; ids are "minecraft:" + the lower-case name. */
public final class Blocks {
    /**
     * Only plain air exists here, while Minecraft also has cave air and void air.
     */
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = stone("stone", 1.5f);
    public static final Block COBBLESTONE = stone("cobblestone", 2f);
    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock(Properties.of().strength(3f)));
    public static final Block ANDESITE = stone("andesite", 1.5f);
    public static final Block POLISHED_ANDESITE = stone("polished_andesite", 1.5f);
    public static final Block SMOOTH_STONE = stone("smooth_stone", 2f);
    public static final Block STONE_BRICKS = stone("stone_bricks", 1.5f);
    public static final Block CHISELED_STONE_BRICKS = stone("chiseled_stone_bricks", 1.5f);
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(Properties.of().strength(2f)));
    public static final Block STONE_BRICK_WALL = register("stone_brick_wall", new Block(Properties.of().strength(1.5f)
            .shape(Shapes.box(0.25, 0, 0.25, 0.75, 1.5, 0.75))));
    public static final Block BRICKS = stone("bricks", 2f);
    public static final Block SANDSTONE = stone("sandstone", 0.8f);
    public static final Block CHISELED_SANDSTONE = stone("chiseled_sandstone", 0.8f);
    public static final Block CUT_SANDSTONE = stone("cut_sandstone", 0.8f);
    public static final Block SMOOTH_SANDSTONE = stone("smooth_sandstone", 2f);
    public static final Block END_STONE = stone("end_stone", 3f);
    public static final Block QUARTZ_BLOCK = stone("quartz_block", 0.8f);
    public static final Block QUARTZ_BRICKS = stone("quartz_bricks", 0.8f);
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", new RotatedPillarBlock(Properties.of().strength(0.8f)));
    public static final Block SMOOTH_QUARTZ = stone("smooth_quartz", 2f);
    public static final Block POLISHED_BLACKSTONE = stone("polished_blackstone", 2f);
    public static final Block EMERALD_BLOCK = stone("emerald_block", 5f);
    public static final Block IRON_BLOCK = stone("iron_block", 5f);
    public static final Block GOLD_BLOCK = stone("gold_block", 3f);
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().unbreakable()));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5f)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6f)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().strength(2f)));
    public static final Block STRIPPED_DARK_OAK_LOG = register("stripped_dark_oak_log", new RotatedPillarBlock(Properties.of().strength(2f)));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().strength(0.2f).noOcclusion()));
    public static final Block OAK_FENCE = fence("oak_fence");
    public static final Block DARK_OAK_FENCE = fence("dark_oak_fence");
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3f).noOcclusion()));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of().strength(0.3f)));
    public static final Block LANTERN = register("lantern", new LanternBlock(Properties.of().strength(3.5f)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5f)));
    public static final Block TNT = register("tnt", new Block(Properties.of().strength(0f)));
    /**
     * No collision here, while Minecraft's ladder collides with its thin box against the wall.
     */
    public static final Block LADDER = register("ladder", new Block(Properties.of().strength(0.4f).noCollision()));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().strength(4f).noCollision()));
    public static final Block CAKE = register("cake", new Block(Properties.of().strength(0.5f)
            .shape(Shapes.box(0.0625, 0, 0.0625, 0.9375, 0.5, 0.9375))));
    public static final Block WATER = register("water", new Block(Properties.of().unbreakable().noCollision().replaceable()));
    public static final Block CHERRY_SAPLING = register("cherry_sapling", new Block(Properties.of().strength(0f).noCollision()));
    public static final Block POTTED_RED_TULIP = register("potted_red_tulip", new Block(Properties.of().strength(0f)
            .shape(Shapes.box(0.3125, 0, 0.3125, 0.6875, 0.375, 0.6875))));

    public static final ColorSet<Block> WOOL = new ColorSet<>(c -> register(c.getName() + "_wool",
            new Block(Properties.of().strength(0.8f))));
    public static final ColorSet<Block> BED = new ColorSet<>(c -> register(c.getName() + "_bed",
            new BedBlock(Properties.of().strength(0.2f))));
    public static final ColorSet<Block> STAINED_GLASS_PANE = new ColorSet<>(c -> register(c.getName() + "_stained_glass_pane",
            new Block(Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625)))));

    private static Block register(String id, Block block) { return Registry.register(BuiltInRegistries.BLOCK, id, block); }
    private static Block stone(String id, float hardness) {
        return register(id, new Block(Properties.of().strength(hardness)));
    }
    private static Block fence(String id) {
        return register(id, new Block(Properties.of().strength(2f).shape(Shapes.box(0.375, 0, 0.375, 0.625, 1.5, 0.625))));
    }

    /** Loads this class (BuiltInRegistries calls it so the registry is filled). */
    public static void bootstrap() {}

    private Blocks() {}
}
