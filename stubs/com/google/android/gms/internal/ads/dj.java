// Stand-in for an internal class of the Google Mobile Ads SDK, which has no public name: a load of ad query data.
// No ad service answers here, so a load keeps nothing and never calls back.
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.a_2;

import ads.loader.LoadCallback;

public class dj {
    public dj(Context context, a_2 adRequest, gn2 request) {
    }

    public void b(LoadCallback callback) {
    }
}
