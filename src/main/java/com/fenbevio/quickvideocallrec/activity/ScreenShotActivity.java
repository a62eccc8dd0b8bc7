/*
 * Lists saved screenshots and switches the floating screenshot service on or off. Each onResume
 * reloads the saved preference into the switch and rebuilds the shared file list, newest first,
 * from the Screenshot folder under Downloads/All Video Recorder. Turning the switch on goes
 * through the Empty activity. Turning it off stops the service unless
 * ServiceFloating.fromSelectApp is set. A BUBBLE_STOP broadcast, received only while the screen is
 * resumed, unchecks it. Tapping a screenshot opens ScreenshotPreview with a shared-element
 * transition, and back shows an interstitial ad before finishing when one can be shown.
 */
package com.fenbevio.quickvideocallrec.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.adapter.ScreenshotAdapter;
import com.fenbevio.quickvideocallrec.extra.Splash;
import com.fenbevio.quickvideocallrec.service.ServiceFloating;
import com.fenbevio.quickvideocallrec.utils.BounceEdgeEffect;
import com.fenbevio.quickvideocallrec.utils.HelperResizer;
import com.fenbevio.quickvideocallrec.utils.Util;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ScreenShotActivity extends AppCompatActivity {

    private AdView adView;
    private FrameLayout adContainerView;

    /**
     * The same instance is given to the adapter and sent to the preview, so it is cleared and
     * refilled in place rather than replaced.
     */
    private final List<File> list = new ArrayList<>();
    private ScreenshotAdapter adapter;
    /**
     * Assigned only in onResume. The switch listener writes through it.
     */
    private SharedPreferences.Editor editor;
    private SwitchCompat serviceSwitch;

    ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_shot);

        loadAdaptiveBanner();

        RecyclerView screenShotRecycle = findViewById(R.id.screen_shot_recycle);
        serviceSwitch = findViewById(R.id.screenshot_service_switch);

        back = findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        HelperResizer.FS(this);

        serviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // The Empty activity is opened with F_SCREENSHOT when the service is not running,
                // or when it runs with fromSelectApp set. A service already running without that
                // flag is left as it is.
                if (!Util.isMyServiceRunning(this, ServiceFloating.class)) {
                    startActivity(new Intent(this, Empty.class).putExtra(Util.Constants.FROM, Util.Constants.F_SCREENSHOT));
                } else {
                    if (ServiceFloating.fromSelectApp) {
                        startActivity(new Intent(this, Empty.class).putExtra(Util.Constants.FROM, Util.Constants.F_SCREENSHOT));
                    }
                }
            } else {
                // A service running with fromSelectApp set keeps running. Only otherwise is it
                // stopped from here.
                if (!ServiceFloating.fromSelectApp) {
                    stopService(new Intent(this, ServiceFloating.class));
                }
            }
            // The saved state follows the switch whether or not the service was started or
            // stopped.
            editor.putBoolean(Util.Constants.SCREENSHOT_SERVICE_RUNNING, isChecked);
            editor.apply();
        });

        adapter = new ScreenshotAdapter(list, (position, view) -> {
            // The tapped view's transition name is used as the shared-element name. A view without
            // one makes requireNonNull throw.
            String fileName = ViewCompat.getTransitionName(view);
            Objects.requireNonNull(fileName);
            ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, fileName);
            // Passes the tapped position and the whole list, which travels as Serializable because
            // it is an ArrayList.
            startActivity(new Intent(this, ScreenshotPreview.class).putExtra(Util.Constants.FROM, position).putExtra(Util.Constants.LIST, (Serializable) list), compat.toBundle());
        });
        screenShotRecycle.hasFixedSize();
        screenShotRecycle.setAdapter(adapter);
        screenShotRecycle.setEdgeEffectFactory(new BounceEdgeEffect(false));

        setLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the calls stay paired and the broadcast
        // only reaches a resumed screen.
        registerReceiver(broadcastReceiver, new IntentFilter(Util.Constants.BUBBLE_STOP));
        SharedPreferences preferences = getSharedPreferences(Util.Constants.SHARED_PREF, Context.MODE_PRIVATE);
        // editor must exist before setChecked below. setChecked runs the switch listener when the
        // state changes, and that listener uses editor.
        editor = preferences.edit();
        boolean enable_screenshot_service = preferences.getBoolean(Util.Constants.SCREENSHOT_SERVICE_RUNNING, false);
        serviceSwitch.setChecked(enable_screenshot_service);
        // Rebuilt on each resume so the grid matches the folder's current contents.
        list.clear();
        getFiles();
        adapter.setFiles(list);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unchecking runs the switch listener, which saves false. With fromSelectApp set, the
            // switch stays on.
            if (!ServiceFloating.fromSelectApp) {
                serviceSwitch.setChecked(false);
            }
        }
    };

    private void setLayout() {
        HelperResizer.setSize(serviceSwitch, 121, 67);
    }

    private void getFiles() {
        try {
            // Looks only in Downloads/All Video Recorder/Screenshot. A missing folder, or a null
            // from listFiles, leaves the list empty.
            File parentFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "All Video Recorder", "Screenshot");
            if (parentFile.exists()) {
                File[] files = parentFile.listFiles();
                if (files != null && files.length > 0) {
                    // Sorts newest first, because comparing o2 with o1 reverses the order. A file
                    // modified at 200 comes before one modified at 100.
                    Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                    list.addAll(Arrays.asList(files));
                }
            }
        } catch (Exception e) {
            // Any failure is printed, and the list keeps whatever was added before it.
            e.printStackTrace();
        }
    }

    private void loadAdaptiveBanner() {
        adContainerView = findViewById(R.id.ad_view_container);
        adContainerView.setVisibility(View.VISIBLE);
        adView = new AdView(this);
        // The same unit id is passed to the interstitial load in onBackPressed.
        adView.setAdUnitId(Splash.video_selectapplist_detail);
        adContainerView.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(ConsentSDK.getAdRequest(this));
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }



    /**
     * Finishing waits on the ad flow. With a preloaded ad, the ad is shown and finish comes from
     * its callback. Without one, an ad is loaded behind a progress dialog. When the unit id equals
     * "11" ignoring case, or anything throws, the activity finishes at once. Each path also starts
     * loading the next interstitial through HelperResizer.loadInterstitial. MyApp.needToShow is
     * set true before an ad is shown and reset when it closes or fails to show.
     */
    @Override
    public void onBackPressed() {
        try {
            if (HelperResizer.interstitialAd != null) {
                if (!Splash.video_selectapplist_detail.equalsIgnoreCase("11")) {
                    MyApp.needToShow = true;
                    // The callback is attached before show, so both dismissal and a failure to
                    // show reach finish.
                    HelperResizer.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            MyApp.needToShow = false;
                            HelperResizer.loadInterstitial(getApplicationContext());
                            finish();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            MyApp.needToShow = false;
                            HelperResizer.loadInterstitial(getApplicationContext());
                            finish();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // The static reference is cleared once the ad is on screen, so the
                            // same ad is not shown twice.
                            HelperResizer.interstitialAd = null;
                        }
                    });
                    HelperResizer.interstitialAd.show(ScreenShotActivity.this);
                } else {
                    HelperResizer.loadInterstitial(getApplicationContext());
                    finish();
                }
            } else {
                if (!Splash.video_selectapplist_detail.equalsIgnoreCase("11")) {
                    // Not cancelable, so the user cannot leave while the ad loads. It is closed
                    // both when the ad loads and when the load fails.
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setCancelable(false);
                    dialog.setMessage("Showing Ads...");
                    dialog.show();
                    InterstitialAd.load(ScreenShotActivity.this, /*interstitial id*/ Splash.video_selectapplist_detail, ConsentSDK.getAdRequest(ScreenShotActivity.this), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    MyApp.needToShow = false;
                                    HelperResizer.loadInterstitial(getApplicationContext());
                                    finish();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    MyApp.needToShow = false;
                                    HelperResizer.loadInterstitial(getApplicationContext());
                                    finish();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                }
                            });
                            // The flag is set only when the freshly loaded ad is about to be
                            // shown.
                            MyApp.needToShow = true;
                            interstitialAd.show(ScreenShotActivity.this);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // A failed load still finishes, so the user is not kept on this
                            // screen.
                            HelperResizer.loadInterstitial(getApplicationContext());
                            finish();
                        }
                    });


                } else {
                    HelperResizer.loadInterstitial(getApplicationContext());
                    finish();
                }
            }
        } catch (Exception e) {
            // Any exception falls back to a plain finish after starting a new interstitial load.
            HelperResizer.loadInterstitial(getApplicationContext());
            finish();
        }
    }

}
