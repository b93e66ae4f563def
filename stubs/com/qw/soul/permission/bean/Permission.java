/*
 * Stand-in for SoulPermission (a permission library no registry here serves): one permission's
 * state as the platform reports it.
 */
package com.qw.soul.permission.bean;

public class Permission {

    public final String permissionName;
    private final boolean mGranted;
    private final boolean mShouldRationale;

    public Permission(String permissionName, boolean granted, boolean shouldRationale) {
        this.permissionName = permissionName;
        mGranted = granted;
        mShouldRationale = shouldRationale;
    }

    public boolean isGranted() {
        return mGranted;
    }

    public boolean shouldRationale() {
        return mShouldRationale;
    }
}
