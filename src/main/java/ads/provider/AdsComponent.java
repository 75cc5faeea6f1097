/*
 * Accepts the seven parts AdsComponentFactory passes and drops them all, so an instance has no
 * state beyond its identity, and the tests tell builds apart only by reference.
 */
package ads.provider;

import android.content.Context;

import com.google.android.gms.internal.ads.d32;
import com.google.android.gms.internal.ads.gn2;
import com.google.android.gms.internal.ads.ko1;
import com.google.android.gms.internal.ads.lw;
import com.google.android.gms.internal.ads.up;
import com.google.android.gms.internal.ads.vo0;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The component AdsComponentFactory builds from its providers' parts. Nothing in the app reads
 * them back, so it keeps none.
 */
public final class AdsComponent {
    /**
     * Nothing is stored or dereferenced, so any argument may be null.
     */
    public AdsComponent(lw session, Context context, gn2 request, up config, ko1<vo0> events, d32 clock,
                        ScheduledExecutorService scheduler) {
    }
}
