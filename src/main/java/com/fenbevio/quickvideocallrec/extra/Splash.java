/*
 * Shows a full-screen splash with an animated loader while it gathers fifteen string ids, then
 * opens StartActivity after giving an app-open ad a chance to show. The ids start as the values
 * stored in the "bdcPref" preferences, with "11" as the default, and when a network is up they are
 * overwritten from a remote text list fetched with OkHttp, saved back, and kept in public static
 * fields. A failed call, a bad status, a parsed reply, no network or an error while setting up the
 * request all lead to next(). next() may first run the ConsentSDK check for EEA users who have not
 * yet answered, and then goToMain() starts a 30-second timer. Each second the timer checks for
 * lost network, a failed ad load or a ready ad, and when it runs out it shows the ad if there is
 * one.
 */
package com.fenbevio.quickvideocallrec.extra;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.bumptech.glide.Glide;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.activity.MyApp;
import com.fenbevio.quickvideocallrec.utils.HelperResizer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Splash extends AppCompatActivity {

    /**
     * Whole seconds left on the ad wait timer, rounded up in onTick; goToMain and onFinish set it
     * back to 0.
     */
    private long secondsRemaining;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor myEdit;

    /**
     * These fifteen ids are public statics, so they can be read without an instance. Each starts
     * at "11", the same fallback getOnlineIds passes to getString, and keeps that value until the
     * preferences or the server give another.
     */
    public static String video_alloption_banner = "11";
    public static String video_enablealloption_banner = "11";
    public static String video_addapplist__banner = "11";
    public static String video_selectapplist_detail = "11";
    public static String fullscreen_preload = "11";
    public static String video_addapp_intertia = "11";
    public static String video_start_intertia = "11";
    public static String video_enableserviceback_intertia = "11";
    public static String appopensplash = "11";
    public static String video_setting_native = "11";
    public static String video_start_native = "11";
    public static String video_enableservice_native = "11";
    public static String video_screenshotservice_native = "11";
    public static String appopen = "11";
    public static String pubid = "11";

    /**
     * Rebuilt on every next() call with the current pubid, so it can only pick up the fetched
     * value after getOnlineIds has run.
     */
    private ConsentSDK consentSDK;
    /**
     * Kept so onDestroy can cancel a countdown that is still running.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
        ImageView imageView = findViewById(R.id.imageView3);
        Glide.with(this).asGif().load(R.drawable.loader).into(imageView);

        // The fetch is asynchronous, so setLayout runs right away and the loader GIF animates
        // while the request is in flight.
        getOnlineIds();
        setLayout();

    }

    private void setLayout() {

        HelperResizer.getheightandwidth(this);
        HelperResizer.setWidth(this, findViewById(R.id.top_logo), 933);
        HelperResizer.setMargin(findViewById(R.id.top_logo), 0, 125, 0, 0);
        HelperResizer.setWidth(this, findViewById(R.id.imageView3), 300);
    }

    private void getOnlineIds() {
        // Stored values are read first, so with no network or a failed request next() still runs
        // with the ids saved by the last good fetch, or with "11" on first launch.
        sharedPreferences = getSharedPreferences("bdcPref", Context.MODE_PRIVATE);
        myEdit = sharedPreferences.edit();

        video_alloption_banner = sharedPreferences.getString("video_alloption_banner", "11");
        video_enablealloption_banner = sharedPreferences.getString("video_enablealloption_banner", "11");
        video_addapplist__banner = sharedPreferences.getString("video_addapplist__banner", "11");
        video_selectapplist_detail = sharedPreferences.getString("video_selectapplist_detail", "11");
        fullscreen_preload = sharedPreferences.getString("fullscreen_preload", "11");
        video_addapp_intertia = sharedPreferences.getString("video_addapp_intertia", "11");
        video_start_intertia = sharedPreferences.getString("video_start_intertia", "11");
        video_enableserviceback_intertia = sharedPreferences.getString("video_enableserviceback_intertia", "11");
        appopensplash = sharedPreferences.getString("appopensplash", "11");
        video_setting_native = sharedPreferences.getString("video_setting_native", "11");
        video_start_native = sharedPreferences.getString("video_start_native", "11");
        video_enableservice_native = sharedPreferences.getString("video_enableservice_native", "11");
        video_screenshotservice_native = sharedPreferences.getString("video_screenshotservice_native", "11");
        appopen = sharedPreferences.getString("appopen", "11");
        pubid = sharedPreferences.getString("pubid", "11");

        // The fetch is tried only when the active network is connected; otherwise the cached ids
        // are used at once.
        if (isNetworkAvailable()) {
            try {
                // The call is enqueued, so the callbacks below run on an OkHttp worker thread, not
                // on the main thread.
                OkHttpClient client = new OkHttpClient();

                String strurl = getResources().getString(R.string.strurl);
                Request request = new Request.Builder().url(strurl).build();

                client.newCall(request).enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        // next() builds the consent dialog and starts a CountDownTimer, and both
                        // need the main thread, so each callback path posts it with runOnUiThread.
                        Splash.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Splash.this.next();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            // Continue with the cached ids so the splash does not get stuck
                            Splash.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Splash.this.next();
                                }
                            });
                            // The body is never read on this path, so the response is closed here
                            // to release it.
                            response.close();
                            throw new IOException("Unexpected code " + response);
                        } else {

                            Headers responseHeaders = response.headers();
                            for (int i = 0, size = responseHeaders.size(); i < size; i++) {

                                // Prints each response header to standard output; parsing does not
                                // depend on it.
                                System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));

                            }

                            // The trimmed body is a flat list: entries are split on '#', and each
                            // key is split from its value on '$'. For "pubid$ab#appopen$cd" the
                            // loop sets pubid to "ab" and appopen to "cd". An empty body gives one
                            // empty entry, which the length check then skips.
                            String responseData = response.body().string().trim();

                            String[] entries = responseData.split("#");

                            for (int i = 0; i < entries.length; i++) {
                                // split takes a regex, so '$' (an end anchor) is escaped to split
                                // on the literal character. An entry like "pubid$" splits to one
                                // part, because trailing empty parts are dropped, and is skipped;
                                // any parts after the second are ignored.
                                String[] keyValue = entries[i].split("\\$");
                                // Keys that match no case, and entries with no value, are ignored
                                // and leave the field as it was.
                                if (keyValue.length < 2) {
                                    continue;
                                }
                                // Keys and values are trimmed, so spaces or newlines around '#'
                                // and '$' do not break matching.
                                switch (keyValue[0].trim()) {
                                    case "video_alloption_banner":
                                        video_alloption_banner = keyValue[1].trim();
                                        break;
                                    case "video_enablealloption_banner":
                                        video_enablealloption_banner = keyValue[1].trim();
                                        break;
                                    case "video_addapplist__banner":
                                        video_addapplist__banner = keyValue[1].trim();
                                        break;
                                    case "video_selectapplist_detail":
                                        video_selectapplist_detail = keyValue[1].trim();
                                        break;
                                    case "fullscreen_preload":
                                        fullscreen_preload = keyValue[1].trim();
                                        break;
                                    case "video_addapp_intertia":
                                        video_addapp_intertia = keyValue[1].trim();
                                        break;
                                    case "video_start_intertia":
                                        video_start_intertia = keyValue[1].trim();
                                        break;
                                    case "video_enableserviceback_intertia":
                                        video_enableserviceback_intertia = keyValue[1].trim();
                                        break;
                                    case "appopensplash":
                                        appopensplash = keyValue[1].trim();
                                        break;
                                    case "video_setting_native":
                                        video_setting_native = keyValue[1].trim();
                                        break;
                                    case "video_start_native":
                                        video_start_native = keyValue[1].trim();
                                        break;
                                    case "video_enableservice_native":
                                        video_enableservice_native = keyValue[1].trim();
                                        break;
                                    case "video_screenshotservice_native":
                                        video_screenshotservice_native = keyValue[1].trim();
                                        break;
                                    case "appopen":
                                        appopen = keyValue[1].trim();
                                        break;
                                    case "pubid":
                                        pubid = keyValue[1].trim();
                                        break;
                                }
                            }

                            // All fifteen fields are written back, not only the ones the reply
                            // named, so the stored set matches the current statics.
                            myEdit.putString("video_alloption_banner", video_alloption_banner);
                            myEdit.putString("video_enablealloption_banner", video_enablealloption_banner);
                            myEdit.putString("video_addapplist__banner", video_addapplist__banner);
                            myEdit.putString("video_selectapplist_detail", video_selectapplist_detail);
                            myEdit.putString("fullscreen_preload", fullscreen_preload);
                            myEdit.putString("video_addapp_intertia", video_addapp_intertia);
                            myEdit.putString("video_start_intertia", video_start_intertia);
                            myEdit.putString("video_enableserviceback_intertia", video_enableserviceback_intertia);
                            myEdit.putString("appopensplash", appopensplash);
                            myEdit.putString("video_setting_native", video_setting_native);
                            myEdit.putString("video_start_native", video_start_native);
                            myEdit.putString("video_enableservice_native", video_enableservice_native);
                            myEdit.putString("video_screenshotservice_native", video_screenshotservice_native);
                            myEdit.putString("appopen", appopen);
                            myEdit.putString("pubid", pubid);

                            // commit writes synchronously, which blocks only the OkHttp worker
                            // thread, so the values are saved before next() is posted.
                            myEdit.commit();

                            Splash.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Splash.this.next();
                                }
                            });

                        }
                    }
                });
            } catch (Exception e) {
                // Reached if building the request throws, for example when Request.Builder rejects
                // the URL string; the splash then goes on with the cached ids.
                next();
            }
        } else {
            next();
        }


    }

    void next() {

        // Built here rather than in onCreate so the SDK gets the pubid the fetch may have just
        // replaced.
        initConsentSDK(getApplicationContext());

        // The consent form is shown only when all three hold: no earlier answer saved in
        // "consentpreff", a connected network, and a location the SDK reports as inside the EEA.
        // Any other case goes straight to goToMain.
        if (!isConsentDone() && isNetworkAvailable() &&
                ConsentSDK.isUserLocationWithinEea(getApplicationContext())) {

            consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                @Override
                public void onResult(boolean isRequestLocationInEeaOrUnknown) {

                    // The answer is marked done whatever the result, so later launches skip the
                    // check. The dialog is dismissed through the Builder's static field before
                    // moving on.
                    setPref();
                    ConsentSDK.Builder.dialog.dismiss();

                    goToMain();

                }
            });
        } else {
            goToMain();
        }

    }

    public void goToMain() {

        // Resets the counter before a new countdown starts.
        secondsRemaining = 0;
        // A load is requested only when no ad is ready; the timer below then waits up to 30
        // seconds for the load to succeed or fail.
        if (!((MyApp) getApplication()).appOpenAdManager.isAdAvailable()) {
            ((MyApp) getApplication()).appOpenAdManager.loadAd(Splash.this);
        }

        createTimer(30);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void initConsentSDK(Context context) {

        // Each call replaces any earlier instance.
        consentSDK = new ConsentSDK.Builder(this)
                .addCustomLogTag("CUSTOM_TAG") // Add custom tag Optional
                .addPublisherId(pubid)// Add your admob publisher id
                .build();
    }

    void setPref() {
        SharedPreferences.Editor sharedPref = getSharedPreferences(
                "consentpreff", Context.MODE_PRIVATE).edit();

        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // isConsentDone sees true right away in this process.
        sharedPref.putBoolean("isDone", true);
        sharedPref.apply();
    }

    boolean isConsentDone() {
        SharedPreferences sh = getSharedPreferences("consentpreff", MODE_PRIVATE);
        return sh.getBoolean("isDone", false);
    }

    private void createTimer(long seconds) {
        countDownTimer =
                new CountDownTimer(seconds * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rounds up to whole seconds. With seconds at 30, the first tick, near
                        // 30000 ms, gives 30 or 31, which is not below 30, so the checks below
                        // only act from the next tick on; near 28998 ms that gives 28 + 1 = 29.
                        secondsRemaining = millisUntilFinished / 1000 + 1;


                        // The checks run in order: offline first, then a failed ad load, then a
                        // ready ad. Each branch calls cancel(), so onFinish does not run as well.
                        if (secondsRemaining < seconds && !isNetworkAvailable()) {
                            // MyApp.needToShow is cleared before every hand-off to StartActivity,
                            // both in these branches and in the ad completion listeners.
                            MyApp.needToShow = false;
                            navigateToStart();
                            cancel();
                        }
                        else if (secondsRemaining < seconds &&
                                ((MyApp) getApplication()).appOpenAdManager.isFaildLoadingAd()) {
                            MyApp.needToShow = false;
                            ((MyApp) getApplication()).appOpenAdManager.isFaildLoadingAd = false;
                            navigateToStart();
                            cancel();
                        }
                        else if (secondsRemaining < seconds &&
                                ((MyApp) getApplication()).appOpenAdManager.isAdAvailable()) {

                            // Here navigation waits for the ad to finish through the listener,
                            // while cancel() runs right after the show call so the timer stops
                            // while the ad is up.
                            Application application = getApplication();
                            if (!(application instanceof MyApp)) {
                                MyApp.needToShow = false;
                                navigateToStart();
                                cancel();
                                return;
                            }

                            ((MyApp) application)
                                    .showAdIfAvailable(
                                            Splash.this,
                                            new MyApp.OnShowAdCompleteListener() {
                                                @Override
                                                public void onShowAdComplete() {
                                                    MyApp.needToShow = false;
                                                    navigateToStart();
                                                }
                                            });
                            cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Reached only when no onTick branch and no onDestroy cancelled the timer
                        // within the countdown. The same kind of completion listener opens
                        // StartActivity once the ad flow ends.
                        secondsRemaining = 0;

                        Application application = getApplication();
                        // An application that is not a MyApp gets no ad and goes straight to
                        // StartActivity.
                        if (!(application instanceof MyApp)) {
                            MyApp.needToShow = false;
                            navigateToStart();
                            return;
                        }

                        ((MyApp) application)
                                .showAdIfAvailable(
                                        Splash.this,
                                        new MyApp.OnShowAdCompleteListener() {
                                            @Override
                                            public void onShowAdComplete() {
                                                MyApp.needToShow = false;
                                                navigateToStart();
                                            }
                                        });
                    }
                };

        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        // A splash left before its timer ends opens nothing later.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void navigateToStart() {
        // finish() removes the splash from the back stack, so Back from StartActivity does not
        // return here.
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }
}
