// Stand-in for the Google Mobile Ads SDK, which is not served here; no ad ever fills.
package com.google.android.gms.ads.formats;

// Only named as a list type by the callers.
public abstract class UnifiedNativeAd {
}
