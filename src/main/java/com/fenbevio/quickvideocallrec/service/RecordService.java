package com.fenbevio.quickvideocallrec.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import androidx.core.app.NotificationCompat;

import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.utils.Util;

import java.io.File;
import java.io.IOException;

/**
 * Foreground service that records the screen through a MediaProjection into an MPEG-4 file under
 * Downloads/All Video Recorder.
 */
public class RecordService extends Service {

    private static final String TAG = "RecordService";


    /**
     * These are static so other components can read the last output file and the running state
     * without binding.
     */
    public static String outputPath;
    public static boolean running;
    private final static String SERVICE_NOTIFICATION_CHANNEL_ID = "com.example.allvideorecorder.service";
    private MediaRecorder mediaRecorder;
    private int dpi;
    private Surface surface;
    private Surface previewSurface;
    private HandlerThread serviceThread;
    private Context context;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    public int width, height;
    private boolean isFromVideoService;

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    /**
     * Promotes the service to foreground on every start. START_STICKY asks the system to recreate
     * the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = notification();
        startForeground(271296, notification);
        return START_STICKY;
    }

    /**
     * In-process binder that hands out the service instance, so clients can call
     * setMediaProjection, setConfig and startRecording.
     */
    public final class RecordBinder extends Binder {
        public RecordService getRecordService() {
            return RecordService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        serviceThread = new HandlerThread("service_thread",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();
        running = false;
        mediaRecorder = new MediaRecorder();
    }

    @Override
    public void onDestroy() {
        serviceThread.quitSafely();
        super.onDestroy();
    }

    public boolean isRunning() {
        return running;
    }

    public void setMediaProjection(MediaProjection projection) {
        mediaProjection = projection;
    }

    public void setConfig(int width, int height, int dpi) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    /**
     * setMediaProjection must be called first, and a call made while already running is ignored.
     * The order matters: the recorder is prepared before its surface goes to the virtual display,
     * and start runs only once the display feeds it. A recorder that fails to prepare starts
     * nothing.
     */
    public void startRecording() {
        Log.i(TAG, "startRecording:1 ");
        if (mediaProjection == null || running) {
            return;
        }
        Log.i(TAG, "startRecording: 2");
        if (!initRec()) {
            return;
        }
        createVirtualDisplay();
        mediaRecorder.start();
        running = true;
        Util.isRecording = true;
        Log.i(TAG, "startRecording: here");
    }

    /**
     * The recorder is stopped first so the file is finalized, then the display and projection are
     * released. With mediaRecorder released and null, the next initRec builds a new recorder, and a
     * new projection must be set before recording again.
     */
    public void stopRecording() {
        if (!running) {
            return;
        }
        mediaRecorder.stop();
        mediaRecorder.release();
        mediaRecorder = null;
        if (previewSurface != null) {
            previewSurface.release();
        }
        virtualDisplay.release();
        mediaProjection.stop();
        running = false;
        Util.isRecording = false;
        Util.shouldIntent = true;

    }

    private boolean initRec() {
        SharedPreferences sharedPreferences = getSharedPreferences(Util.Constants.SHARED_PREF, Context.MODE_PRIVATE);
        // The "Resolution" preference holds a size step, and any unknown value falls to 720x1280.
        // For example, 2340 gives 1080x2340. These values replace the width and height given to
        // setConfig.
        switch (sharedPreferences.getInt(Util.Constants.RES, 720)) {
            case 240:
                width = 240;
                height = 426;
                break;
            case 480:
                width = 480;
                height = 846;
                break;
            case 720:
            default:
                width = 720;
                height = 1280;
                break;
            case 1080:
                width = 1080;
                height = 1920;
                break;
            case 2340:
                width = 1080;
                height = 2340;
                break;
        }
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }

        // On API 23 and above a persistent input surface is passed as the preview. Below that,
        // null is passed.
        previewSurface = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            previewSurface = MediaCodec.createPersistentInputSurface();
        }
        mediaRecorder.setPreviewDisplay(previewSurface);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // The default is 12e6, i.e. 12,000,000 bits/s. It is stored as a float and truncated to
        // int here.
        float bitrateFloat = sharedPreferences.getFloat(Util.Constants.BIT, (float) 12e6);
        mediaRecorder.setVideoEncodingBitRate((int) bitrateFloat);
        mediaRecorder.setVideoFrameRate(sharedPreferences.getInt(Util.Constants.FPS, 30));
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(width, height);

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "All Video Recorder");
        if (!file.exists()) {
            boolean isCreated = file.mkdirs();
            Log.i(TAG, "initRec: " + isCreated);
        }

        String fileExtension = ".mp4";
        File selectedAppDir = new File(file, "Selected App");
        if (!selectedAppDir.exists()) {
            boolean isCreated = selectedAppDir.mkdirs();
            Log.i(TAG, "initRec:2 " + isCreated);
        }
        File newFile;
        // Files go into the "Selected App" subfolder unless the video-service flag is set, in
        // which case they go directly into the base folder. Names are the current millisecond time
        // plus ".mp4", which matches the filter in RecordedVideoFragment.
        if (!isFromVideoService)
            newFile = new File(selectedAppDir, System.currentTimeMillis() + fileExtension);
        else
            newFile = new File(file, System.currentTimeMillis() + fileExtension);

        Log.d(TAG, "initRec: " + newFile);
        // outputPath changes only when the file is created here. If createNewFile throws,
        // outputPath keeps its previous value.
        if (!newFile.exists()) {
            try {
                boolean isCreated = newFile.createNewFile();
                outputPath = newFile.getAbsolutePath();
                Log.i(TAG, "initRec:3 " + isCreated);
                Log.i(TAG, "initRec: " + outputPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mediaRecorder.setOutputFile(newFile.getAbsolutePath());
        // A failure in prepare is printed and the recorder reset, so startRecording stops there
        // and a later start can set it up again.
        try {
            mediaRecorder.prepare();
            surface = mediaRecorder.getSurface();
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.reset();
            return false;
        }
        return true;
    }

    /**
     * Uses the width and height chosen in initRec, so the display matches the encoded video size.
     * dpi comes from setConfig.
     */
    private void createVirtualDisplay() {
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(),
                null, null);
    }

    public Notification notification() {
        return notification(this, SERVICE_NOTIFICATION_CHANNEL_ID, "Reminder Service",
                "Screen Recorder Running", "Service is running");
    }

    /**
     * The foreground notification of this package's services, on its own low-importance channel.
     */
    static Notification notification(Context context, String channelId, String channelName,
                                     String title, String text) {
        // A channel is required on API 26 and above. Creating a channel with an existing id again
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.WHITE);
            NotificationManager notification = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            notification.createNotificationChannel(channel);

        }

        return new NotificationCompat.Builder(context.getApplicationContext(), channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .build();
    }

    /**
     * Set this before startRecording, because initRec reads the flag to choose the folder.
     */
    public void setFromVideoService(boolean fromVideoService) {
        isFromVideoService = fromVideoService;
    }
}
