// Stand-in for the ad SDK's shrunk banner view: it shows nothing and loads nothing.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class f extends View {

    public f(Context context, String placementId, e size) {
        super(context);
        setVisibility(GONE);
    }

    /** Loads the banner: there is none. */
    public void a() {
    }
}
