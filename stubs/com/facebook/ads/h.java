// Stand-in for the ad SDK's shrunk interstitial: it reports "loaded" and shows nothing.
package com.facebook.ads;

import android.content.Context;

public class h implements a_2 {
    private i listener;

    public h(Context context, String placementId) {
    }

    /** Sets the listener. */
    public void a(i listener) {
        this.listener = listener;
    }

    /** Loads the ad: reports it loaded at once. */
    public void a() {
        listener.a(this);
    }

    /** Shows the ad: there is nothing to show. */
    public void b() {
    }
}
