package app.io;

import com.valletro.util.StreamTracker;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TrackingInputStream extends FilterInputStream {
    private boolean firstRead = true;

    private final StreamTracker tracker;

    /**
     * Opens a stream for input with a tracker attached.
     *
     * @param in       the stream to be wrapped.
     * @param log      flag passed on to the tracker.
     * @param listener the listener.
     */
    public TrackingInputStream(InputStream in, boolean log, StreamListener listener) {
        super(in);
        tracker = new StreamTracker(log, -1);
        tracker.setListener(listener);
    }

    /**
     * read(byte[]) comes through here via FilterInputStream, but single-byte read() bypasses the
     * tracker.
     */
    @Override
    public int read(byte[] b, int offset, int size) throws IOException {
        // begin is reported before the first read, even if that read throws.
        if (firstRead) {
            tracker.begin();
            firstRead = false;
        }
        try {
            int read = super.read(b, offset, size);
            if (read == -1) {
                tracker.end();
            } else {
                // record takes an end index, not a length: offset 4 and 10 bytes read give 4 to
                // 14.
                tracker.record(b, offset, offset + read);
            }
            return read;
        } catch (IOException e) {
            tracker.fail(e);
            throw e;
        }
    }

}
