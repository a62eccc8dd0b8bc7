package com.fenbevio.quickvideocallrec.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.activity.Empty;
import com.fenbevio.quickvideocallrec.utils.ScreenshotManager;
import com.fenbevio.quickvideocallrec.utils.Util;

import java.util.Locale;

/**
 * Bubble over other apps: started from SelectApp it records and stops, and while the screenshot
 * service is on with a capture token it takes screenshots.
 */
public class ServiceFloating extends Service {

    /**
     * Static so Empty can post the running-time runnable once the recording has started; both
     * exist from onCreate on.
     */
    public static Handler handler;
    public static Runnable runnable;
    /**
     * Set from the boolean extra "from" of the latest start; true means started from SelectApp.
     */
    public static boolean fromSelectApp;
    private WindowManager windowManager;
    private View bubble;
    private int seconds;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        bubble = LayoutInflater.from(this).inflate(R.layout.floating_bubble, null);
        TextView timeText = bubble.findViewById(R.id.bubble_time);

        handler = new Handler(Looper.getMainLooper());
        // Shows the running time once a second while RecordService records, then hides it.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (RecordService.running) {
                    timeText.setVisibility(View.VISIBLE);
                    timeText.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
                    seconds++;
                    handler.postDelayed(this, 1000);
                } else {
                    seconds = 0;
                    timeText.setVisibility(View.GONE);
                }
            }
        };

        bubble.findViewById(R.id.bubble_rec).setOnClickListener(v -> {
            seconds = 0;
            startActivity(new Intent(this, Empty.class)
                    .putExtra(Util.Constants.FROM, Util.Constants.F_REC_APP)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
        bubble.findViewById(R.id.bubble_stop).setOnClickListener(v -> {
            if (Empty.recordService != null && Empty.recordService.isRunning()) {
                Empty.recordService.stopRecording();
                stopService(new Intent(this, RecordService.class));
                startActivity(new Intent(this, Empty.class)
                        .putExtra(Util.Constants.FROM, Util.Constants.F_DIALOG)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        bubble.findViewById(R.id.bubble_shot).setOnClickListener(v ->
                ScreenshotManager.getInstance().takeScreenshot(this, path ->
                        Toast.makeText(this, "Screenshot saved " + path, Toast.LENGTH_SHORT).show()));
        bubble.findViewById(R.id.bubble_close).setOnClickListener(v -> stopSelf());

        // TYPE_APPLICATION_OVERLAY exists from API 26; older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        params.y = 200;
        windowManager.addView(bubble, params);
    }

    /**
     * Record and stop show only when started from SelectApp; the screenshot button only while
     * the screenshot service is on and ScreenshotManager holds a capture.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        fromSelectApp = intent.getBooleanExtra(Util.Constants.FROM, false);
        int recVisibility = fromSelectApp ? View.VISIBLE : View.GONE;
        bubble.findViewById(R.id.bubble_rec).setVisibility(recVisibility);
        bubble.findViewById(R.id.bubble_stop).setVisibility(recVisibility);
        boolean shotOn = getSharedPreferences(Util.Constants.SHARED_PREF, Context.MODE_PRIVATE)
                .getBoolean(Util.Constants.SCREENSHOT_SERVICE_RUNNING, false);
        bubble.findViewById(R.id.bubble_shot).setVisibility(
                shotOn && ScreenshotManager.getInstance().hasProjection() ? View.VISIBLE : View.GONE);
        // Not sticky, so the service is never restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable);
        windowManager.removeView(bubble);
        // ScreenShotActivity listens for this to turn its switch off.
        sendBroadcast(new Intent(Util.Constants.BUBBLE_STOP).setPackage(getPackageName()));
        super.onDestroy();
    }
}
