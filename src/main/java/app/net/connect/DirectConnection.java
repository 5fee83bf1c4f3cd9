/*
 * Opens a plain blocking TCP connection to a host and port and exposes it through channels that
 * wrap the socket streams. Construction only stores the target, so connect must be called before
 * the socket or channels are used. Each connect replaces them with new ones. Equality depends on
 * host and port only. NioConnection reuses these fields with a channel-based connect.
 */
package app.net.connect;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

class DirectConnection implements Connection
{
    final String host;
    final int port;
    final int timeout;
    /**
     * Built by getTargetHost on first use and then reused for every later connect.
     */
    InetSocketAddress targetAddress;
    
    // the channel
    WritableByteChannel writeChannel;
    ReadableByteChannel readChannel;
    /**
     * Stays null in this class; only NioConnection assigns it.
     */
    SocketChannel       socketChannel;
    Socket              socket;

    public DirectConnection(final String targetHost, final int targetPort, final int timeout)
    {
        this.host = targetHost;
        this.port = targetPort;
        this.timeout = timeout;
    }

    /**
     * Check if a target is the same as another target
     *
     * @param targetA connection
     * @param targetB connection
     * @return <code>true</code> if two taregt are the same or both of them are null, <code>false</code> otherwise.
     */
    static boolean sameTarget(Object targetA, Object targetB)
    {
        // Identical references, including two nulls, match; exactly one null does not.
        if (targetA == targetB)
            return true;
        
        if (targetA != null && targetB == null)
            return false;
        
        if (targetA == null && targetB != null)
            return false;
        
        String hostA = "", hostB = "";
        // Objects that are not DirectConnection keep these placeholders. Because -999 and -998
        // differ, two such objects never compare equal.
        int portA = -999, portB = -998;
        
        if (targetA instanceof DirectConnection) {
            DirectConnection conA = (DirectConnection)targetA;
            hostA = conA.host;
            portA = conA.port;
        }
        
        if (targetB instanceof DirectConnection) {
            DirectConnection conB = (DirectConnection)targetB;
            hostB = conB.host;
            portB = conB.port;
        }
        return hostA.equals(hostB) && portA == portB;
    }

    @Override
    public void connect() throws IOException {
        socket = new Socket();
        // The same timeout bounds the connect attempt and every later blocking read.
        socket.setSoTimeout(timeout);
        socket.connect(getTargetHost(), timeout);

        writeChannel = Channels.newChannel(socket.getOutputStream());
        readChannel = Channels.newChannel(socket.getInputStream());
    }

    @Override
    public SocketChannel getSocketChannel() {
        return socketChannel;
    }

    @Override
    public WritableByteChannel getWriteChannel() {
        return writeChannel;
    }

    @Override
    public ReadableByteChannel getReadChannel() {
        return readChannel;
    }

    @Override
    public boolean equals(Object obj)
    {
        return sameTarget(this, obj);
    }

    @Override
    public Socket getSocket() {
        return socket;
    }

    @Override
    public InetSocketAddress getTargetHost()
    {
        // InetSocketAddress(String, int) tries to resolve the name when it is built. Caching the
        // address means the lookup happens once per instance.
        if (targetAddress == null)
            targetAddress = new InetSocketAddress(host, port);
        return targetAddress;
    }
}
