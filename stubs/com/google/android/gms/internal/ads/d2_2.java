// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: the source of an ad, which reports its ad unit.
package com.google.android.gms.internal.ads;

public class d2_2 {
    private final String adUnitId;

    public d2_2(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String a() {
        return adUnitId;
    }
}
