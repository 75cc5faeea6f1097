// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: the controller behind an ad view, holding its listener, size and ad unit.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class u1_2 {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    public AdListener e() {
        return adListener;
    }

    public AdSize f() {
        return adSize;
    }

    public String h() {
        return adUnitId;
    }

    public void m(AdListener listener) {
        this.adListener = listener;
    }

    public void o(AdSize size) {
        this.adSize = size;
    }

    public void q(String unitId) {
        this.adUnitId = unitId;
    }
}
