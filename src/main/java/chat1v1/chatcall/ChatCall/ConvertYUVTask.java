/*
 * Converts one camera frame from separate Y, U and V planes into an ARGB bitmap on a background
 * thread, then saves it as a JPEG and reports the file path. The constructor snapshots the plane
 * bytes. doInBackground builds the bitmap from 2x2 pixel blocks that each share one U and V
 * sample. onPostExecute rotates the bitmap by a quarter turn whose direction depends on
 * setShowFrontCamera. It then shrinks the JPEG to about 200 KB, writes it under the app's Tmp
 * directory and hands the path to the listener.
 */
package chat1v1.chatcall.ChatCall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ig.live.chat.call.app.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ConvertYUVTask extends AsyncTask<Integer, Integer, Bitmap> {
    private static final String TAG = "ConvertYUVTask";

    /**
     * Plane copies taken in the constructor, so the caller's ByteBuffers can be reused once the
     * task is built.
     */
    private byte[] yBuffer;
    private byte[] uBuffer;
    private byte[] vBuffer;
    private int mWidth;
    private int mHeight;

    private boolean mShowFrontCamera;
    private IOnConvertListener mIOnConvertListener;

    /**
     * Reading with get consumes each buffer, leaving its position at its limit.
     */
    public ConvertYUVTask(ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane, int width, int height) {
        byte[] yBytes = new byte[yPlane.remaining()];
        yPlane.get(yBytes, 0, yBytes.length);

        byte[] uBytes = new byte[uPlane.remaining()];
        uPlane.get(uBytes, 0, uBytes.length);

        byte[] vBytes = new byte[vPlane.remaining()];
        vPlane.get(vBytes, 0, vBytes.length);

        yBuffer = yBytes;
        uBuffer = uBytes;
        vBuffer = vBytes;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // Width and height must be even: each pass reads column i+1 and row i+mWidth.
        if (yBuffer != null && yBuffer.length > 0) {
            int ij = 0;

            if (mWidth < 0) {
                mWidth = -mWidth;
            }
            if (mHeight < 0) {
                mHeight = -mHeight;
            }

            if (mWidth * mHeight <= 0) {
                return null;
            }
            int[] rgba = new int[mWidth * mHeight * 3 / 2];
            // i walks the upper row of each block; ij indexes the block's shared chroma sample.
            // Trace for width 4: at i=2, i+2=4 is a multiple of 4, so i jumps to 6 and the loop
            // step lands on 8, the start of the third row.
            for (int i = 0; i < mWidth * mHeight; i += 2) {
                int y0 = yBuffer[i] & 0xff;
                // Luma starts at 16, so it is shifted to zero and negatives are clamped before
                // scaling.
                y0 -= 16;
                if (y0 < 0) {
                    y0 = 0;
                }

                int y1 = yBuffer[i + 1] & 0xff;
                y1 -= 16;
                if (y1 < 0) {
                    y1 = 0;
                }

                int y2 = yBuffer[i + mWidth] & 0xff;
                y2 -= 16;
                if (y2 < 0) {
                    y2 = 0;
                }
                int y3 = yBuffer[i + mWidth + 1] & 0xff;
                y3 -= 16;
                if (y3 < 0) {
                    y3 = 0;
                }

                int u = (uBuffer[ij] & 0xff);
                int v = (vBuffer[ij] & 0xff);
                // Chroma is centred on 128, making u and v signed.
                u -= 128;
                v -= 128;

                rgba[i] = convertYUVtoARGB(y0, u, v);
                rgba[i + 1] = convertYUVtoARGB(y1, u, v);
                rgba[i + mWidth] = convertYUVtoARGB(y2, u, v);
                rgba[i + mWidth + 1] = convertYUVtoARGB(y3, u, v);
                // at the end of a row, skip the next row (already filled as the 2x2 block's lower half)
                if (i != 0 && (i + 2) % mWidth == 0) {
                    i += mWidth;
                }
                ij++;
            }
            Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            // Only the first mWidth*mHeight entries of rgba are read here.
            bitmap.setPixels(rgba, 0, mWidth, 0, 0, mWidth, mHeight);
            return bitmap;
        }
        return null;
    }

    // fixed-point conversion, channels are kept with 10 fractional bits
    private int convertYUVtoARGB(int y, int u, int v) {
        int r, g, b;

        // Coefficients are the usual conversion factors times 1024, such as 1192 ≈ 1.164*1024.
        int yScaled = y * 1192;
        r = yScaled + 1634 * v;
        g = yScaled - 833 * v - 400 * u;
        b = yScaled + 2066 * u;
        // 262143 is 2^18-1, the largest value with 8 integer bits above the 10 fractional ones.
        // For y=219 and u=v=0, r=261048, which shifts down to 254 in every channel.
        r = r > 262143 ? 262143 : r < 0 ? 0 : r;
        g = g > 262143 ? 262143 : g < 0 ? 0 : g;
        b = b > 262143 ? 262143 : b < 0 ? 0 : b;

        // Each shift moves bits 10–17 of the channel into its byte of the packed pixel, and the
        // mask drops the fraction.
        r = (r << 6) & 0xff0000;
        g = (g >> 2) & 0xff00;
        b = (b >> 10) & 0xff;

        return 0xff000000 | r | g | b;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        try {
            if (bitmap != null && bitmap.getRowBytes() * bitmap.getHeight() > 0) {
                // A 90 degree turn swaps the bitmap's width and height.
                if (mShowFrontCamera) {
                    bitmap = rotaingImageView(-90, bitmap);
                } else {
                    bitmap = rotaingImageView(90, bitmap);
                }

                String pictureName = System.currentTimeMillis() + "-capture.jpg";
                // A null context makes getRootDir fall back to the application instance.
                String pictureDirPath = getTempDir(null);
                String picturePath = pictureDirPath + pictureName;

                boolean written = compressFile(picturePath, bitmap, 90);
                Log.e(TAG, "pictureCapture: -------- " + picturePath);

                // The listener is called only after a successful write. Any exception in this
                // block is printed and the callback is skipped.
                if (written && !TextUtils.isEmpty(picturePath) && mIOnConvertListener != null) {
                    mIOnConvertListener.pictureCapture(picturePath);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Read in onPostExecute, so it must be set before the task finishes.
     */
    public void setShowFrontCamera(boolean showFrontCamera) {
        mShowFrontCamera = showFrontCamera;
    }

    public static String getTempDir(Context context) {
        String dir = getRootDir(context) + "/Tmp";
        File tmpDir = new File(dir);
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        // The trailing separator lets callers append a file name directly.
        return tmpDir.getAbsolutePath() + File.separator;
    }

    public static String getRootDir(Context context) {
        if (context == null) {
            context = MyApp.get();
        }
        String cachePath = null;
        // The external directory is used only if it already exists, otherwise internal app storage
        // is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File cacheDir = context.getExternalFilesDir("Lihai");
            if (cacheDir != null && cacheDir.exists()) {
                cachePath = cacheDir.getPath();
            }
            Log.i(TAG, "getExternalFilesDir: " + cachePath);
        }
        if (TextUtils.isEmpty(cachePath)) {
            cachePath = context.getFilesDir().getPath();
            Log.i(TAG, "getFilesDir cachePath: " + cachePath);
        }
        return cachePath;
    }

    /** Answers whether the picture was written. */
    private boolean compressFile(String filePath, Bitmap bitmap, int size) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int quality = size;// JPG图片的质量[0-100],100最高
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            // Integer division means the loop runs while the output is 201 KB or more. Starting at
            // 90, it tries 80, 70 and so on. If quality falls below 0, compress throws, which is
            // caught and returns false.
            while ((os.toByteArray().length / 1024) > 200) {
                os.reset();
                quality -= 10;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            }
            write(filePath, os.toByteArray());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void write(String file, byte[] data) throws IOException {
        // Try-with-resources closes the stream even when writing fails, and an existing file is
        // overwritten.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
            fos.flush();
        }
    }

    public void setIOnConvertListener(IOnConvertListener iOnConvertListener) {
        this.mIOnConvertListener = iOnConvertListener;
    }

    /**
     * 旋转某图片
     */
    private Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        //旋转图片 动作
        Matrix matrix = new Matrix();
        // createBitmap with filtering returns a new bitmap holding the rotated pixels.
        matrix.postRotate(angle);
        // 创建新的图片
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
    }

    /**
     * Receives the absolute path of the saved JPEG on the main thread.
     */
    public interface IOnConvertListener {
        void pictureCapture(String picturePath);
    }

}
