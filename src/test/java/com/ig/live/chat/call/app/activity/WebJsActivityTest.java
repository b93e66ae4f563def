/*
 * Robolectric tests of web windows opened from page calls. They cover plugin filtering, the three
 * full-screen modes, an empty URL, closing one window or all, sendMessage, and broadcast actions.
 * Windows are opened through TestHost.open with the JSON a page would pass to JsAction.open. Each
 * check compares the last URL a window loaded, or the window and web view settings, with expected
 * values.
 */
package com.ig.live.chat.call.app.activity;

import static org.apache.cordova.TestHost.exec;
import static org.apache.cordova.TestHost.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ig.live.chat.call.app.MainActivity;
import com.ig.live.chat.call.app.MyApp;

import org.apache.cordova.HostedTest;
import org.apache.cordova.PluginManager;
import org.apache.cordova.TestHost;
import org.junit.Test;

public class WebJsActivityTest extends HostedTest {

    @Test
    public void openStartsWindowWithFilteredPlugins() throws Exception {
        MainActivity main = TestHost.launchMain();
        // pluginList restricts which plugins load. Listed MsgSync and VideoPlay load, and JsAction
        // loads though it is not listed. FileUpload and MobShare stay out, and the unknown Nope
        // does not stop the window opening.
        WebJsActivity web = TestHost.open(main, "{\"url\":\"https://h5/shop.html\",\"pluginList\":[\"MsgSync\",\"VideoPlay\",\"Nope\"],\"isFullScreen\":1,\"actId\":\"shop\"}");

        assertEquals("https://h5/shop.html", lastUrl(web));
        PluginManager plugins = TestHost.webView(web).getPluginManager();
        assertNotNull(plugins.getPlugin("JsAction"));
        assertNotNull(plugins.getPlugin("MsgSync"));
        assertNotNull(plugins.getPlugin("VideoPlay"));
        assertNull(plugins.getPlugin("FileUpload"));
        assertNull(plugins.getPlugin("MobShare"));
        // Mode 1 pans for the keyboard, starts with it hidden, and sizes the web view to the full
        // display height.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN,
                web.getWindow().getAttributes().softInputMode);
        assertEquals(web.getResources().getDisplayMetrics().heightPixels, TestHost.webView(web).getView().getLayoutParams().height);

        TestHost.spinner(web);
        TestHost.spinner(web); // the page reloaded
        assertEquals("[main, shop]", MyApp.appList.toString());
        // The opened window gets its open event with single-quoted names, while the main page gets
        // the same list with double quotes.
        assertEquals("javascript:window.JsAction.onEvent('open', [\"main\",\"shop\"])", lastUrl(web));
        assertEquals("javascript:window.JsAction.onEvent(\"open\", [\"main\",\"shop\"])", lastUrl(main));
    }

    @Test
    public void fullScreenModesSetWindowAndPage() throws Exception {
        MainActivity main = TestHost.launchMain();
        WebJsActivity dark = TestHost.open(main, "{\"url\":\"https://h5/live.html\",\"isFullScreen\":2,\"actId\":\"live\"}");
        // Mode 2 gives the web view a black background.
        assertEquals(Color.BLACK, shadowOf((WebView) TestHost.webView(dark).getView()).getBackgroundColor());

        WebJsActivity plain = TestHost.open(main, "{\"url\":\"https://h5/me.html\",\"isFullScreen\":0,\"actId\":\"me\"}");
        // Mode 0 resizes for the keyboard, paints a near-white status bar with dark icons, and
        // lets the web view match its parent. The colour bounds allow for rounding.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, plain.getWindow().getAttributes().softInputMode);
        assertTrue(Color.red(plain.getWindow().getStatusBarColor()) >= 254 && Color.blue(plain.getWindow().getStatusBarColor()) >= 254);
        assertTrue((plain.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, TestHost.webView(plain).getView().getLayoutParams().height);
    }

    @Test
    public void emptyUrlOpensNothing() throws Exception {
        MainActivity main = TestHost.launchMain();
        exec(main, "JsAction", "open", "{\"url\":\"\",\"actId\":\"x\"}");
        // An empty url opens no window.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void closeFinishesOneWindowThenAll() throws Exception {
        MainActivity main = TestHost.launchMain();
        WebJsActivity first = TestHost.open(main, "{\"url\":\"https://h5/1.html\",\"actId\":\"w1\"}");
        TestHost.spinner(first);
        // Each window is opened from the one before, giving the stack main, w1, w2, w3.
        WebJsActivity second = TestHost.open(first, "{\"url\":\"https://h5/2.html\",\"actId\":\"w2\"}");
        TestHost.spinner(second);
        WebJsActivity third = TestHost.open(second, "{\"url\":\"https://h5/3.html\",\"actId\":\"w3\"}");
        TestHost.spinner(third);

        // A close issued from w3 can target another window. Only w2 finishes, and the event it
        // gets lists the windows that remain.
        exec(third, "JsAction", "close", "{\"actId\":\"w2\",\"params\":{}}");
        assertTrue(second.isFinishing());
        assertFalse(third.isFinishing());
        assertEquals("[main, w1, w3]", MyApp.appList.toString());
        assertEquals("javascript:window.JsAction.onEvent('close', [\"main\",\"w1\",\"w3\"])", lastUrl(second));

        // The id all finishes every web window but leaves the main window open.
        exec(third, "JsAction", "close", "{\"actId\":\"all\",\"params\":{}}");
        assertTrue(first.isFinishing());
        assertTrue(third.isFinishing());
        assertFalse(main.isFinishing());
        assertEquals("[main]", MyApp.appList.toString());
    }

    @Test
    public void sendMessageReachesTheTopWindow() throws Exception {
        MainActivity main = TestHost.launchMain();
        WebJsActivity web = TestHost.open(main, "{\"url\":\"https://h5/chat.html\",\"actId\":\"chat\"}");
        TestHost.spinner(web);

        exec(web, "JsAction", "sendMessage", "{\"type\":6,\"params\":{\"gift\":3,\"to\":[1,2]}}");

        // The params object is delivered unchanged to the top window as a socket message of the
        // given type.
        assertEquals("javascript:window.JsAction.onMqttMessage(6, {\"gift\":3,\"to\":[1,2]})", lastUrl(web));
    }

    @Test
    public void actionEventReachesEveryWindow() throws Exception {
        MainActivity main = TestHost.launchMain();
        WebJsActivity web = TestHost.open(main, "{\"url\":\"https://h5/chat.html\",\"actId\":\"chat\"}");
        TestHost.spinner(web);

        exec(web, "JsAction", "action", "{\"action\":1,\"event\":\"refresh\",\"params\":{\"tab\":2}}");

        // Action 1 is broadcast, so the main page and the web window both get the event and its
        // params.
        assertEquals("javascript:window.JsAction.onEvent(\"refresh\", {\"tab\":2})", lastUrl(web));
        assertEquals("javascript:window.JsAction.onEvent(\"refresh\", {\"tab\":2})", lastUrl(main));
    }
}
