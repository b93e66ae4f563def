/*
 * Stores, reads and removes string values by key through ContentResolver.call on one fixed
 * provider URI, so the provider, not this class, holds the data. Each operation comes in two forms
 * that build the same Bundle: one takes a caller's Context, the other uses the application context
 * from MyApp.get().
 */
package com.ig.live.chat.call.app.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.ig.live.chat.call.app.MyApp;

public class PreferencesUtils {

    /**
     * Every call goes to this authority; the method names sent with it are put_string, get_string
     * and remove.
     */
    private static final Uri sUri = Uri
            .parse("content://com.ig.live.chat.call.app.lbs.provider");

    public static void putString(String key, String value) {
        Bundle arg = new Bundle();
        arg.putString("key", key);
        arg.putString("value", value);
        MyApp.get().getApplicationContext().getContentResolver().call(sUri, "put_string", null, arg);
    }

    /**
     * The default is sent to the provider under default_value and is not applied here. The result
     * is whatever the provider returns under value, and a null reply Bundle gives null, not
     * defValue.
     */
    public static String getString(String key, String defValue) {
        Bundle arg = new Bundle();
        arg.putString("key", key);
        arg.putString("default_value", defValue);
        Bundle result = MyApp.get().getApplicationContext().getContentResolver().call(sUri, "get_string", null, arg);
        if (result != null) {
            return result.getString("value", null);
        }
        return null;
    }


    public static void putString(Context context, String key, String value) {
        Bundle arg = new Bundle();
        arg.putString("key", key);
        arg.putString("value", value);
        context.getContentResolver().call(sUri, "put_string", null, arg);
    }

    /**
     * Same request and null handling as the form without a Context, but routed through the given
     * context's resolver.
     */
    public static String getString(Context context, String key, String defValue) {
        Bundle arg = new Bundle();
        arg.putString("key", key);
        arg.putString("default_value", defValue);
        Bundle result = context.getContentResolver().call(sUri, "get_string", null, arg);
        if (result != null) {
            return result.getString("value", null);
        }
        return null;
    }

    public static void remove(Context context,String key){
        Bundle arg = new Bundle();
        arg.putString("key", key);
        context.getContentResolver().call(sUri, "remove", null, arg);
    }

    public static void remove(String key){
        Bundle arg = new Bundle();
        arg.putString("key", key);
        MyApp.get().getApplicationContext().getContentResolver().call(sUri, "remove", null, arg);
    }
}
