/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.protocol.BlockMaterial;

public class BlockType {
    public static final BlockType EMPTY = new BlockType(BlockMaterial.Empty);

    private final BlockMaterial material;

    public BlockType(BlockMaterial material) {
        this.material = material;
    }

    public BlockMaterial getMaterial() {
        return material;
    }
}
