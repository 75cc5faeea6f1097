// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: a provider of one type.
package com.google.android.gms.internal.ads;

public interface vm2<T> {
    T a();
}
