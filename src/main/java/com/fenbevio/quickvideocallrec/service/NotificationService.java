package com.fenbevio.quickvideocallrec.service;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.fenbevio.quickvideocallrec.utils.Util;

/**
 * Keeps the package and post time of the latest notification in static Util fields, where other
 * parts of the app can read them.
 */
public class NotificationService extends NotificationListenerService {

    private static final String TAG = "NotificationService";

    public NotificationService() {

    }


    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        parseNotification(sbn);
    }

    /**
     * Each posted notification overwrites the fields, so they only ever hold the most recent one.
     * Entries whose Notification is null are skipped.
     */
    private void parseNotification(StatusBarNotification sbn) {
        if (sbn.getNotification() != null) {

            Util.LAST_APP_PACKAGE = sbn.getPackageName();
            Util.LAST_APP_TIME = sbn.getPostTime();

            Log.i(TAG, "parseNotification: package " + Util.LAST_APP_PACKAGE);
            Log.i(TAG, "parseNotification: time " + Util.LAST_APP_TIME);
        }
    }

    /**
     * Asks Util to restart this service when the task is removed or the service is destroyed, so
     * listening continues.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Util.restartService(this, NotificationService.class);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Util.restartService(this, NotificationService.class);
        super.onDestroy();
    }
}
