// Stand-in for the ad SDK's shrunk ad type: no ads are shown here.
package com.facebook.ads;

public interface a_2 {
}
