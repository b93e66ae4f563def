/*
 * Each download builds an OkHttp request, queues it on one shared client and, on a good response,
 * streams the body to disk in 8 KB chunks. Progress, success and failure are all posted through
 * one main-looper Handler. Posts to one Handler run in order, so the listener sees every
 * onProgress before onSuccess. A bad URL, a network error, a non-2xx status, a missing body or a
 * write error each end in a single onFail; a failed write also deletes the partly written file.
 */
package com.zallario;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL into folder/fileName on OkHttp's threads; the listener is called on the main
 * thread, with the progress as a percentage.
 */
public class DownloadManager {

    /**
     * One client is shared by every download, so they share its connection pool and dispatcher
     * threads.
     */
    private static final OkHttpClient sClient = new OkHttpClient();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns at once and never throws for a malformed URL. That case is reported as onFail,
     * posted to the main thread like every other outcome.
     */
    public static void download(String url, String folder, String fileName, final OnDownloadListener listener) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            sMainHandler.post(listener::onFail);
            return;
        }
        // Without a name, the file takes the URL's last path segment, still encoded, so it holds
        // no '/'.
        List<String> segments = request.url().encodedPathSegments();
        final File file = new File(folder, fileName.isEmpty() ? segments.get(segments.size() - 1) : fileName);
        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sMainHandler.post(listener::onFail);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The try-with-resources closes the body on every path, including the error thrown
                // just below.
                try (ResponseBody body = response.body()) {
                    // A non-2xx status or a missing body is turned into an IOException so that one
                    // catch handles every failure.
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    save(body, file, listener);
                    // Posted only after save has returned, so this runs after all the progress
                    // posts already queued on the same Handler.
                    sMainHandler.post(() -> listener.onSuccess(file));
                } catch (IOException e) {
                    // Removes a partial file. If the request failed before any write, the file may
                    // not exist and delete simply returns false.
                    file.delete();
                    sMainHandler.post(listener::onFail);
                }
            }
        });
    }

    private static void save(ResponseBody body, File file, OnDownloadListener listener) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // contentLength is -1 when the length is unknown. Then total > 0 fails and no progress is
        // reported, only the final result.
        long total = body.contentLength();
        long done = 0;
        // Starting at -1 means the first chunk always reports, even when its percentage rounds
        // down to 0.
        int lastProgress = -1;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (total > 0) {
                    // The product is computed in long arithmetic, so large files don't overflow.
                    // Example: 4,096 of 8,192,000 bytes gives 0, and 4,096,000 gives 50. Posting
                    // only on a change caps the posts at 101.
                    final int progress = (int) (done * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        sMainHandler.post(() -> listener.onProgress(progress));
                    }
                }
            }
        }
    }

    public interface OnDownloadListener {
        void onSuccess(File file);

        void onProgress(int progress);

        void onFail();
    }
}
