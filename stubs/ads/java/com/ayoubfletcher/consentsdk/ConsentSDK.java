// Stand-in for ConsentSDK, which is not served here; it answers that the user is outside the EEA.
package com.ayoubfletcher.consentsdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class ConsentSDK {
    private final Context context;

    private ConsentSDK(Context context) {
        this.context = context;
    }

    public static boolean isUserLocationWithinEea(Context context) {
        return false;
    }

    // Outside the EEA no consent is asked; plain requests are used.
    public static AdRequest getAdRequest(Context context) {
        return new AdRequest.Builder().build();
    }

    /**
     * Asks nothing: the dialog is made but not shown, and the result (not in the EEA) is posted
     * to the main looper.
     */
    public void checkConsent(ConsentCallback callback) {
        Builder.dialog = new Dialog(context);
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(false));
    }

    public abstract static class ConsentCallback {
        public abstract void onResult(boolean isRequestLocationInEeaOrUnknown);
    }

    public static class Builder {
        public static Dialog dialog;
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addCustomLogTag(String tag) {
            return this;
        }

        public Builder addPublisherId(String publisherId) {
            return this;
        }

        public ConsentSDK build() {
            return new ConsentSDK(context);
        }
    }
}
