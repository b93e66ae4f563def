/*
 * Calls the MobShare plugin's ssoLogin for platform numbers 1 to 3 and checks that each answer
 * names the expected platform. Platform 0 or a missing platform gets an error text. A second test
 * checks that share types 1 and 2 both answer OK.
 */
package org.apache.cordova.mobshare;

import static org.apache.cordova.TestHost.exec;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.ig.live.chat.call.app.MainActivity;

import org.apache.cordova.HostedTest;
import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.json.JSONObject;
import org.junit.Test;

/** Sign-in and sharing through the ShareSDK stand-in. */
public class MobShareTest extends HostedTest {

    @Test
    public void ssoLoginAnswersTheAccountOfEachPlatform() throws Exception {
        MainActivity main = TestHost.launchMain();
        String[] platforms = {"GooglePlus", "Facebook", "Line"};
        for (int i = 0; i < platforms.length; i++) {
            // The platform number is i + 1, so index 0 of platforms matches number 1.
            PluginResult result = exec(main, "MobShare", "ssoLogin", "{\"platform\":" + (i + 1) + "}").last();
            // The message is JSON whose params field is itself a JSON string, so it is parsed a
            // second time with fastjson.
            String params = new JSONObject(result.getMessage()).getString("params");
            assertEquals(platforms[i], JSON.parseObject(params).getString("platform"));
        }
        // Number 0 and a missing platform key both fall outside 1 to 3 and get the same plain
        // error text.
        assertEquals("platform can not find", exec(main, "MobShare", "ssoLogin", "{\"platform\":0}").last().getStrMessage());
        assertEquals("platform can not find", exec(main, "MobShare", "ssoLogin", "{}").last().getStrMessage());
    }

    @Test
    public void sharesToFacebookAndLine() throws Exception {
        MainActivity main = TestHost.launchMain();
        assertEquals(PluginResult.Status.OK.ordinal(), exec(main, "MobShare", "action",
                "{\"type\":1,\"data\":{\"content\":\"#live\",\"url\":\"https://h5/room/7\"}}").last().getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), exec(main, "MobShare", "action",
                "{\"type\":2,\"data\":{\"content\":\"Join my room\"}}").last().getStatus());
    }
}
