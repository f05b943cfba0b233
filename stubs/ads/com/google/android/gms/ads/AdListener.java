// Stand-in for the Google Mobile Ads SDK's AdListener (the ad SDK is not available here):
// only the member the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
