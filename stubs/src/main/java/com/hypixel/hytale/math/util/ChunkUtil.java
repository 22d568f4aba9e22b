/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    /** Blocks along one side of a chunk. */
    public static final int SIZE = 32;

    private ChunkUtil() {}

    /** The index of the chunk holding block column x, z: chunk x in the high int, chunk z in the low. */
    public static long indexChunkFromBlock(int x, int z) {
        return ((long) Math.floorDiv(x, SIZE) << 32) | (Math.floorDiv(z, SIZE) & 0xFFFFFFFFL);
    }
}
