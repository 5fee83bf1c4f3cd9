/*
 * Connects through a blocking SocketChannel instead of a Socket, so getSocketChannel returns a
 * live channel. That same channel serves for both reading and writing.
 */
package app.net.connect;

import java.io.IOException;
import java.nio.channels.SocketChannel;

class NioConnection extends DirectConnection
{
    NioConnection(final String host, final int port, final int timeout)
    {
        super(host, port, timeout);
    }

    @Override
    public void connect() throws IOException {
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(true);
        socketChannel.connect(getTargetHost());

        writeChannel = socketChannel;
        readChannel = socketChannel;
        socket = socketChannel.socket();
    }

}
