/*
 * Stand-in for ShareSDK's Line login callback screen: a plain activity.
 */
package cn.sharesdk.line;

import android.app.Activity;

public class LineHandlerActivity extends Activity {
}
