/*
 * Protocol that sends over HTTP to a base URL built from a host and path, with a configurable
 * timeout.
 */
package app.http;

import java.net.MalformedURLException;

import q2.Protocol;

public interface HttpConnector extends Protocol {
    void setHost(String host) throws MalformedURLException;
    void setPath(String path);
    String getFullUrl();
    String getHost();

    void setTimeout(long millis);
}
