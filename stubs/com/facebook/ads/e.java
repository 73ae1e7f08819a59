// Stand-in for the ad SDK's shrunk banner size: no ads are shown here.
package com.facebook.ads;

public class e {
    public static final e c = new e();
}
