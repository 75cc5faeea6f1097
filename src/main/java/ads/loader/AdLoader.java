package ads.loader;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.ads.d2_2;
import com.google.android.gms.internal.ads.dj;

import adload.AdLoadFactory;

/**
 * A loader for programmatically loaded ads.
 */
public class AdLoader {
    private final d2_2 adSource;

    /**
     * Wraps the given ad source.
     *
     * @param source the source of the ad
     */
    public AdLoader(d2_2 source) {
        this.adSource = source;
    }

    /**
     * Loads ad with the given parameters for the given Context.
     *
     * @param context      the context associated with the ad request
     * @param adRequest    parameters used to load the ad
     * @param factory      optional factory, may be null
     * @param loadCallback callback handed to the load
     */
    public static void loadAd(@RecentlyNonNull Context context,
                              @RecentlyNonNull com.google.android.gms.ads.a_2 adRequest,
                              AdLoadFactory factory,
                              @RecentlyNonNull LoadCallback loadCallback) {
        // loadAd is static and never touches adSource. A null factory is passed on as null, and a
        // non-null factory's create() runs once per load.
        new dj(context, adRequest, factory == null ? null : factory.create()).b(loadCallback);
    }

    /**
     * Returns the identifier reported by the ad source.
     *
     * @return A String reported by this ad source.
     */
    @RecentlyNonNull
    public String getAdUnitId() {
        // Returns whatever adSource reports.
        return this.adSource.a();
    }
}
