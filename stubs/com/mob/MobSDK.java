/*
 * Stand-in for MobSDK, ShareSDK's base (not served by any registry here). The stand-in platforms
 * share no user data, so the privacy consent is only acknowledged.
 */
package com.mob;

public class MobSDK {

    public static void submitPolicyGrantResult(boolean granted, Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
