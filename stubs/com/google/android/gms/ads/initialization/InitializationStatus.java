// Stand-in for the Google Mobile Ads SDK's InitializationStatus: the app only passes it on.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
