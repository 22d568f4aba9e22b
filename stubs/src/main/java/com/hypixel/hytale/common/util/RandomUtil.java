/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.common.util;

import java.security.SecureRandom;

public final class RandomUtil {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private RandomUtil() {}

    public static SecureRandom getSecureRandom() {
        return SECURE_RANDOM;
    }
}
