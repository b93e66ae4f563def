/*
 * Stand-in for SoulPermission (a permission library no registry here serves), on the platform's
 * own checks and requests. Nothing initialises it: it finds the application and the resumed
 * activity through the process's ActivityThread; missing permissions are asked of the platform
 * through that activity, by a fragment without a view that hands the answer to the listener.
 */
package com.qw.soul.permission;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;

import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.bean.Permissions;
import com.qw.soul.permission.callbcak.CheckRequestPermissionsListener;
import com.qw.soul.permission.callbcak.GoAppDetailCallBack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reports each permission's grant state from the application and its rationale flag from the
 * resumed activity, then requests missing ones on that activity's UI thread through a fragment
 * found by tag or added with commitNow. The fragment numbers every request from its own counter
 * and holds the listener and the first check under that code until the answer arrives. A full
 * grant is re-checked by name before onAllPermissionOk; otherwise the refused permissions, or the
 * first check when the answer lists none, go to onPermissionDenied. Without a resumed activity,
 * missing permissions are reported denied at once, and settings open from the application with no
 * callback.
 */
public class SoulPermission {

    private static final String FRAGMENT_TAG = "soul_permission";
    private static SoulPermission sInstance;

    private final Application mApplication;

    private SoulPermission(Application application) {
        mApplication = application;
    }

    public static synchronized SoulPermission getInstance() {
        if (sInstance == null) {
            sInstance = new SoulPermission(ActivityThread.currentApplication());
        }
        return sInstance;
    }

    public Permission[] checkPermissions(String... permissions) {
        Activity activity = getTopActivity();
        Permission[] result = new Permission[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = mApplication.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED;
            boolean rationale = activity != null && activity.shouldShowRequestPermissionRationale(permissions[i]);
            result[i] = new Permission(permissions[i], granted, rationale);
        }
        return result;
    }

    public void checkAndRequestPermissions(Permissions permissions, final CheckRequestPermissionsListener listener) {
        final Permission[] checked = checkPermissions(permissions.getPermissionsString());
        final List<String> missing = new ArrayList<>();
        for (Permission permission : checked) {
            if (!permission.isGranted()) {
                missing.add(permission.permissionName);
            }
        }
        if (missing.isEmpty()) {
            listener.onAllPermissionOk(checked);
            return;
        }
        final Activity activity = getTopActivity();
        if (activity == null) {
            listener.onPermissionDenied(checkPermissions(missing.toArray(new String[0])));
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestFragment(activity).request(missing.toArray(new String[0]), checked, listener);
            }
        });
    }

    public void goApplicationSettings(final GoAppDetailCallBack callBack) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + mApplication.getPackageName()));
        final Activity activity = getTopActivity();
        if (activity == null) {
            mApplication.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestFragment(activity).openSettings(intent, callBack);
            }
        });
    }

    /**
     * The resumed activity among those the process's ActivityThread holds.
     */
    private static Activity getTopActivity() {
        try {
            Field records = ActivityThread.class.getDeclaredField("mActivities");
            records.setAccessible(true);
            for (Object record : ((Map<?, ?>) records.get(ActivityThread.currentActivityThread())).values()) {
                Field field = record.getClass().getDeclaredField("activity");
                field.setAccessible(true);
                Activity activity = (Activity) field.get(record);
                if (activity != null && activity.isResumed()) {
                    return activity;
                }
            }
        } catch (ReflectiveOperationException e) {
            return null;
        }
        return null;
    }

    private static RequestFragment requestFragment(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        }
        return fragment;
    }

    /**
     * Asks the platform and passes its answers on by request code.
     */
    public static class RequestFragment extends Fragment {

        private final SparseArray<Object> mPending = new SparseArray<>();
        private final SparseArray<Permission[]> mChecked = new SparseArray<>();
        private int mNextCode = 1;

        void request(String[] missing, Permission[] checked, CheckRequestPermissionsListener listener) {
            int code = mNextCode++;
            mPending.put(code, listener);
            mChecked.put(code, checked);
            requestPermissions(missing, code);
        }

        void openSettings(Intent intent, GoAppDetailCallBack callBack) {
            int code = mNextCode++;
            mPending.put(code, callBack);
            startActivityForResult(intent, code);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Object listener = mPending.get(requestCode);
            Permission[] checked = mChecked.get(requestCode);
            mPending.remove(requestCode);
            mChecked.remove(requestCode);
            if (!(listener instanceof CheckRequestPermissionsListener)) {
                return;
            }
            List<Permission> refused = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    refused.add(new Permission(permissions[i], false,
                            getActivity().shouldShowRequestPermissionRationale(permissions[i])));
                }
            }
            if (permissions.length > 0 && refused.isEmpty()) {
                ((CheckRequestPermissionsListener) listener).onAllPermissionOk(
                        SoulPermission.getInstance().checkPermissions(names(checked)));
            } else {
                ((CheckRequestPermissionsListener) listener).onPermissionDenied(
                        refused.isEmpty() ? checked : refused.toArray(new Permission[0]));
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Object callBack = mPending.get(requestCode);
            mPending.remove(requestCode);
            if (callBack instanceof GoAppDetailCallBack) {
                ((GoAppDetailCallBack) callBack).onBackFromAppDetail(data);
            }
        }

        private static String[] names(Permission[] permissions) {
            String[] names = new String[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                names[i] = permissions[i].permissionName;
            }
            return names;
        }
    }
}
