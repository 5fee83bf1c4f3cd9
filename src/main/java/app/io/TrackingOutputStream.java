package app.io;

import com.valletro.util.StreamTracker;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reports the data written to an output stream to a {@link StreamTracker}.
 */
public class TrackingOutputStream extends FilterOutputStream {
    private boolean firstWrite = true;

    private final StreamTracker tracker;

    /**
     * Opens a stream for output with a tracker attached.
     *
     * @param out      the stream to be wrapped.
     * @param log      flag passed on to the tracker.
     * @param listener the listener.
     */
    public TrackingOutputStream(OutputStream out, boolean log, StreamListener listener) {
        super(out);
        tracker = new StreamTracker(log, -1);
        tracker.setListener(listener);
    }

    /**
     * write(byte[]) comes through here via FilterOutputStream, but single-byte write(int) bypasses
     * the tracker.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (firstWrite) {
            tracker.begin();
            firstWrite = false;
        }
        try {
            super.write(b, off, len);
            // Recorded only after the write succeeds, as an end index: off 2 and len 5 give 2 to
            // 7.
            tracker.record(b, off, off + len);
        } catch (IOException e) {
            tracker.fail(e);
            throw e;
        }
    }
}
