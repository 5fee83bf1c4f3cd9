/*
 * Connects to a target through a SOCKS or HTTP proxy, reusing ProxyConnection's proxy settings,
 * target address and channel fields. The SOCKS path matches the parent's: optional credentials go
 * through the default Authenticator, then a socket is set up with no delay and an immediate reset
 * on close. The HTTP path opens a tunnel object from the HTTP proxy library instead. That one
 * object serves as both the read and the write channel.
 */
package app.net.connect;

import com.valletro.util.ParseUtils;

import net.rallaro.http.HttpProxyChannel;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.nio.channels.Channels;

class HttpTunnelConnection extends ProxyConnection
{
    // if it is http tunnel
    private HttpProxyChannel httpTunnel;


    public HttpTunnelConnection(Proxy.Type            proxyType,
                                String                proxyHost,
                                int                   proxyPort,
                                String                proxyUser,
                                String                proxyPassword,
                                String                targetHost,
                                int                   targetPort, 
                                int                   timeout)
    {
        super(proxyType, proxyHost, proxyPort, proxyUser, proxyPassword, targetHost, targetPort, timeout);
    }

    @Override
    public void connect() throws IOException
    {
        final InetSocketAddress targetSocketAddress = getTargetHost();
        final Proxy gainedProxy = getProxy();
        // The proxy type fixed at construction picks the path; only SOCKS and HTTP are handled
        // here.
        if (gainedProxy.type() == Proxy.Type.SOCKS)
        {
            if (!ParseUtils.isEmptyString(proxyUser))
            {
                // Inside this block proxyUser is non-empty, so the user is always taken as given.
                // A missing password becomes an empty array.
                final String capturedUser = (ParseUtils.isEmptyString(proxyUser)) ? "" : proxyUser;
                final char[] capturedPwd  = (ParseUtils.isEmptyString(proxyPassword)) ? new char[0] : proxyPassword.toCharArray();
                // This sets the process-wide default authenticator, replacing whatever was
                // registered before; it supplies the credentials only when this proxy's host and
                // port request them.
                Authenticator.setDefault(new Authenticator()
                {
                    @Override
                    @SuppressWarnings("synthetic-access")
                    protected PasswordAuthentication getPasswordAuthentication()
                    {
                        if (getRequestingPort() != proxyPort || getRequestingHost() == null
                                || !getRequestingHost().equalsIgnoreCase(proxyHost))
                            return null;
                        return new PasswordAuthentication(capturedUser, capturedPwd);
                    }
                });
            }
            // set up
            socket = new Socket(gainedProxy);
            // No-delay sends small writes at once. Linger on with 0 seconds makes close drop
            // unsent data and reset the connection.
            socket.setTcpNoDelay(true);
            socket.setSoLinger(true, 0);
            // The timeout applies to the connect and to each later read.
            socket.setSoTimeout(timeout);
            socket.connect(targetSocketAddress, timeout);

            readChannel = Channels.newChannel(socket.getInputStream());
            writeChannel = Channels.newChannel(socket.getOutputStream());
        }
        else if (gainedProxy.type() == Proxy.Type.HTTP)
        {
             // The user and password are handed to the tunnel as given, even when empty. The
             // tunnel then connects within the same timeout.
             this.httpTunnel = HttpProxyChannel.create(gainedProxy, false, false);
             this.httpTunnel.setUser(proxyUser);
             this.httpTunnel.setPassword(proxyPassword);
             this.httpTunnel.connect(targetSocketAddress, timeout);
             // Both channels are the tunnel itself; the socket field is not assigned on this path.
             writeChannel = this.httpTunnel;
             readChannel = this.httpTunnel;
        }
    }

}
