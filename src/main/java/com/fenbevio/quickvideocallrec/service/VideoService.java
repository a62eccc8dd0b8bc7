package com.fenbevio.quickvideocallrec.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fenbevio.quickvideocallrec.activity.Empty;
import com.fenbevio.quickvideocallrec.utils.Util;

/**
 * Foreground service that looks once a second for a video call of an included app: a call that
 * starts opens Empty to record it, and a call that ends stops the recording.
 */
public class VideoService extends Service {

    private final static String SERVICE_NOTIFICATION_CHANNEL_ID = "com.fenbevio.quickvideocallrec.video_service";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkCall = new Runnable() {
        @Override
        public void run() {
            checkCall();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(271297, RecordService.notification(this, SERVICE_NOTIFICATION_CHANNEL_ID,
                "Video Call Service", "Video Call Recorder Running", "Waiting for a video call"));
        // A repeated start must not add a second loop.
        handler.removeCallbacks(checkCall);
        handler.post(checkCall);
        return START_STICKY;
    }

    /**
     * A call is on while the audio mode is in-communication and the latest notification came from
     * an app whose switch is on.
     */
    private void checkCall() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean callOn = audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION
                && isIncluded(Util.LAST_APP_PACKAGE);
        if (callOn) {
            // shouldIntent is set back to true by RecordService.stopRecording, so Empty opens once
            // per call.
            if (!Util.isRecording && Util.shouldIntent) {
                Util.shouldIntent = false;
                startActivity(new Intent(this, Empty.class)
                        .putExtra(Util.Constants.FROM, Util.Constants.F_VIDEO_CALL)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (Empty.recordService != null && Empty.recordService.isRunning()) {
            Empty.recordService.stopRecording();
            stopService(new Intent(this, RecordService.class));
            startActivity(new Intent(this, Empty.class)
                    .putExtra(Util.Constants.FROM, Util.Constants.F_DIALOG)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private boolean isIncluded(String packageName) {
        if (packageName == null) {
            return false;
        }
        SharedPreferences pref = getSharedPreferences(Util.Constants.SHARED_PREF, Context.MODE_PRIVATE);
        switch (packageName) {
            case Util.Constants.WHATSAPP:
            case Util.Constants.WHATSAPP_2:
                return pref.getBoolean(Util.Constants.INCLUDE_WHATSAPP, false);
            case Util.Constants.VIBER:
                return pref.getBoolean(Util.Constants.INCLUDE_VIBER, false);
            case Util.Constants.FACEBOOK_MESSENGER:
                return pref.getBoolean(Util.Constants.INCLUDE_FACEBOOK, false);
            case Util.Constants.GOOGLE_DUO:
            case Util.Constants.GOOGLE_DUO_2:
                return pref.getBoolean(Util.Constants.INCLUDE_DUO, false);
            default:
                return false;
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkCall);
        super.onDestroy();
    }
}
