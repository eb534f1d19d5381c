// Stand-in for the ad service's library, which is not rebuilt: the ad listener.
package com.google.ads;

public interface c_2 {
    /** Called when an ad has been received. */
    void a(a_2 ad);
}
