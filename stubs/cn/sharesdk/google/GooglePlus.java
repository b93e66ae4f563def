/*
 * Stand-in for ShareSDK's Google platform.
 */
package cn.sharesdk.google;

import cn.sharesdk.framework.Platform;

public class GooglePlus extends Platform {
    public static final String NAME = "GooglePlus";

    private GooglePlus() {
        super(NAME);
    }
}
