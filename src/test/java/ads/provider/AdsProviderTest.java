/*
 * Unit tests of AdFormatProvider's name-to-type mapping and AdFormatNameProvider's lower-casing,
 * of which providers AdsComponentFactory reads per build, and of how AdLoader.loadAd uses
 * AdLoadFactory. Counted records every read, so a test can say which providers a build touched and
 * how often.
 */
package ads.provider;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.internal.ads.ax;
import com.google.android.gms.internal.ads.d32;
import com.google.android.gms.internal.ads.gn2;
import com.google.android.gms.internal.ads.ko1;
import com.google.android.gms.internal.ads.lw;
import com.google.android.gms.internal.ads.rw;
import com.google.android.gms.internal.ads.up;
import com.google.android.gms.internal.ads.vm2;
import com.google.android.gms.internal.ads.vo0;
import com.google.android.gms.internal.ads.x23;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import ads.loader.AdLoader;
import ads.loader.LoadCallback;
import adload.AdLoadFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AdsProviderTest {

    private static AdFormat format(String name) {
        return new AdFormat(new AdFormatBuilder(name), new AdFormatMarker());
    }

    @Test
    public void formatsMapToTheirAdTypesAndNames() {
        // Names match exactly: lower-case banner and the unlisted APP_OPEN both fall to
        // AD_INITIATER_UNSPECIFIED.
        String[] names = {"NATIVE", "BANNER", "INTERSTITIAL", "REWARDED", "banner", "APP_OPEN"};
        x23[] types = {x23.AD_LOADER, x23.BANNER, x23.INTERSTITIAL, x23.REWARD_BASED_VIDEO_AD,
                x23.AD_INITIATER_UNSPECIFIED, x23.AD_INITIATER_UNSPECIFIED};
        // The name is the assertion message, so a failure shows which entry broke.
        for (int i = 0; i < names.length; i++) assertEquals(names[i], types[i], new AdFormatProvider(format(names[i])).a());
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            AdFormat interstitial = format("INTERSTITIAL");
            assertEquals("interstitial", new AdFormatNameProvider(interstitial).a());
            Set<String> given = interstitial.asLowerCaseSet();
            // The set handed out is a fresh copy per call: adding to it leaves the next call's
            // result unchanged.
            given.add("banner");
            assertEquals(Set.of("interstitial"), interstitial.asLowerCaseSet());
        } finally {
            // Restored so the changed default locale does not leak into other tests.
            Locale.setDefault(device);
        }
    }

    /** A provider that counts its reads. */
    private static class Counted<T> implements vm2<T> {
        /**
         * Every read adds the value again, so the list's size is the number of reads.
         */
        final List<T> given = new ArrayList<>();
        private final T value;

        Counted(T value) {
            this.value = value;
        }

        @Override
        public T a() {
            given.add(value);
            return value;
        }
    }

    @Test
    public void theFactoryBuildsAComponentPerCallFromItsProviders() {
        Counted<lw> session = new Counted<>(new lw());
        Counted<gn2> request = new Counted<>(new gn2());
        Counted<ko1<vo0>> events = new Counted<>(new ko1<>());
        Counted<d32> clock = new Counted<>(new d32());
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Counted<ScheduledExecutorService> scheduler = new Counted<>(executor);
        AdsComponentFactory factory = new AdsComponentFactory(session, new rw(null), request, new ax(new up()), events, clock, scheduler);
        Object first = factory.a();
        assertTrue(first instanceof AdsComponent);
        assertNotSame(first, factory.a());
        // Two builds read session, request, events and scheduler once each per build; the clock
        // provider is handed in but never read.
        for (Counted<?> provider : List.of(session, request, events, scheduler)) assertEquals(2, provider.given.size());
        assertEquals(0, clock.given.size());
        try {
            // Only an rw works in the context slot; any other vm2 there ends in
            // ClassCastException.
            new AdsComponentFactory(session, new Counted<>(null), request, new ax(new up()), events, clock, scheduler).a();
            fail("a plain context provider was read");
        } catch (ClassCastException expected) {
        }
        // Shut down so the scheduler's thread does not outlive the test.
        executor.shutdown();
    }

    @Test
    public void eachLoadMakesItsOwnRequest() {
        List<gn2> made = new ArrayList<>();
        // Records every request create makes, so the test can count them.
        AdLoadFactory factory = new AdLoadFactory() {
            @Override
            public gn2 create() {
                gn2 request = super.create();
                made.add(request);
                return request;
            }
        };
        LoadCallback callback = new LoadCallback() {
        };
        AdLoader.loadAd(null, new a_2(), factory, callback);
        AdLoader.loadAd(null, new a_2(), factory, callback);
        // A null factory is accepted but makes no request, so three loads give two requests, each
        // a distinct object.
        AdLoader.loadAd(null, new a_2(), null, callback);
        assertEquals(2, made.size());
        assertNotSame(made.get(0), made.get(1));
    }
}
