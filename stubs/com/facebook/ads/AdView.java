// Stand-in for the ad SDK's banner view: it shows nothing and loads nothing.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        // placementId and size are ignored and the view starts gone, taking no space, unlike the
        // SDK's banner view.
        setVisibility(GONE);
    }

    /** Loads the banner: there is none. */
    public void loadAd() {
    }
}
