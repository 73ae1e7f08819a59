// Stand-in for the ad SDK's shrunk interstitial listener: no ads are shown here.
package com.facebook.ads;

public interface i {
    /** Loaded. */
    void a(a_2 ad);

    /** Failed. */
    void a(a_2 ad, b error);

    void b(a_2 ad);

    void c(a_2 ad);

    void d(a_2 ad);

    void e(a_2 ad);
}
