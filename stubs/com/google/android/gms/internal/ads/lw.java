// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: the ads session an ads component belongs to.
package com.google.android.gms.internal.ads;

public class lw {
}
