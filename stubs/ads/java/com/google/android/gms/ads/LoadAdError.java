// Stand-in for the Google Mobile Ads SDK, which is not served here; no ad ever fills.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The only result a load gets here: code 3, "No fill.".
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /**
     * Posts the no-fill result to the main looper, so it arrives after the load call returns, as
     * the SDK's results do. A null callback only logs it (banners have no listener here).
     */
    public static void postNoFill(String adUnitId, Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("Ads", "Ad failed to load: " + adUnitId + ": No fill.");
            if (callback != null) {
                callback.onNoFill(new LoadAdError(3, "No fill."));
            }
        });
    }

    public interface Callback {
        void onNoFill(LoadAdError error);
    }
}
