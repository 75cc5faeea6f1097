/*
 * Returns a new gn2 on every create call, so no two loads share one request.
 */
package adload;

import com.google.android.gms.internal.ads.gn2;

/**
 * Makes the request each AdLoader.loadAd passes on.
 */
public class AdLoadFactory {
    public gn2 create() {
        return new gn2();
    }
}
