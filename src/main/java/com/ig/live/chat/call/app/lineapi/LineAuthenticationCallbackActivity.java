/*
 * Subclass of ShareSDK's LINE handler activity that adds no behavior of its own.
 */
package com.ig.live.chat.call.app.lineapi;

import cn.sharesdk.line.LineHandlerActivity;

public class LineAuthenticationCallbackActivity  extends LineHandlerActivity {
}
