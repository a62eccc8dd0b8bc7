// Stand-in for the Google Mobile Ads SDK, which is not served here; no ad ever fills.
package com.google.android.gms.ads;

public interface MediaContent {
    VideoController getVideoController();
}
