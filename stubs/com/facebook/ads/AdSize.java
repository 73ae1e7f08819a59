// Stand-in for the ad SDK's banner size: no ads are shown here.
package com.facebook.ads;

public class AdSize {
    /**
     * A bare marker here; the SDK's sizes carry a width and height.
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
