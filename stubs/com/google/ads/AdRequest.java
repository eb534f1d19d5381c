// Stand-in for the ad service's library, which is not rebuilt: an empty ad request.
package com.google.ads;

/**
 * Empty, unlike the real request, which takes keywords and test settings.
 */
public class AdRequest {
}
