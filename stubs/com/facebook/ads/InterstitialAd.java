// Stand-in for the ad SDK's interstitial: it reports "loaded" and shows nothing.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Loads the ad: reports it loaded at once. */
    public void loadAd() {
        // Runs on the caller's thread; the SDK loads asynchronously.
        listener.onAdLoaded(this);
    }

    /** Shows the ad: there is nothing to show. */
    public void show() {
    }
}
