package app.io;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * Similar to {@link StreamConsumer} but for {@link ReadableByteChannel}.
 */
public interface ChannelReader {
    /**
     * Any IOException from reading the channel is passed to the caller.
     */
    void readChannel(ReadableByteChannel channel) throws IOException;
}
