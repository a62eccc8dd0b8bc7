/*
 * Shows four recording preferences (resolution, frame rate, bitrate and countdown) read from a
 * private SharedPreferences file, and lets the user pick a new value for each from a list dialog.
 * onResume calls updateData, which reads the values into the labels and also creates the editor
 * field. showDialog hands the chosen label to setData, which parses it and writes it through that
 * editor, and closing the dialog calls updateData again so the labels refresh. A native ad fills a
 * hidden container once it loads. Back navigation shows a cached or freshly loaded interstitial
 * first, unless a flag string equals "11", and then finishes the activity.
 */
package com.fenbevio.quickvideocallrec.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.extra.Splash;
import com.fenbevio.quickvideocallrec.utils.HelperResizer;
import com.fenbevio.quickvideocallrec.utils.Util;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity {
    private static final String TAG = "SettingActivity";
    ImageView back;
    private TextView resVal, fpsVal, bitVal, countVal;
    /**
     * Shared by all four rows, so a tap on any row blocks taps on every row for the next second.
     */
    private long lastClickTime = 0l;
    /**
     * Created in updateData, which runs from onResume before any row can be tapped, so setData can
     * rely on it being set.
     */
    private SharedPreferences.Editor editor;
    private FrameLayout flNativeAds;
    private AdLoader adLoader;
    private List<UnifiedNativeAd> mNativeAds = new ArrayList<>();
    /**
     * Holds the asset views registered in initNativeAdvanceAds, which populateNativeAdView later
     * fills from a loaded ad.
     */
    public NativeAdView nativeAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        flNativeAds = findViewById(R.id.flNativeAds);
        // Stays hidden until onNativeAdLoaded makes it visible, so a failed load leaves no empty
        // ad box on screen.
        flNativeAds.setVisibility(View.GONE);
        initNativeAdvanceAds();

        ConstraintLayout resLay = findViewById(R.id.res_lay);
        ConstraintLayout fpsLay = findViewById(R.id.fps_lay);
        ConstraintLayout bitLay = findViewById(R.id.bit_lay);
        ConstraintLayout countLay = findViewById(R.id.count_lay);
        resVal = findViewById(R.id.res_val);
        fpsVal = findViewById(R.id.fps_val);
        bitVal = findViewById(R.id.bit_val);
        countVal = findViewById(R.id.count_val);


        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

        HelperResizer.FS(this);

        // setData keeps only the text before the first space, so "720 P" is stored as 720 and "3.5
        // Mbps" as 3500000. The mixed-case "15 Fps" still parses, because only "15" is read.
        String[] res = {"2340 P", "1080 P", "720 P", "480 P", "240 P"};
        String[] fps = {"60 FPS", "45 FPS", "30 FPS", "24 FPS", "15 Fps"};
        String[] bit = {"12 Mbps", "10 Mbps", "8 Mbps", "5 Mbps", "3.5 Mbps", "3 Mbps", "2.5 Mbps", "2 Mbps", "1.5 Mbps"};
        String[] countdown = {"0 s", "1 s", "3 s", "5 s", "8 s"};


        resLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: if lastClickTime is 5000 and a tap arrives at 5600, the difference is
                // 600, below 1000, so the tap is dropped. Dropped taps do not move lastClickTime.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return;
                lastClickTime = SystemClock.elapsedRealtime();
                // The title doubles as the preference key, and setData switches on it to choose
                // the value type.
                showDialog(Util.Constants.RES, res);
            }
        });

        fpsLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return;
                lastClickTime = SystemClock.elapsedRealtime();
                showDialog(Util.Constants.FPS, fps);
            }
        });

        bitLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return;
                lastClickTime = SystemClock.elapsedRealtime();
                showDialog(Util.Constants.BIT, bit);
            }
        });

        countLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return;
                lastClickTime = SystemClock.elapsedRealtime();
                showDialog(Util.Constants.COUNT, countdown);
            }
        });

        setLayout();
    }

    private void setLayout() {
        HelperResizer.FS(this);

        // Sizes are scaled against a 1080x1920 design, for example a width of 720 gives
        // 720*30/1080 = 20 px. Integer division truncates, so small screens can lose a pixel.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(HelperResizer.width * 30 / 1080, HelperResizer.height * 45 / 1920);
        lp.setMargins(HelperResizer.width * 50 / 1080, 0, 0, 0);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        findViewById(R.id.back).setLayoutParams(lp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the labels and the editor are refreshed each time the screen
        // returns to the foreground.
        updateData();
    }

    private void updateData() {

        SharedPreferences sp = getSharedPreferences(Util.Constants.SHARED_PREF, MODE_PRIVATE);
        editor = sp.edit();


        // These defaults apply only when a key has never been written: 720, 30, 12000000 and 0.
        int resolution = sp.getInt(Util.Constants.RES, 720);
        int fps = sp.getInt(Util.Constants.FPS, 30);
        // The bitrate is stored as a float in bits per second, not in Mbps.
        float bitrate = sp.getFloat(Util.Constants.BIT, 12000000);
        int countdown = sp.getInt(Util.Constants.COUNT, 0);

        // Example: 3500000f / 1000000 gives "3.5 Mbps". A whole value such as 12000000 gives "12.0
        // Mbps", because float concatenation keeps the decimal.
        String rate = (bitrate / 1000000) + " Mbps";

        // Shown as a bare number, without the " P" suffix used in the dialog list.
        resVal.setText(String.valueOf(resolution));
        fpsVal.setText(String.valueOf(fps));
        bitVal.setText(rate);
        countVal.setText(countdown + " s");
    }

    //Showing custom dialog
    private void showDialog(String title, String[] list) {
        // custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dialog);

        // transparent dialog
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // getting view
        TextView dTitle = dialog.findViewById(R.id.dialog_title);
        ListView listView = dialog.findViewById(R.id.list_view);

        // setting title
        dTitle.setText(title);

        // making list
        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(this, R.layout.single_row, R.id.text_1, list);
        listView.setAdapter(itemsAdapter);
        // The row text is passed back unchanged. Dismissing here also fires the dismiss listener
        // below.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            setData(title, parent.getItemAtPosition(position).toString());
            dialog.dismiss();
        });

        // Fires on any dismissal, including back or an outside tap with no selection. apply()
        // updates the in-memory preferences at once, so the new value is read back here.
        dialog.setOnDismissListener(dialog1 -> updateData());

        // displaying dialog
        dialog.show();
    }

    //Setting values
    private void setData(String title, String val) {
        // Only split[0] is used, so every label must start with its number followed by a space.
        String[] split = val.split(" ");

        // A title matching none of the cases writes nothing.
        switch (title) {
            case Util.Constants.RES:
            case Util.Constants.FPS:
            case Util.Constants.COUNT:
                // Resolution, frame rate and countdown are whole numbers. A non-numeric label
                // would throw NumberFormatException here.
                editor.putInt(title, Integer.parseInt(split[0]));
                editor.apply();
                break;
            case Util.Constants.BIT:
                // Converts Mbps to bits per second, for example "2.5" becomes 2500000f, matching
                // the unit updateData divides back out.
                editor.putFloat(title, Float.parseFloat(split[0]) * 1000000);
                editor.apply();
                break;
        }
    }

    /**
     * Asset views must be registered on the NativeAdView before an ad is bound to it in
     * populateNativeAdView.
     */
    private void initNativeAdvanceAds() {
        nativeAdView = findViewById(R.id.ad_view);
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_icon));
        nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
        nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_advertiser));

        loadNativeAds();
    }


    private void loadNativeAds() {
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        // The ad unit id is read from a static field on Splash. Video starts with sound because
        // setStartMuted is false.
        adLoader = new AdLoader.Builder(SettingActivity.this, Splash.video_setting_native)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // A failure is only logged, so the container set GONE in onCreate stays
                        // hidden.
                        Log.i("TAG", "onAdFailedToLoad: ");
                    }
                })
                .withNativeAdOptions(adOptions)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {

                        // The ad is shown only once the loader reports no pending requests. An ad
                        // delivered while more are still loading is not displayed.
                        if (!adLoader.isLoading()) {
                            flNativeAds.setVisibility(View.VISIBLE);
                            populateNativeAdView(nativeAd, nativeAdView);

                        }
                    }
                })
                .build();
        adLoader.loadAd(ConsentSDK.getAdRequest(SettingActivity.this));
    }


    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {

        // The lifecycle callback below only forwards onVideoEnd to its superclass, adding no
        // behaviour of its own.
        VideoController vc = nativeAd.getMediaContent().getVideoController();

        // The VideoController calls this object when events occur in the video lifecycle.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();

            }
        });

        NativeAd.Image icon;

        // Some assets are guaranteed to be in every NativeAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        icon = nativeAd.getIcon();


        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (icon == null) {
            // INVISIBLE rather than GONE keeps the icon's space, so the rest of the layout does
            // not shift between ads.
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Binding comes last so the ad is attached to views that already hold its content.
        adView.setNativeAd(nativeAd);
    }

    @Override
    public void onBackPressed() {
        try {
            // The cached interstitial is shown only when one exists and the flag is not "11".
            // Otherwise the else branch decides.
            if (HelperResizer.interstitialAd != null && !Splash.video_selectapplist_detail.equalsIgnoreCase("11")) {
                // Set true just before a full-screen ad is shown, and reset to false when that ad
                // is dismissed or fails to show.
                MyApp.needToShow = true;
                HelperResizer.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        MyApp.needToShow = false;
                        // Requests the next cached interstitial before closing, whether the ad was
                        // dismissed or failed.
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
                        // Clears the shared reference as soon as the ad appears, so the same
                        // instance is never shown twice.
                        HelperResizer.interstitialAd = null;

                    }
                });
                HelperResizer.interstitialAd.show(SettingActivity.this);
            } else {
                // No cached ad, so one is loaded on demand while a blocking progress dialog is
                // shown.
                if (!Splash.video_selectapplist_detail.equalsIgnoreCase("11")) {
                    final ProgressDialog dialog = new ProgressDialog(SettingActivity.this);
                    // Not cancelable, so the user cannot leave the dialog until the load succeeds
                    // or fails.
                    dialog.setCancelable(false);
                    dialog.setMessage("Showing Ads...");
                    dialog.show();
                    // The ad loaded here is shown once and never stored in
                    // HelperResizer.interstitialAd.
                    InterstitialAd.load(SettingActivity.this, Splash.video_enableserviceback_intertia, ConsentSDK.getAdRequest(SettingActivity.this),
                            new InterstitialAdLoadCallback() {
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
                                    // Set only after the callback is attached, just before
                                    // showing.
                                    MyApp.needToShow = true;
                                    interstitialAd.show(SettingActivity.this);
                                    // The progress dialog is removed after show() is called, so it
                                    // does not remain behind the ad.
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    // On a load failure the screen closes straight away, with no
                                    // ad shown.
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    HelperResizer.loadInterstitial(getApplicationContext());
                                    finish();
                                }
                            });


                } else {
                    // The "11" flag skips ads entirely: it only requests a cached ad and closes.
                    HelperResizer.loadInterstitial(getApplicationContext());
                    finish();
                }
            }

        } catch (Exception ex) {
            // Any exception in the ad flow still finishes the screen, so back never leaves the
            // user stuck here.
            HelperResizer.loadInterstitial(getApplicationContext());
            finish();
        }

    }

}
