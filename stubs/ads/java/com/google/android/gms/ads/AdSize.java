// Stand-in for the Google Mobile Ads SDK, which is not served here; no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    // The banner stays empty here, so the size is not kept.
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
