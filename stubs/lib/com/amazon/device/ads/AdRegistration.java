// Stand-in for the Amazon ads registration: keeps the app key and the testing switch the app sets.
package com.amazon.device.ads;

public final class AdRegistration {
    private static String appKey;
    private static boolean testing;

    private AdRegistration() {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }
}
