// Stand-in for the ad SDK's ad error: no ads are shown here.
package com.facebook.ads;

/**
 * No code or message here, unlike the SDK's getErrorCode and getErrorMessage.
 */
public class AdError {
}
