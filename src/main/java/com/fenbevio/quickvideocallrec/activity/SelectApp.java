/*
 * Lists a stored set of app package names and lets the user launch one, remove one, open the
 * recordings screen, add apps or leave. Tapping an app stops VideoService if it is running, then
 * after 500 ms starts ServiceFloating and opens that app. The add, recordings and back actions
 * each try an interstitial ad first, either the one cached in HelperResizer or one loaded on the
 * spot. They navigate only once the ad is dismissed, fails, is skipped or throws. onResume refills
 * the list from storage, dropping packages that are no longer installed, and refreshes the
 * recordings count from a folder under Downloads.
 */
package com.fenbevio.quickvideocallrec.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.adapter.SelectAppAdapter;
import com.fenbevio.quickvideocallrec.extra.Splash;
import com.fenbevio.quickvideocallrec.service.ServiceFloating;
import com.fenbevio.quickvideocallrec.service.VideoService;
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
import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectApp extends AppCompatActivity implements SelectAppAdapter.OnHold {
    /**
     * The single backing list shared with the adapter. onResume refills it and onHold removes from
     * it, each followed by setList and a notify call.
     */
    private final List<String> list = new ArrayList<>();
    private SelectAppAdapter adapter;
    private TextView sizeText;
    private FrameLayout adContainerView;
    private AdView adView;
    /**
     * Shared by the add and recordings buttons, so a tap on either one blocks the other for a
     * second; back is not debounced.
     */
    private long lastClickTime = 0;
    ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_app);
        loadAdaptiveBanner();

        RecyclerView recyclerView = findViewById(R.id.rec_app_recycle);
        sizeText = findViewById(R.id.recorded_text);
        // The click handler stops VideoService first if it is running. It then waits 500 ms on the
        // main thread before starting ServiceFloating with FROM set to true and launching the
        // tapped package.
        adapter = new SelectAppAdapter(list, getPackageManager(), position -> {
            if (Util.isMyServiceRunning(this, VideoService.class)) {
                stopService(new Intent(this, VideoService.class));
            }
            new Handler().postDelayed(() -> {
                startService(new Intent(this, ServiceFloating.class).putExtra(Util.Constants.FROM, true));
                // position is the tapped row index into list; launching assumes the package still
                // has a launch intent.
                startActivity(getPackageManager().getLaunchIntentForPackage(list.get(position)));
            }, 500);
        }, this);
        recyclerView.hasFixedSize();
        recyclerView.setAdapter(adapter);
        recyclerView.setEdgeEffectFactory(new BounceEdgeEffect(false));

        findViewById(R.id.add_app).setOnClickListener(v -> {
            // Taps within 1000 ms of the last accepted tap are ignored. For example, a tap at 5000
            // ms followed by one at 5600 ms drops the second, while one at 6100 ms passes.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();


            try {
                // The cached interstitial is used only when it exists and the banner unit id is
                // not "11". Otherwise the branch below either loads one on demand or skips ads
                // entirely.
                if (HelperResizer.interstitialAd != null && !Splash.video_selectapplist_detail.equalsIgnoreCase("11")) {
                    // needToShow is raised before the cached ad is shown and lowered again in the
                    // dismiss and show-failure callbacks.
                    MyApp.needToShow = true;
                    HelperResizer.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            MyApp.needToShow = false;
                            // A fresh interstitial is requested for the next time before RecordApp
                            // opens; the failure callback below does the same.
                            HelperResizer.loadInterstitial(getApplicationContext());
                            startActivity(new Intent(SelectApp.this, RecordApp.class));
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            MyApp.needToShow = false;
                            HelperResizer.loadInterstitial(getApplicationContext());
                            startActivity(new Intent(SelectApp.this, RecordApp.class));

                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Clearing the cached ad once it is on screen stops later taps from
                            // showing it again. They take the load-on-demand path until
                            // HelperResizer.interstitialAd is set anew.
                            HelperResizer.interstitialAd = null;
                        }
                    });
                    HelperResizer.interstitialAd.show(this);
                } else {
                    if (!Splash.video_selectapplist_detail.equalsIgnoreCase("11")) {
                        // A non-cancelable progress dialog covers the wait for the on-demand load.
                        // It is dismissed in both the loaded and the failed callbacks.
                        ProgressDialog p = new ProgressDialog(this);
                        p.setCancelable(false);
                        p.setMessage("Showing Ads...");
                        p.show();
                        // The on-demand request uses the video_enableserviceback_intertia unit id,
                        // not the banner id tested above.
                        InterstitialAd.load(this, Splash.video_enableserviceback_intertia, ConsentSDK.getAdRequest(this), new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        MyApp.needToShow = false;
                                        HelperResizer.loadInterstitial(getApplicationContext());
                                        startActivity(new Intent(SelectApp.this, RecordApp.class));
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        MyApp.needToShow = false;
                                        HelperResizer.loadInterstitial(getApplicationContext());
                                        startActivity(new Intent(SelectApp.this, RecordApp.class));

                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                    }
                                });
                                // Here needToShow is raised only after the ad has loaded, just
                                // before it is shown.
                                MyApp.needToShow = true;
                                interstitialAd.show(SelectApp.this);
                                if (p.isShowing()) {
                                    p.dismiss();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                if (p.isShowing()) {
                                    p.dismiss();
                                }
                                HelperResizer.loadInterstitial(getApplicationContext());
                                startActivity(new Intent(SelectApp.this, RecordApp.class));
                            }
                        });

                    } else {
                        // With the unit id "11", no ad is attempted; a preload is still requested
                        // and RecordApp opens at once.
                        HelperResizer.loadInterstitial(getApplicationContext());
                        startActivity(new Intent(SelectApp.this, RecordApp.class));
                    }
                }
            } catch (Exception ignore) {
                HelperResizer.loadInterstitial(getApplicationContext());
                startActivity(new Intent(SelectApp.this, RecordApp.class));
            }

        });

        // Same ad-then-navigate flow as the add button, but the destination is RecordedActivity
        // with FROM set to 1.
        sizeText.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            try {
                if (HelperResizer.interstitialAd != null && !Splash.video_selectapplist_detail.equalsIgnoreCase("11")) {
                    MyApp.needToShow = true;
                    HelperResizer.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            MyApp.needToShow = false;
                            HelperResizer.loadInterstitial(getApplicationContext());
                            // Every exit from this flow, including load failure, the "11" case and
                            // the catch, opens the same RecordedActivity intent.
                            startActivity(new Intent(SelectApp.this, RecordedActivity.class).putExtra(Util.Constants.FROM, 1));
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            MyApp.needToShow = false;
                            HelperResizer.loadInterstitial(getApplicationContext());
                            startActivity(new Intent(SelectApp.this, RecordedActivity.class).putExtra(Util.Constants.FROM, 1));

                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            HelperResizer.interstitialAd = null;
                        }
                    });
                    HelperResizer.interstitialAd.show(this);
                } else {
                    if (!Splash.video_selectapplist_detail.equalsIgnoreCase("11")) {
                        ProgressDialog p = new ProgressDialog(this);
                        p.setCancelable(false);
                        p.setMessage("Showing Ads...");
                        p.show();
                        InterstitialAd.load(this, Splash.video_enableserviceback_intertia, ConsentSDK.getAdRequest(this), new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        MyApp.needToShow = false;
                                        HelperResizer.loadInterstitial(getApplicationContext());
                                        startActivity(new Intent(SelectApp.this, RecordedActivity.class).putExtra(Util.Constants.FROM, 1));
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        MyApp.needToShow = false;
                                        HelperResizer.loadInterstitial(getApplicationContext());
                                        startActivity(new Intent(SelectApp.this, RecordedActivity.class).putExtra(Util.Constants.FROM, 1));

                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                    }
                                });
                                MyApp.needToShow = true;
                                interstitialAd.show(SelectApp.this);
                                if (p.isShowing()) {
                                    p.dismiss();
                                }

                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                if (p.isShowing()) {
                                    p.dismiss();
                                }
                                HelperResizer.loadInterstitial(getApplicationContext());
                                startActivity(new Intent(SelectApp.this, RecordedActivity.class).putExtra(Util.Constants.FROM, 1));
                            }
                        });

                    } else {
                        HelperResizer.loadInterstitial(getApplicationContext());
                        startActivity(new Intent(SelectApp.this, RecordedActivity.class).putExtra(Util.Constants.FROM, 1));
                    }
                }
            } catch (Exception ignore) {
                HelperResizer.loadInterstitial(getApplicationContext());
                startActivity(new Intent(SelectApp.this, RecordedActivity.class).putExtra(Util.Constants.FROM, 1));
            }

        });

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Runs after all views are looked up, since it resizes back, sizeText, add_app and the
        // list by id.
        setLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume, so changes saved by other screens show up when the user comes
        // back.
        List<String> l = Util.getList(this);
        // When the stored list is null or empty, list keeps its current contents and the adapter
        // is not refreshed.
        if (l != null && !l.isEmpty()) {
            list.clear();
            for (String str : l) {
                // Packages that are no longer installed are left out of what is shown. The stored
                // list itself is not rewritten here.
                if (isAppInstalled(str)) {
                    list.add(str);
                }
            }
            adapter.setList(list);
            adapter.notifyDataSetChanged();
        }
        // The count is refreshed on every resume, so files added while this screen was away are
        // counted.
        getSize();
    }

    private void setLayout() {
        // Sizes scale from a 1080×1920 reference by HelperResizer.width and height. With 720 and
        // 1280, the back icon becomes 30*720/1080 = 20 by 45*1280/1920 = 30 px, with a left margin
        // of 50*720/1080 = 33 px after integer division.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(30 * HelperResizer.width / 1080, 45 * HelperResizer.height / 1920);
        params.setMargins(50 * HelperResizer.width / 1080, 0, 0, 0);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        findViewById(R.id.back).setLayoutParams(params);
        HelperResizer.FS(this);
        HelperResizer.setSize(sizeText, 558, 150);
        HelperResizer.setMargin(sizeText, 0, 60, 0, 0);
        HelperResizer.setSize(findViewById(R.id.add_app), 388, 136);
        HelperResizer.setMargin(findViewById(R.id.add_app), 0, 41, 0, 0);
        HelperResizer.setMargin(findViewById(R.id.rec_app_recycle), 0, 105, 0, 0);
    }

    /**
     * Counts the entries in Downloads/All Video Recorder/Selected App and writes the number into
     * sizeText through the recorded_video format string.
     */
    private void getSize() {
        try {
            //noinspection deprecation
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "All Video Recorder", "Selected App");
            if (dir.exists()) {
                File[] f = dir.listFiles();
                // listFiles returns null when the path cannot be listed as a directory, and then
                // the text keeps its old value. Subfolders would be counted along with files.
                if (f != null) {
                    sizeText.setText(String.format(getResources().getString(R.string.recorded_video), f.length));
                }
            } else {
                // A missing folder shows a count of 0 through the same format string.
                sizeText.setText(String.format(getResources().getString(R.string.recorded_video), 0));
            }
        } catch (Exception e) {
            // Any other failure is only logged, and the previous text stays.
            e.printStackTrace();
        }

    }

    /**
     * Looks the package up with no flags. NameNotFoundException means it is not installed; any
     * other exception is not caught here.
     */
    private boolean isAppInstalled(String pName) {
        try {
            getPackageManager().getApplicationInfo(pName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onHold(int pos) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.remove_item_dialog);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView yes = dialog.findViewById(R.id.yes_dialog);
        ImageView no = dialog.findViewById(R.id.no_dialog);
        MaterialCardView parent = dialog.findViewById(R.id.parent_lay);
        yes.setOnClickListener(view -> {
            list.remove(pos);
            adapter.setList(list);
            adapter.notifyItemRemoved(pos);
            Util.saveList(this, list);
            dialog.dismiss();
        });
        // Cancel closes the dialog without touching the list.
        no.setOnClickListener(view -> dialog.cancel());

        // The dialog parts are sized through HelperResizer before show, so they appear at their
        // final size.
        HelperResizer.setSize(dialog.findViewById(R.id.delete_icon), 174, 174);
        HelperResizer.setSize(no, 154, 77);
        HelperResizer.setSize(yes, 154, 77);
        HelperResizer.setSize(parent, 708, 483);
        dialog.show();
    }

    private void loadAdaptiveBanner() {
        // Create a new ad view.
        adContainerView = findViewById(R.id.ad_view_container);
        adContainerView.setVisibility(View.VISIBLE);

        adView = new AdView(this);
        // The same id decides elsewhere in this class whether interstitials are tried, through the
        // "11" check.
        adView.setAdUnitId(Splash.video_selectapplist_detail);
        adContainerView.addView(adView);

        // Get the adaptive ad size.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(ConsentSDK.getAdRequest(this));
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels divided by density give the banner width in dp. For example, 720 px at density
        // 2.0 gives 360 dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onBackPressed() {
        try {
            if (HelperResizer.interstitialAd != null && !Splash.video_selectapplist_detail.equalsIgnoreCase("11")) {
                MyApp.needToShow = true;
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
                        // Same clearing of the cached ad as in the button handlers, so the next
                        // attempt loads on demand.
                        HelperResizer.interstitialAd = null;
                    }
                });
                HelperResizer.interstitialAd.show(this);
            } else {
                if (!Splash.video_selectapplist_detail.equalsIgnoreCase("11")) {
                    // The non-cancelable progress dialog keeps the user from pressing back again
                    // while the ad loads.
                    ProgressDialog p = new ProgressDialog(this);
                    p.setCancelable(false);
                    p.setMessage("Showing Ads...");
                    p.show();
                    InterstitialAd.load(this, Splash.video_enableserviceback_intertia, ConsentSDK.getAdRequest(this), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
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
                            MyApp.needToShow = true;
                            interstitialAd.show(SelectApp.this);
                            if (p.isShowing()) {
                                p.dismiss();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            if (p.isShowing()) {
                                p.dismiss();
                            }
                            HelperResizer.loadInterstitial(getApplicationContext());
                            // Finishing on a failed load lets back still work when no ad can be
                            // fetched.
                            finish();
                        }
                    });

                } else {
                    // With the unit id "11", the screen closes at once after a preload request.
                    HelperResizer.loadInterstitial(getApplicationContext());
                    finish();
                }
            }
        } catch (Exception ignore) {
            // Any exception in the ad path still closes the screen after requesting a preload.
            HelperResizer.loadInterstitial(getApplicationContext());
            finish();
        }
    }
}
