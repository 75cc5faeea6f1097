// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: the ad types an ad format maps to.
package com.google.android.gms.internal.ads;

public enum x23 {
    AD_LOADER,
    BANNER,
    INTERSTITIAL,
    REWARD_BASED_VIDEO_AD,
    AD_INITIATER_UNSPECIFIED
}
