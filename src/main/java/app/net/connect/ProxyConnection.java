/*
 * Connects to a target host through a SOCKS or HTTP proxy and exposes the link as byte channels
 * built from socket streams. Construction only stores the proxy and target settings. getProxy and
 * getTargetHost build their address objects on first use. connect must run before the socket or
 * channels are read. HttpTunnelConnection overrides only connect, so it shares equality, the
 * getters and the cached Proxy with this class.
 */
package app.net.connect;

import com.valletro.util.ParseUtils;

import net.rallaro.http.HttpProxySocket;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

class ProxyConnection implements Connection
{
    final String    proxyHost, targetHost;
    final String    proxyUser, proxyPassword;
    final int       proxyPort, targetPort;
    final int       timeout;
    /**
     * Filled by the first getTargetHost call and reused afterwards.
     */
    InetSocketAddress targetAddress;
    /**
     * Built by the first getProxy call from proxyType, proxyHost and proxyPort; later calls return
     * the same object.
     */
    Proxy           proxy;
    private final Proxy.Type proxyType;

    // the channel
    Socket              socket;
    WritableByteChannel writeChannel;
    ReadableByteChannel readChannel;

    public ProxyConnection(Proxy.Type proxyType,
                           String proxyHost,
                           int    proxyPort,
                           String proxyUser,
                           String proxyPassword,
                           String targetHost,
                           int    targetPort,
                           int    timeout)
    {
        this.proxyType     = proxyType;
        this.proxyHost     = proxyHost;
        this.proxyPort     = proxyPort;
        this.proxyUser     = proxyUser;
        this.proxyPassword = proxyPassword;
        this.targetHost    = targetHost;
        this.targetPort    = targetPort;
        this.timeout       = timeout;
    }

    @Override
    public void connect() throws IOException
    {
        final InetSocketAddress targetSocketAddress = getTargetHost();
        final Proxy gainedProxy = getProxy();
        // Only SOCKS and HTTP proxies are handled; the type is fixed at construction.
        if (gainedProxy.type() == Proxy.Type.SOCKS)
        {
            // Authenticator.setDefault is process-wide. It replaces any earlier default, and the
            // credentials are supplied only when this proxy's host and port request them. It is
            // set only when a user is given, and a missing password becomes an empty array.
            if (!ParseUtils.isEmptyString(proxyUser))
            {
                final String capturedUser = (ParseUtils.isEmptyString(proxyUser)) ? "" : proxyUser;
                final char[] capturedPwd  = (ParseUtils.isEmptyString(proxyPassword)) ? new char[0] : proxyPassword.toCharArray();
                Authenticator.setDefault(new Authenticator()
                {
                    @Override
                    @SuppressWarnings("synthetic-access")
                    protected PasswordAuthentication getPasswordAuthentication()
                    {
                        // The host comparison ignores case, and a request that carries no host
                        // name gets no credentials.
                        if (getRequestingPort() != proxyPort || getRequestingHost() == null
                                || !getRequestingHost().equalsIgnoreCase(proxyHost))
                            return null;
                        return new PasswordAuthentication(capturedUser, capturedPwd);
                    }
                });
            }
            // set up
            socket = new Socket(gainedProxy);
            // No-delay sends small writes at once. Linger 0 makes close reset the connection and
            // drop unsent data.
            socket.setTcpNoDelay(true);
            socket.setSoLinger(true, 0);
            socket.setSoTimeout(timeout);
            // The timeout bounds both the connect and reads.
            socket.connect(targetSocketAddress, timeout);

            readChannel = Channels.newChannel(socket.getInputStream());
            writeChannel = Channels.newChannel(socket.getOutputStream());
        }
        else if (gainedProxy.type() == Proxy.Type.HTTP)
        {
            // HttpProxySocket can be stored in the Socket field, so getSocket works on this path
            // too. The user and password are passed as given.
            HttpProxySocket httpSocket = new HttpProxySocket(gainedProxy);
            httpSocket.setUser(proxyUser);
            httpSocket.setPassword(proxyPassword);
            // Bounds later reads; the connect attempt below takes the same timeout as its own
            // argument.
            httpSocket.setSoTimeout(timeout);
            httpSocket.connect(getTargetHost(), timeout);
            socket = httpSocket;
            readChannel = Channels.newChannel(httpSocket.getInputStream());
            writeChannel = Channels.newChannel(socket.getOutputStream());
        }
    }

    @Override
    public SocketChannel getSocketChannel() {
        // This class never opens a SocketChannel, so callers must use the stream-based channels.
        return null;
    }

    @Override
    public WritableByteChannel getWriteChannel()
    {
        return writeChannel;
    }

    @Override
    public ReadableByteChannel getReadChannel()
    {
        return readChannel;
    }

    public Proxy getProxy()
    {
        if (proxy == null)
        {
            // InetSocketAddress(String, int) tries to resolve the name when it is built. Proxy's
            // constructor throws IllegalArgumentException for Type.DIRECT with an address, so only
            // SOCKS and HTTP types get past this point.
            final InetSocketAddress address = new InetSocketAddress(proxyHost, proxyPort);
            proxy = new Proxy(proxyType, address);
        }

        return proxy;
    }


    @Override
    public boolean equals(Object obj)
    {
        // Two connections are equal when proxy host, proxy port, target host and target port all
        // match. Type, credentials and timeout are not compared, so an HttpTunnelConnection can
        // equal a plain ProxyConnection.
        if (obj == null)
            return false;
        
        if (obj instanceof ProxyConnection)
        {
            final ProxyConnection sp = (ProxyConnection)obj;
            return proxyHost.equals(sp.proxyHost) && proxyPort == sp.proxyPort && targetHost.equals(sp.targetHost)
                    && targetPort == sp.targetPort;
        }
        return false;
    }

    @Override
    public Socket getSocket()
    {
        return socket;
    }


    @Override
    public InetSocketAddress getTargetHost()
    {
        // Built once and reused, so the target name is resolved at most once per instance.
        if (targetAddress == null)
            targetAddress = new InetSocketAddress(targetHost, targetPort);

        return targetAddress;
    }

}
