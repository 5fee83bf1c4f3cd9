package app.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Consumes the content of a given input stream.
 */
public interface StreamConsumer {
    /**
     * Any IOException from reading the stream is passed to the caller.
     */
    void consume(InputStream in) throws IOException;
}
