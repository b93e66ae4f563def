/*
 * Stand-in for ShareSDK's Line platform.
 */
package cn.sharesdk.line;

import cn.sharesdk.framework.Platform;

public class Line extends Platform {
    public static final String NAME = "Line";

    private Line() {
        super(NAME);
    }
}
