// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: a factory giving one object per call.
package com.google.android.gms.internal.ads;

public interface km2 {
    Object a();
}
