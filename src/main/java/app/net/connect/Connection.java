package app.net.connect;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

/**
 * An interface of the connection
 * 
 */
public interface Connection
{
    /**
     * The implementations here leave the socket and channels null until connect has succeeded.
     */
    void connect() throws IOException;

    /**
     * Get the channel
     *
     * @return the socket channel of the connection.
     */
    SocketChannel getSocketChannel();
    /**
     * These may be the same object as the read channel.
     */
    WritableByteChannel getWriteChannel();
    ReadableByteChannel getReadChannel();

    Socket getSocket();

    InetSocketAddress getTargetHost();
}
