// Stand-in for the Google Mobile Ads SDK's RewardedAd: always loads, and showing it plays out at once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    /** What one watched video grants. */
    private static final int REWARD_AMOUNT = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback fullScreenContentCallback;

    private RewardedAd() {
    }

    /** The ad is handed over on the main thread, after this call returns. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        RewardedAd ad = new RewardedAd();
        ad.mainHandler.post(() -> loadCallback.onAdLoaded(ad));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /** On the main thread, after this call returns: reports the ad shown, grants its reward, reports it dismissed. */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // Each call plays again and grants the reward again, and nothing appears on the activity,
        // while an SDK rewarded ad can be shown only once.
        mainHandler.post(() -> {
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent();
            rewardListener.onUserEarnedReward(() -> REWARD_AMOUNT);
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
    }
}
