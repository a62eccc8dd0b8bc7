package com.fenbevio.quickvideocallrec.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.fenbevio.quickvideocallrec.extra.Splash;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Sizes views from a 1080x1920 design to the screen, and keeps the preloaded interstitial.
 */
public class HelperResizer {

    public static int width;
    public static int height;
    /**
     * The preloaded interstitial; null until one loads, and the screens clear it once shown.
     */
    public static InterstitialAd interstitialAd;

    public static void FS(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getheightandwidth(activity);
    }

    public static void getheightandwidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    // For example, on a 720x1280 screen setSize(v, 121, 67) gives 80x44.
    public static void setSize(View view, int w, int h) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = w * width / 1080;
        params.height = h * height / 1920;
        view.setLayoutParams(params);
    }

    public static void setWidth(Context context, View view, int w) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = w * context.getResources().getDisplayMetrics().widthPixels / 1080;
        view.setLayoutParams(params);
    }

    public static void setMargin(View view, int l, int t, int r, int b) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(l * width / 1080, t * height / 1920, r * width / 1080, b * height / 1920);
        view.setLayoutParams(params);
    }

    /**
     * Preloads an interstitial into interstitialAd; "11" turns it off, and a failed load leaves
     * it null.
     */
    public static void loadInterstitial(Context context) {
        if (interstitialAd != null || Splash.fullscreen_preload.equalsIgnoreCase("11")) {
            return;
        }
        InterstitialAd.load(context, Splash.fullscreen_preload, ConsentSDK.getAdRequest(context), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Left null, so the screens load one when they need it.
            }
        });
    }
}
