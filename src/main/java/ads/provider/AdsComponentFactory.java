/*
 * Builds a new AdsComponent on each call to a(), pulling one value from each injected provider and
 * passing them to the constructor in a fixed order. Five values come from the providers, two of
 * them through casts to rw and ax. The clock passed on is the static aq.a rather than a value from
 * a provider.
 */
package ads.provider;

import android.content.Context;

import com.google.android.gms.internal.ads.aq;
import com.google.android.gms.internal.ads.ax;
import com.google.android.gms.internal.ads.d32;
import com.google.android.gms.internal.ads.gn2;
import com.google.android.gms.internal.ads.km2;
import com.google.android.gms.internal.ads.ko1;
import com.google.android.gms.internal.ads.lw;
import com.google.android.gms.internal.ads.qm2;
import com.google.android.gms.internal.ads.rw;
import com.google.android.gms.internal.ads.up;
import com.google.android.gms.internal.ads.vm2;
import com.google.android.gms.internal.ads.vo0;

import java.util.concurrent.ScheduledExecutorService;

public final class AdsComponentFactory implements km2 {
    private final vm2<lw> sessionProvider;
    private final vm2<Context> contextProvider;
    private final vm2<gn2> requestProvider;
    private final vm2<up> configProvider;
    private final vm2<ko1 <vo0>> eventsProvider;
    private final vm2<d32> clockProvider;
    private final vm2<ScheduledExecutorService> schedulerProvider;

    public AdsComponentFactory(
            vm2<lw> sessionProvider,
            vm2<Context> contextProvider, vm2<gn2> requestProvider,
            vm2<up> configProvider, vm2<ko1<vo0>> eventsProvider,
            vm2<d32> clockProvider, vm2<ScheduledExecutorService> schedulerProvider) {
        this.sessionProvider = sessionProvider;
        this.contextProvider = contextProvider;
        this.requestProvider = requestProvider;
        this.configProvider = configProvider;
        this.eventsProvider = eventsProvider;
        this.clockProvider = clockProvider;
        this.schedulerProvider = schedulerProvider;
    }

    @Override
    public final Object a() {
        lw session = sessionProvider.a();
        // contextProvider must be an rw at runtime, or this cast throws ClassCastException; its
        // b() is read instead of the vm2 a().
        Context context = ((rw) contextProvider).b();
        gn2 request = requestProvider.a();
        // The same cast rule holds here: configProvider must be an ax, read through b().
        up config = ((ax) configProvider).b();
        ko1<vo0> events = eventsProvider.a();
        // The clock comes from a shared static instance, not from clockProvider
        d32 clock = aq.a;
        // qm2.b receives the static clock before it is handed on.
        qm2.b(clock);
        ScheduledExecutorService scheduler = schedulerProvider.a();
        // Argument order must match the AdsComponent constructor: session, context, request,
        // config, events, clock, scheduler.
        return new AdsComponent(
                session,
                context,
                request,
                config,
                events,
                clock,
                scheduler);
    }
}
