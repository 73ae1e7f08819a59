// Stand-in for the ad SDK's ad type: no ads are shown here.
package com.facebook.ads;

/**
 * Empty here, unlike the SDK's Ad interface, which declares methods such as destroy.
 */
public interface Ad {
}
