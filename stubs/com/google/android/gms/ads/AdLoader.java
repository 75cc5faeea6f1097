// Stand-in for the Google Mobile Ads SDK's AdLoader: serves plain native ads, without any ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private int pending;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeAdListener = builder.nativeAdListener;
    }

    public void loadAd(AdRequest adRequest) {
        loadAds(adRequest, 1);
    }

    /** Each ad asked for is delivered on the main thread, after this call returns. */
    public void loadAds(AdRequest adRequest, int numberOfAds) {
        // The SDK's loadAds serves at most five ads a call, while this stub posts as many as
        // asked, and none for zero or less.
        for (int i = 0; i < numberOfAds; i++) {
            pending++;
            mainHandler.post(this::deliverAd);
        }
    }

    /** False from the moment the last ad asked for is handed over. */
    public boolean isLoading() {
        return pending > 0;
    }

    private void deliverAd() {
        pending--;
        nativeAdListener.onNativeAdLoaded(new NativeAd() {
            @Override
            public String getHeadline() {
                return "Ad of " + adUnitId;
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        /** Every load is filled, so the listener never hears of a failure. */
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        /**
         * The options are ignored here, while the SDK applies them to the ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
