package de.fenmenex.fakeplayers;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;

/** Block and chunk look-ups in a world, used to find where a fake NPC can stand. */
final class WorldAccess {

    private WorldAccess() {}

    /** The chunk with this index if it is loaded, else null. */
    static Object getChunkIfLoaded(World world, long chunkIndex) {
        return world.getChunkIfLoaded(chunkIndex);
    }

    /** The type of the block at x, y, z. */
    static BlockType getBlockType(World world, int x, int y, int z) {
        return world.getBlockType(x, y, z);
    }
}
