/*
 * Static helpers and shared constants for the app. The constants cover preference keys, package
 * names of video-call apps and recording setting keys. The helpers start a service, reschedule it,
 * or check whether it runs; store a string list as JSON in one private preferences file; format
 * byte counts; and share a file through a FileProvider. saveList and getList use the same file and
 * key, so a list written by one is read back by the other. Public static fields hold mutable state
 * shared across the whole process.
 */
package com.fenbevio.quickvideocallrec.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.List;

public final class Util {
    public static final class Constants {
        //REC METHODS
        public static final String F_REC_APP = "service_float";
        public static final String F_VIDEO_CALL = "video_service";
        public static final String F_DIALOG = "dialog";
        public static final String F_SCREENSHOT = "screenshot";
        public static final String BUBBLE_STOP = "bubble_stoped";

        /**
         * Name of the single private preferences file that saveList and getList both open.
         */
        public static final String SHARED_PREF = "shared_pref";
        public static final String SERVICE_RUNNING = "service_enable";
        public static final String SCREENSHOT_SERVICE_RUNNING = "screenshot_service_enable";
        public static final String LIST = "list";
        public static final String PATH = "path";
        public static final String FROM = "from";
        public static final String INCLUDE_WHATSAPP = "include_whatsapp";
        public static final String INCLUDE_VIBER = "include_viber";
        public static final String INCLUDE_FACEBOOK = "include_facebook";
        public static final String INCLUDE_DUO = "include_duo";

        //VIDEO CALL PACKAGES
        public static final String WHATSAPP = "com.whatsapp";
        public static final String WHATSAPP_2 = "com.whatsapp.w4b";
        public static final String VIBER = "com.viber.voip";
        public static final String FACEBOOK_MESSENGER = "com.facebook.orca";
        public static final String GOOGLE_DUO = "com.google.android.apps.tachyon";
        public static final String GOOGLE_DUO_2 = "com.google.android.gms";

        //RECORD
        public static final String RES = "Resolution";
        public static final String COUNT = "Countdown";
        public static final String BIT = "Bitrate";
        public static final String FPS = "FPS";

    }

    /**
     * From API 26 the service is started as a foreground service, so it must call startForeground
     * soon after starting or the system stops it.
     */
    public static void startService(Context c, Class<? extends Service> clz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            c.startForegroundService(new Intent(c, clz));
        } else {
            c.startService(new Intent(c, clz));
        }
    }

    /**
     * Sets a one-shot wake-up alarm that starts clz about ten seconds from now through a
     * PendingIntent with request code 0.
     */
    public static void restartService(Context c, Class<?> clz) {
        Intent restartService = new Intent(c.getApplicationContext(), clz);
        PendingIntent restartServicePI = PendingIntent.getService(
                c.getApplicationContext(), 0, restartService, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // For example, if the current time is 12:00:00, the alarm fires at 12:00:10 wall-clock
        // time and wakes the device if needed.
        calendar.add(Calendar.SECOND, 10);
        alarmService.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), restartServicePI);
    }

    /**
     * Compares fully qualified class names with every service the system reports. From API 26 only
     * the caller's own services are reported, so this is meaningful only for this app's services.
     */
    public static boolean isMyServiceRunning(Context c, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void saveList(Context c, List<String> list) {
        SharedPreferences.Editor shared_pref = c.getSharedPreferences(Constants.SHARED_PREF, Context.MODE_PRIVATE).edit();
        String json = new Gson().toJson(list);
        shared_pref.putString(Constants.LIST, json);
        // commit writes synchronously on the calling thread before it returns, unlike apply.
        shared_pref.commit();
    }

    public static List<String> getList(Context c) {
        SharedPreferences shared_pref = c.getSharedPreferences(Constants.SHARED_PREF, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // If no list was ever saved, json is null, and Gson returns null for null input, so
        // callers get null rather than an empty list.
        String json = shared_pref.getString(Constants.LIST, null);
        // The anonymous TypeToken subclass keeps the generic List<String> type that erasure would
        // otherwise lose.
        Type type = new TypeToken<List<String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * These values live only as long as the process and start again from their initial values
     * after a restart.
     */
    public static boolean isRecording = false;
    public static Long LAST_APP_TIME;
    public static boolean shouldIntent = true;
    public static String LAST_APP_PACKAGE;

    /**
     * Divides by 1024 step by step and stops at the first unit whose value is below 1. For
     * example, 1536 gives kb 1.5, then mb is below 1, so the result is "1.50 KB". Values under
     * 1024 keep the raw double, as in "512.0 B". GB is the largest unit.
     */
    public static String bytesToHumanRead(double bytes) {
        String hbytes;

        double kb = bytes / 1024;
        if (kb < 1) {
            hbytes = bytes + " B";
        } else {
            double mb = kb / 1024;
            if (mb < 1) {
                // String.format uses the default locale, so the decimal separator may be a comma.
                hbytes = String.format("%.2f", kb) + " KB";
            } else {
                double gb = mb / 1024;
                if (gb < 1) {
                    hbytes = String.format("%.2f", mb) + " MB";
                } else {
                    hbytes = String.format("%.2f", gb) + " GB";
                }
            }
        }

        return hbytes;
    }

    public static void shareIntent(Context c, String path, String type) {
        File fileWithinMyDir = new File(path);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // The authority must match a provider declared with this package name plus ".provider".
        // getUriForFile throws IllegalArgumentException for a file outside that provider's
        // configured paths.
        Uri uriFromFile = FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".provider", fileWithinMyDir);
        share.setDataAndType(uriFromFile, type);
        share.putExtra(Intent.EXTRA_STREAM, uriFromFile);
        // Without this grant the receiving app could not read the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        c.startActivity(Intent.createChooser(share, "Share with"));
    }


}
