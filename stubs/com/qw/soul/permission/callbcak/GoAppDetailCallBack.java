/*
 * Stand-in for SoulPermission (a permission library no registry here serves): the return from
 * the app's settings screen.
 */
package com.qw.soul.permission.callbcak;

import android.content.Intent;

public interface GoAppDetailCallBack {
    void onBackFromAppDetail(Intent data);
}
