package app.oblanex.internal;

import java.io.IOException;
import java.io.InputStream;

/**
 * View of a window inside another source. Start and end are clamped to the parent's bounds, so
 * size() is never negative.
 */
public final class SubByteSource extends ByteSource {
    private final long end;
    private final ByteSource source;
    private final long start;

    public SubByteSource(ByteSource byteSource, long offset, long length) {
        this.source = byteSource;
        this.start = clampOffset(offset);
        // Example: parent size 100, offset 90, length 20 gives start 90, end 100, size 10.
        this.end = clampOffset(this.start + length);
    }

    // Limits the offset to the bounds of the underlying source
    private final long clampOffset(long offset) {
        if (offset < 0) {
            return 0;
        }
        return offset > this.source.size() ? this.source.size() : offset;
    }

    @Override
    public final void close() {
    }

    @Override
    public final long size() {
        return this.end - this.start;
    }

    @Override
    protected final InputStream openSlice(long offset, long length) throws IOException {
        // The slice is clamped so it never runs past the window; start 90, length 20 reads 10
        // bytes.
        long sliceStart = Math.min(clampOffset(this.start + offset), this.end);
        long sliceEnd = sliceStart + length;
        return this.source.openSlice(sliceStart, Math.min(sliceEnd, this.end) - sliceStart);
    }
}
