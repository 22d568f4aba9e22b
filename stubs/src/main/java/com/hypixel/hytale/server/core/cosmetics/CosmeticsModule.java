/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.cosmetics;

import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;

import java.util.Random;

/** Player skins and the models made from them. */
public class CosmeticsModule {
    private static final CosmeticsModule INSTANCE = new CosmeticsModule();
    private static final String[] BODIES = {"Default", "Muscular", "Slim"};
    private static final String[] HAIRCUTS = {"Short", "Long", "Ponytail", "Bald", "Messy"};
    private static final String[] SHIRTS = {"Tunic", "Shirt", "Hoodie", "Vest"};
    private static final String[] PANTS = {"Trousers", "Shorts", "Skirt"};

    public static CosmeticsModule get() {
        return INSTANCE;
    }

    public PlayerSkin generateRandomSkin(Random random) {
        return new PlayerSkin(BODIES[random.nextInt(BODIES.length)], HAIRCUTS[random.nextInt(HAIRCUTS.length)],
            SHIRTS[random.nextInt(SHIRTS.length)], PANTS[random.nextInt(PANTS.length)]);
    }

    public Model createModel(PlayerSkin skin, float scale) {
        return new Model(skin, scale);
    }
}
