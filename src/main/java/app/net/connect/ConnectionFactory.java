package app.net.connect;

import java.net.Proxy;

/**
 * the connection factory 
 * 
 */
public class ConnectionFactory
{
    /**
     * Stateless single instance. Each create call returns a new connection that is not yet
     * connected; the caller must call connect().
     */
    private final static ConnectionFactory instance = new ConnectionFactory();
    
    public static ConnectionFactory getInstance()
    {
        return instance;
    }
    
    /**
     * Creates a direct connection to a target.
     * 
     * @param targetHost The target host of the direct connection
     * @param targetPort The port of the target.
     * @param timeout The timeout in milliseconds.
     * @return return the direct connection
     */
    public Connection createDirect(final String targetHost, final int targetPort, final int timeout)
    {
        // Timeout in milliseconds is used for both connecting and reading.
        return new DirectConnection(targetHost, targetPort, timeout);
    }
    
    /**
     * Creates a NIO direct connection to a target.
     * 
     * @param targetHost The target host of the direct connection
     * @param targetPort The port of the target.
     * @param timeout The timeout in milliseconds.
     * @return return the nio connection
     */
    public Connection createNio(final String targetHost, final int targetPort, final int timeout)
    {
        // The timeout is stored but the NIO connect does not apply it.
        return new NioConnection(targetHost, targetPort, timeout);
    }
    
    /**
     * Always builds an HttpTunnelConnection, which handles both SOCKS and HTTP proxy types.
     * Timeout is in milliseconds.
     */
    public Connection createProxy(Proxy.Type proxyType, 
                                  String  proxyHost, 
                                  int     proxyPort, 
                                  String  proxyUser, 
                                  String  proxyPassword, 
                                  String  targetHost, 
                                  int targetPort, 
                                  int timeout)
    {
        return new HttpTunnelConnection(proxyType, proxyHost, proxyPort, proxyUser, proxyPassword, targetHost, targetPort, timeout);
    }
}
