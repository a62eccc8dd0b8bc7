/*
 * Settings screen for automatic call recording. A master switch starts or stops VideoService, and
 * four per-app switches record which apps are included. All switch states are stored in the shared
 * preferences file under Util constants. On create it requests storage and audio permissions,
 * sends the user to notification-listener settings when access is missing, and loads a native ad
 * into a frame that stays hidden until an ad arrives. The master switch gates the app switches:
 * their listener writes preferences only while it is on, and otherwise turns them back off. On
 * back it shows a cached or freshly loaded interstitial, depending on a configured ad id, and
 * finishes when that ends.
 */
package com.fenbevio.quickvideocallrec.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.extra.Splash;
import com.fenbevio.quickvideocallrec.service.RecordService;
import com.fenbevio.quickvideocallrec.service.VideoService;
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

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private SwitchCompat serviceSwitch;
    /**
     * All three permissions are requested in one call under PERMISSION_ALL.
     */
    private final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    final int PERMISSION_ALL = 1;
    private SwitchCompat facebook;
    private SwitchCompat whatsapp;
    private SwitchCompat viber;
    private SwitchCompat duo;
    ImageView back;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private FrameLayout flNativeAds;
    //Native Ads Code
    private List<UnifiedNativeAd> mNativeAds = new ArrayList<>();
    private AdLoader adLoader;
    public NativeAdView nativeAdView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        if (!this.hasPermissions(this, this.PERMISSIONS)) {
            // No result handler here, so a refusal is not acted on in this activity.
            ActivityCompat.requestPermissions(this, this.PERMISSIONS, this.PERMISSION_ALL);
        }

        flNativeAds = findViewById(R.id.flNativeAds);
        // Hidden until onNativeAdLoaded makes it visible, so a failed load leaves no empty frame.
        flNativeAds.setVisibility(View.GONE);
        initNativeAdvanceAds();
        this.getNotificationPermission();

        this.serviceSwitch = this.findViewById(R.id.service_switch);
        this.facebook = this.findViewById(R.id.facebook_switch);
        this.whatsapp = this.findViewById(R.id.whatsapp_switch);
        this.viber = this.findViewById(R.id.viber_switch);
        this.duo = this.findViewById(R.id.duo_switch);
        back = this.findViewById(R.id.back);
        back.setOnClickListener(v -> onBackPressed());

        HelperResizer.FS(this);

        this.sharedPreferences = this.getSharedPreferences(Util.Constants.SHARED_PREF, MODE_PRIVATE);
        this.editor = this.sharedPreferences.edit();
        // The four app switches share one listener, which tells them apart by their view tag.
        this.setCheckListener(this.facebook);
        this.setCheckListener(this.whatsapp);
        this.setCheckListener(this.viber);
        this.setCheckListener(this.duo);
        // Turning the master switch off also stops an active recording through Empty's static
        // service reference. Both directions store the new state with commit.
        this.serviceSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                Util.startService(MainActivity.this, VideoService.class);
                Toast.makeText(MainActivity.this, "Service Started", Toast.LENGTH_SHORT).show();
            } else {
                // recordService is only set after Empty has bound the service, so it is null if no
                // recording flow ever ran.
                if (Empty.recordService != null && Empty.recordService.isRunning()) {
                    Empty.recordService.stopRecording();
                    MainActivity.this.stopService(new Intent(MainActivity.this, RecordService.class));
                }

                MainActivity.this.stopService(new Intent(MainActivity.this, VideoService.class));
                Toast.makeText(MainActivity.this, "Service Stop", Toast.LENGTH_SHORT).show();
            }

            MainActivity.this.editor.putBoolean(Util.Constants.SERVICE_RUNNING, isChecked);
            MainActivity.this.editor.commit();
        });
        this.setLayout();
    }

    protected void onResume() {
        super.onResume();
        // Restores the switches from preferences on every resume. setChecked fires the listeners,
        // so restoring the master switch can start or stop the services again, and restoring an
        // app switch rewrites its own key. While the master switch is off the app switches are
        // left as they are, since their listener would force them off with a toast.
        boolean isChecked = this.sharedPreferences.getBoolean(Util.Constants.SERVICE_RUNNING, false);
        this.serviceSwitch.setChecked(isChecked);
        if (isChecked) {
            this.facebook.setChecked(this.sharedPreferences.getBoolean(Util.Constants.INCLUDE_FACEBOOK, false));
            this.whatsapp.setChecked(this.sharedPreferences.getBoolean(Util.Constants.INCLUDE_WHATSAPP, false));
            this.viber.setChecked(this.sharedPreferences.getBoolean(Util.Constants.INCLUDE_VIBER, false));
            this.duo.setChecked(this.sharedPreferences.getBoolean(Util.Constants.INCLUDE_DUO, false));
        }
        // CompoundButton notifies only on a change, so restoring an already-checked switch starts
        // nothing. This check restarts VideoService if the stored state says on but the service is
        // no longer running.
        if (isChecked && !Util.isMyServiceRunning(this, VideoService.class)) {
            Util.startService(this, VideoService.class);
        }

    }

    /**
     * Sizes and margins come from HelperResizer. The four toggles share one size and the four
     * panels share another, so they stay uniform.
     */
    private void setLayout() {
        HelperResizer.setSize(this.serviceSwitch, 121, 67);
        HelperResizer.setSize(this.findViewById(R.id.messenger_bg), 428, 443);
        HelperResizer.setMargin(this.findViewById(R.id.messenger_bg), 0, 70, 0, 0);
        HelperResizer.setSize(this.findViewById(R.id.whatsapp_bg), 428, 443);
        HelperResizer.setWidth(this, this.findViewById(R.id.fb_icon), 190);
        HelperResizer.setSize(this.facebook, 121, 67);
        HelperResizer.setWidth(this, this.findViewById(R.id.wp_icon), 190);
        HelperResizer.setSize(this.whatsapp, 121, 67);
        HelperResizer.setSize(this.findViewById(R.id.duo_bg), 428, 443);
        HelperResizer.setMargin(this.findViewById(R.id.duo_bg), 0, 50, 0, 0);
        HelperResizer.setSize(this.findViewById(R.id.viber_bg), 428, 443);
        HelperResizer.setWidth(this, this.findViewById(R.id.duo_icon), 190);
        HelperResizer.setSize(this.duo, 121, 67);
        HelperResizer.setWidth(this, this.findViewById(R.id.viber_icon), 190);
        HelperResizer.setSize(this.viber, 121, 67);
    }

    private void setCheckListener(SwitchCompat switchCompat) {
        switchCompat.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // The stored flag changes only while the master switch is on.
            if (MainActivity.this.serviceSwitch.isChecked()) {
                // Each switch needs a tag, because getTag().toString() on a missing tag throws. A
                // tag other than the four handled ones writes nothing.
                String tag = switchCompat.getTag().toString();
                switch (tag) {
                    case "duo":
                        MainActivity.this.editor.putBoolean(Util.Constants.INCLUDE_DUO, isChecked);
                        MainActivity.this.editor.commit();
                        break;
                    case "viber":
                        MainActivity.this.editor.putBoolean(Util.Constants.INCLUDE_VIBER, isChecked);
                        MainActivity.this.editor.commit();
                        break;
                    case "facebook":
                        MainActivity.this.editor.putBoolean(Util.Constants.INCLUDE_FACEBOOK, isChecked);
                        MainActivity.this.editor.commit();
                        break;
                    case "whatsapp":
                        MainActivity.this.editor.putBoolean(Util.Constants.INCLUDE_WHATSAPP, isChecked);
                        MainActivity.this.editor.commit();
                }
            } else {
                // The revert calls this listener again with false, which changes nothing further
                // because the switch is already unchecked.
                compoundButton.setChecked(false);
                Toast.makeText(MainActivity.this, "Enable Service", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Returns true when the context or the list is null, so only a non-null list with a missing
     * grant causes a request.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            // Returns on the first permission not granted. The list only has to be missing one
            // grant to trigger a request.
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean getNotificationPermission() {
        // Below M nothing is opened and the method only reports failure with a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checks that this app's NotificationService is an enabled listener, the access the
            // notification-listener settings grant.
            if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName())) {
                Toast.makeText(this, "Turn on Notification Access for Notification Reader", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                // Opens the system notification-listener settings and returns false, leaving the
                // user to grant access by hand.
                this.startActivities(new Intent[]{intent});
                return false;
            }
        } else {
            Toast.makeText(this, "Notification Can not Read.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void initNativeAdvanceAds() {
        // Each asset view is registered with the NativeAdView before loading, so the SDK knows
        // which view shows which asset. populateNativeAdView reads the views back through the
        // matching getters.
        this.nativeAdView = this.findViewById(R.id.ad_view);
        this.nativeAdView.setHeadlineView(this.nativeAdView.findViewById(R.id.ad_headline));
        this.nativeAdView.setBodyView(this.nativeAdView.findViewById(R.id.ad_body));
        this.nativeAdView.setCallToActionView(this.nativeAdView.findViewById(R.id.ad_call_to_action));
        this.nativeAdView.setIconView(this.nativeAdView.findViewById(R.id.ad_icon));
        this.nativeAdView.setStarRatingView(this.nativeAdView.findViewById(R.id.ad_stars));
        this.nativeAdView.setAdvertiserView(this.nativeAdView.findViewById(R.id.ad_advertiser));
        this.loadNativeAds();
    }

    private void loadNativeAds() {
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        // The ad unit id comes from a static field on Splash.
        this.adLoader = new AdLoader.Builder(this, Splash.video_enableservice_native).withAdListener(new AdListener() {
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.i("TAG", "onAdFailedToLoad: ");
            }
        }).withNativeAdOptions(adOptions).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // Shows the ad only once the loader reports it is no longer loading.
                if (!MainActivity.this.adLoader.isLoading()) {
                    MainActivity.this.flNativeAds.setVisibility(View.VISIBLE);
                    MainActivity.this.populateNativeAdView(nativeAd, MainActivity.this.nativeAdView);
                }
            }
        }).build();
        // The request is built by ConsentSDK.
        this.adLoader.loadAd(ConsentSDK.getAdRequest(this));
    }

    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        VideoController vc = nativeAd.getMediaContent().getVideoController();
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });
        ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView)adView.getBodyView()).setText(nativeAd.getBody());
        ((Button)adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        // Icon, star rating and advertiser are optional. INVISIBLE keeps their layout space, so
        // the card does not shift between ads.
        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView)adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar)adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView)adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // setNativeAd comes after every asset is filled in, so the view registers the ad with its
        // final content.
        adView.setNativeAd(nativeAd);
    }

    public void onBackPressed() {
        try {
            // Three cases. If an interstitial is cached in HelperResizer and the configured id is
            // not "11" (case-insensitive), the cached ad is shown. If only the id check passes, an
            // ad is loaded on demand. Otherwise the activity finishes at once. Every path ends in
            // finish and a reload into HelperResizer.
            if (HelperResizer.interstitialAd != null && !Splash.video_enableserviceback_intertia.equalsIgnoreCase("11")) {
                // Set while an interstitial is up and cleared in both the dismissed and
                // failed-to-show callbacks.
                MyApp.needToShow = true;
                HelperResizer.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        MyApp.needToShow = false;
                        HelperResizer.loadInterstitial(getApplicationContext());
                        MainActivity.this.finish();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        MyApp.needToShow = false;
                        HelperResizer.loadInterstitial(getApplicationContext());
                        MainActivity.this.finish();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Clears the shared cache once this ad has shown, so the same object is
                        // never shown twice. The dismissal callback then loads a new one.
                        HelperResizer.interstitialAd = null;
                    }
                });
                HelperResizer.interstitialAd.show(this);
            } else if (!Splash.video_enableserviceback_intertia.equalsIgnoreCase("11")) {
                // A non-cancelable dialog covers the wait while an interstitial loads on demand.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Showing Ads...");
                progressDialog.show();
                InterstitialAd.load(this, Splash.video_enableserviceback_intertia, ConsentSDK.getAdRequest(this), new InterstitialAdLoadCallback() {
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                MyApp.needToShow = false;
                                HelperResizer.loadInterstitial(getApplicationContext());
                                MainActivity.this.finish();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                MyApp.needToShow = false;
                                HelperResizer.loadInterstitial(getApplicationContext());
                                MainActivity.this.finish();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                        MyApp.needToShow = true;
                        interstitialAd.show(MainActivity.this);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    }

                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed on-demand load still dismisses the dialog, queues a reload and
                        // finishes, so back always leaves the screen.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        HelperResizer.loadInterstitial(getApplicationContext());
                        MainActivity.this.finish();
                    }
                });
            } else {
                HelperResizer.loadInterstitial(getApplicationContext());
                this.finish();
            }
        } catch (Exception e) {
            // Any exception during the ad flow falls back to reloading and finishing.
            HelperResizer.loadInterstitial(getApplicationContext());
            this.finish();
        }
    }
}
