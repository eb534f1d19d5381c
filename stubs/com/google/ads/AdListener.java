// Stand-in for the ad service's library, which is not rebuilt: the ad listener.
package com.google.ads;

/**
 * Only onReceiveAd here; the real listener also has failure, present, dismiss and
 * leave-application callbacks.
 */
public interface AdListener {
    /** Called when an ad has been received. */
    void onReceiveAd(Ad ad);
}
