package org.apache.cordova;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A test under Robolectric that closes the windows it opened. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.RecordingWebView.class)
public abstract class HostedTest {

    @After
    public void closeWindows() throws Exception {
        TestHost.reset();
    }
}
