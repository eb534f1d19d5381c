// Stand-in for the ad service's library, which is not rebuilt: an ad.
package com.google.ads;

/**
 * Declares no methods, unlike the real interface, which has loadAd, isReady, setAdListener and
 * stopLoading.
 */
public interface Ad {
}
