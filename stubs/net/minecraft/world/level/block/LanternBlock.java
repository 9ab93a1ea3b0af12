// Stand-in for Minecraft's lantern block (host API; not the real game).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A lantern standing on a block or hanging below one; nothing collides with it. */
public class LanternBlock extends Block {
    public static final BooleanProperty HANGING = BlockStateProperties.HANGING;

    /**
     * Unlike Minecraft's lantern, which collides, this one has no collision.
     */
    public LanternBlock(Properties properties) { super(properties.noCollision(), HANGING); }
}
