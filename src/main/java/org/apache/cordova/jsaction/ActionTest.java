/*
 * Holder for a single string field, ke, set by the constructor.
 */
package org.apache.cordova.jsaction;

public class ActionTest {
    public String ke;

    public ActionTest(String ke){
        this.ke = ke;
    }
}
