/*
 * Stand-in for SoulPermission (a permission library no registry here serves): the permissions
 * of one request.
 */
package com.qw.soul.permission.bean;

public class Permissions {

    private final String[] mPermissions;

    private Permissions(String[] permissions) {
        mPermissions = permissions;
    }

    public static Permissions build(String... permissions) {
        return new Permissions(permissions.clone());
    }

    public String[] getPermissionsString() {
        return mPermissions.clone();
    }
}
