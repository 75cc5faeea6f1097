// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: the ad events listened to.
package com.google.android.gms.internal.ads;

public class vo0 {
}
