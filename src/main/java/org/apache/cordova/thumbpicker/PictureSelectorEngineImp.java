/*
 * Supplies the picture selector with an image engine that loads every image by parsing the path as
 * a URI and calling ImageView.setImageURI. No image-loading library is involved. The result
 * listener it returns only logs, so selections arriving here are not passed on.
 */
package org.apache.cordova.thumbpicker;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.PictureSelectorEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

import java.util.List;

/**
 * The engine the picture selector asks MyApp for: images are shown straight from their URI.
 */
public class PictureSelectorEngineImp implements PictureSelectorEngine {

    private static final String TAG = "PictureSelectorEngine";

    @Override
    public ImageEngine createEngine() {
        // setImageURI decodes on the calling thread. In the long-image overload, only the plain
        // ImageView is set; the SubsamplingScaleImageView and callback arguments are not used.
        return new ImageEngine() {
            @Override
            public void loadImage(Context context, String url, ImageView imageView) {
                imageView.setImageURI(Uri.parse(url));
            }

            @Override
            public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
                imageView.setImageURI(Uri.parse(url));
            }

            @Override
            public void loadFolderImage(Context context, String url, ImageView imageView) {
                imageView.setImageURI(Uri.parse(url));
            }

            @Override
            public void loadGridImage(Context context, String url, ImageView imageView) {
                imageView.setImageURI(Uri.parse(url));
            }
        };
    }

    @Override
    public OnResultCallbackListener<LocalMedia> getResultCallbackListener() {
        // Logs the number of selected items on a result and a line on cancel. Nothing else is done
        // with the list.
        return new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                Log.e(TAG, "onResult: -----> " + result.size());
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "onCancel: ----->");
            }
        };
    }
}
