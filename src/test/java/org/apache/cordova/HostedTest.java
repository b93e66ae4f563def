package org.apache.cordova;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test under Robolectric that closes the windows it opened. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

    @After
    public void closeWindows() throws Exception {
        TestHost.reset();
    }
}
