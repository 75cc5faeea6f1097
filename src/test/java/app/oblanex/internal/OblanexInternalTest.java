/*
 * HUNDRED holds bytes whose value is their index, so any read shows where it started;
 * SubByteSource windows over it are checked for clamping to the parent, nesting and slices past
 * their end. The suppression strategies are checked for where a suppressed exception ends up, on
 * the throwable, nowhere or kept aside, and for rejecting self and null; the cache for one list
 * per throwable.
 */
package app.oblanex.internal;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The byte windows and the suppression strategies, called the way their users call them. */
public class OblanexInternalTest {

    /** Bytes 0, 1, 2 ... 99, opened by range. */
    private static final ByteSource HUNDRED = new ByteSource() {
        private final byte[] bytes = new byte[100];

        {
            for (int i = 0; i < 100; i++) bytes[i] = (byte) i;
        }

        @Override
        public long size() {
            return bytes.length;
        }

        @Override
        protected InputStream openSlice(long offset, long length) {
            return new ByteArrayInputStream(bytes, (int) offset, (int) length);
        }

        @Override
        public void close() {
        }
    };

    /**
     * try-with-resources closes every stream the window opens.
     */
    private static byte[] read(ByteSource source) throws IOException {
        try (InputStream in = source.openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Since byte i holds i, range(from, to) is what a read of bytes from up to to - 1 must return.
     */
    private static byte[] range(int from, int to) {
        byte[] bytes = new byte[to - from];
        for (int i = from; i < to; i++) bytes[i - from] = (byte) i;
        return bytes;
    }

    @Test
    public void windowsReadTheirBytesClampedToTheParent() throws IOException {
        assertArrayEquals(range(20, 30), read(new SubByteSource(HUNDRED, 20, 10)));
        SubByteSource tail = new SubByteSource(HUNDRED, 90, 20);
        // Offset 90 with length 20 runs past 100, so the size is clamped to 100 - 90 = 10.
        assertEquals(10, tail.size());
        assertArrayEquals(range(90, 100), read(tail));
        // A negative offset is moved to 0 and keeps length 5, reading bytes 0 to 4.
        assertArrayEquals(range(0, 5), read(new SubByteSource(HUNDRED, -7, 5)));
        // Starting past the end gives size 0 and an empty stream, not an error.
        assertEquals(0, new SubByteSource(HUNDRED, 150, 10).size());
        assertEquals(0, read(new SubByteSource(HUNDRED, 150, 10)).length);
        // A window inside a window reads from where it lies in its parent.
        SubByteSource inner = new SubByteSource(new SubByteSource(HUNDRED, 10, 50), 5, 60);
        // The outer window covers 10 to 59; the inner starts 5 in, at 15, and its 60 is clamped to
        // the 45 bytes left, reading 15 to 59.
        assertEquals(45, inner.size());
        assertArrayEquals(range(15, 60), read(inner));
        // A slice asked for past the window's end stops at that end.
        try (InputStream in = new SubByteSource(HUNDRED, 10, 20).openSlice(15, 10)) {
            // Window 10 to 29: slice offset 15 is byte 25, and the 10 asked for are cut to the 5
            // before byte 30.
            assertArrayEquals(range(25, 30), in.readAllBytes());
        }
    }

    @Test
    public void suppressionStrategiesRecordOrRejectAsTheySay() {
        Exception main = new Exception("main");
        Exception other = new Exception("other");
        new DirectSuppressionStrategy().addSuppressed(main, other);
        assertArrayEquals(new Throwable[]{other}, main.getSuppressed());
        // NoOp drops both, self-suppression included without throwing, so only the one added
        // earlier stays.
        new NoOpSuppressionStrategy().addSuppressed(main, new Exception());
        new NoOpSuppressionStrategy().addSuppressed(main, main);
        assertEquals(1, main.getSuppressed().length);

        CachingSuppressionStrategy caching = new CachingSuppressionStrategy();
        Exception kept = new Exception("kept");
        caching.addSuppressed(kept, other);
        // The caching strategy keeps the suppressed exception off the throwable itself.
        assertEquals(0, kept.getSuppressed().length);
        for (SuppressionStrategy strategy : Arrays.asList(caching, new DirectSuppressionStrategy())) {
            try {
                strategy.addSuppressed(kept, kept);
                fail("self suppression accepted");
            } catch (IllegalArgumentException expected) {
                // Both follow Throwable.addSuppressed: self-suppression gives
                // IllegalArgumentException with the throwable as cause, and null gives
                // NullPointerException.
                assertSame(kept, expected.getCause());
            }
            try {
                strategy.addSuppressed(kept, null);
                fail("null accepted");
            } catch (NullPointerException expected) {
            }
        }
    }

    @Test
    public void theCacheKeepsOneListPerThrowable() {
        SuppressedExceptionsCache cache = new SuppressedExceptionsCache();
        Exception first = new Exception("same");
        Exception second = new Exception("same");
        Exception suppressed = new Exception();
        cache.getSuppressed(first).add(suppressed);
        assertEquals(Arrays.asList(suppressed), cache.getSuppressed(first));
        assertSame(cache.getSuppressed(first), cache.getSuppressed(first));
        // Lists are kept per instance: two exceptions with the same message get separate lists.
        assertNotSame(cache.getSuppressed(first), cache.getSuppressed(second));
        assertTrue(cache.getSuppressed(second).isEmpty());
    }
}
