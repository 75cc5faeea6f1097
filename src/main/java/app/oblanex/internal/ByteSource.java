/*
 * Abstract byte range: subclasses give a size and open streams over slices, and openStream opens
 * the whole range from offset zero.
 */
package app.oblanex.internal;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public abstract class ByteSource implements Closeable {
    public abstract long size();

    protected abstract InputStream openSlice(long offset, long length) throws IOException;

    public final synchronized InputStream openStream() throws IOException {
        return openSlice(0, size());
    }
}
