/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.protocol;

/** The cosmetic parts a player model wears. */
public class PlayerSkin {
    public String bodyCharacteristic, haircut, shirt, pants;

    public PlayerSkin(String bodyCharacteristic, String haircut, String shirt, String pants) {
        this.bodyCharacteristic = bodyCharacteristic;
        this.haircut = haircut;
        this.shirt = shirt;
        this.pants = pants;
    }
}
