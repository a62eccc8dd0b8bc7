package com.fenbevio.quickvideocallrec.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenbevio.quickvideocallrec.interfaces.OnScreenShoot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the screen-capture token that Empty hands over and takes single screenshots with it into
 * Downloads/All Video Recorder/Screenshot.
 */
public class ScreenshotManager {

    private static ScreenshotManager instance;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    private ScreenshotManager() {
    }

    public static ScreenshotManager getInstance() {
        if (instance == null) {
            instance = new ScreenshotManager();
        }
        return instance;
    }

    public void setMediaProjectionResult(Context context, int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mediaProjection = manager.getMediaProjection(resultCode, data);
        if (mediaProjection != null) {
            // From Android 14 a callback must be registered before a virtual display is made; a
            // projection stopped by the system is dropped.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    mediaProjection = null;
                }
            }, null);
        }
    }

    public boolean hasProjection() {
        return mediaProjection != null;
    }

    /**
     * Mirrors the screen into an ImageReader, keeps the first frame as a PNG and releases the
     * display again; the path reaches onScreenShoot on the calling thread's looper.
     */
    public void takeScreenshot(Context context, OnScreenShoot onScreenShoot) {
        DisplayMetrics met = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(met);
        int width = met.widthPixels;
        int height = met.heightPixels;
        ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(reader -> {
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            // Rows may be padded, so the bitmap is as wide as a row and cut to the screen after.
            Image.Plane plane = image.getPlanes()[0];
            int rowPadding = plane.getRowStride() - plane.getPixelStride() * width;
            Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(plane.getBuffer());
            image.close();
            reader.setOnImageAvailableListener(null, null);
            virtualDisplay.release();
            reader.close();

            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "All Video Recorder", "Screenshot");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(bitmap, 0, 0, width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            onScreenShoot.onScreenShotTaken(file.getAbsolutePath());
        }, null);
        virtualDisplay = mediaProjection.createVirtualDisplay("Screenshot", width, height, met.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
    }
}
