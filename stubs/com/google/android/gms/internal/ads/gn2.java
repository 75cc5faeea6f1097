// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: an ad request in the form the SDK passes on.
package com.google.android.gms.internal.ads;

public class gn2 {
}
