// Stand-in for the ad SDK's shrunk ad error: no ads are shown here.
package com.facebook.ads;

public class b {
}
