// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: a set of listeners to events of one type.
package com.google.android.gms.internal.ads;

public class ko1<T> {
}
