// Stand-in for Minecraft's flat world settings (host API; not the real game).
package net.minecraft.world.level.levelgen.flat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Layers stacked from the bottom of the world, and the biome. */
public class FlatLevelGeneratorSettings {
    private final List<FlatLayerInfo> layers;
    private final Holder<Biome> biome;

    public FlatLevelGeneratorSettings(List<FlatLayerInfo> layers, Holder<Biome> biome) {
        this.layers = List.copyOf(layers);
        this.biome = biome;
    }

    /** Ordinary superflat ground: bedrock, two dirt, grass, in plains. */
    public static FlatLevelGeneratorSettings getDefault() {
        return new FlatLevelGeneratorSettings(List.of(new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(2, Blocks.DIRT),
                new FlatLayerInfo(1, Blocks.GRASS_BLOCK)), BuiltInRegistries.BIOME.getOrThrow(Biomes.PLAINS));
    }

    public List<FlatLayerInfo> getLayersInfo() { return layers; }
    public Holder<Biome> getBiome() { return biome; }

    /** One state per height from the bottom of the world up. */
    public List<BlockState> getLayers() {
        List<BlockState> out = new ArrayList<>();
        for (FlatLayerInfo l : layers) for (int i = 0; i < l.getHeight(); i++) out.add(l.getBlockState());
        return out;
    }
}
