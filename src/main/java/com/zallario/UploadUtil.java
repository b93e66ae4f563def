/*
 * Shows an app update prompt, downloads the new package behind a progress dialog, then passes the
 * file to the system installer. The update button in showAppUpdateDialog calls forceUpgrade, which
 * builds the dialog through getDialog, feeds DownloadManager progress into it and calls installApp
 * once the file arrives. installApp starts the installer from the application context taken from
 * MyApp.get().
 */
package com.zallario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.ig.live.chat.call.app.MyApp;

import java.io.File;

public class UploadUtil {
    public static void showAppUpdateDialog(Activity activity, AppUpdateBean appUpdateBean, IOnExecuteSomething iOnExecuteSomething) {
        Dialog dialog;
        // Only is_force equal to 1 hides the cancel button; any other value, including the default
        // 0, adds a cancel button that runs the callback.
        if (appUpdateBean.is_force == 1) {
            dialog = new AlertDialog.Builder(activity)
                    .setMessage(appUpdateBean.desc)
                    .setTitle(appUpdateBean.title)
                    .setCancelable(false)
                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            forceUpgrade(appUpdateBean.url, activity, appUpdateBean.fileName, false);
                        }
                    })
                    .create();
        } else {
            dialog = new AlertDialog.Builder(activity)
                    .setMessage(appUpdateBean.desc)
                    .setTitle(appUpdateBean.title)
                    .setCancelable(false)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel runs only the caller's callback; no download starts on this
                            // path.
                            iOnExecuteSomething.onDoSomething();
                        }
                    })
                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            forceUpgrade(appUpdateBean.url, activity, appUpdateBean.fileName, false);
                        }
                    })
                    .create();
        }

        // Together with setCancelable(false), touching outside or pressing back cannot dismiss it,
        // so a button is the only way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Builds but does not show the dialog; forceUpgrade decides when it appears and disappears.
     */
    public static ProgressDialog getDialog(Activity activity) {

        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle("App更新");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("下载中，请稍后");
        dialog.setIndeterminate(false);
        // Values passed to setProgress are read on a 0 to 100 scale, so 50 fills half the bar.
        dialog.setMax(100);
        dialog.setCancelable(false);
        return dialog;

    }

    public static void forceUpgrade(String downloadPath, Activity activity, String filename, boolean back4Active) {
        ProgressDialog dialog = getDialog(activity);

        // The file lands directly under the root of shared external storage, with the name from
        // the update bean.
        String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        dialog.show();
        DownloadManager.download(downloadPath, fileDir, filename, new DownloadManager.OnDownloadListener() {
            @Override
            public void onSuccess(File file) {
                dialog.dismiss();
                installApp(file.getAbsolutePath());
            }

            @Override
            public void onProgress(int progress) {
                // Fed by DownloadManager's progress callback, so the bar moves only as often as
                // that callback fires.
                dialog.setProgress(progress);
            }

            @Override
            public void onFail() {
                // On failure the dialog only closes; the user sees no error and no retry follows.
                dialog.dismiss();
            }
        });
    }

    /**
     * Any exception here is printed and swallowed, so a failed install leaves the caller no
     * signal.
     */
    public static void installApp(String filepath) {
        Log.e("upload_download", "run: satrt activity ... " + filepath);
        try {
            //1.创建intent
            Intent intent = new Intent(Intent.ACTION_VIEW);

            //判断是否是AndroidN以及更高的版本
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                //开启Intent的FLAG_GRANT_READ_URI_PERMISSION授权
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority must match the one this provider is registered under; otherwise
                // getUriForFile throws and the catch below absorbs it.
                Uri contentUri = UploadFileProvider.getUriForFile(MyApp.get(), "com.ig.live.chat.call.app.upProvider", new File(filepath));
                // setFlags replaces the flags set two lines above, so this call carries the full
                // set.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                //设置输出uri
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
                //开启新的任务栈
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            //3.启动Intent
            Log.e("upload_download", "run: satrt activity ... ");
            // Started from the application context rather than an activity, which is why both
            // branches add FLAG_ACTIVITY_NEW_TASK.
            MyApp.get().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback run when the user declines an optional update.
     */
    public interface IOnExecuteSomething {
        void onDoSomething();
    }
}
