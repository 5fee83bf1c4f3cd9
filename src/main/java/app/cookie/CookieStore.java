/*
 * Holds cookies in memory, grouped by the host that set them, for an OkHttp client. A new cookie
 * replaces any stored one with the same name and path from that host. Each load first drops
 * expired cookies for every host, then returns all stored cookies whose Cookie.matches accepts the
 * request URL.
 */
package app.cookie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps the cookies the servers set, by host, and sends back the ones that match a request.
 */
public class CookieStore implements CookieJar {

    private final Map<String, List<Cookie>> cookies = new HashMap<String, List<Cookie>>();

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
        List<Cookie> kept = cookies.computeIfAbsent(url.host(), host -> new ArrayList<Cookie>());
        for (Cookie cookie : received) {
            // Name and path identify a cookie here, so the domain is not compared.
            kept.removeIf(old -> old.name().equals(cookie.name()) && old.path().equals(cookie.path()));
            kept.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<Cookie>();
        long now = System.currentTimeMillis();
        for (List<Cookie> list : cookies.values()) {
            // expiresAt and now are both epoch milliseconds, so pruning happens only during a
            // load.
            list.removeIf(cookie -> cookie.expiresAt() < now);
            for (Cookie cookie : list) {
                // Lists for every host are checked, because a domain cookie set by one host can
                // match a request to another.
                if (cookie.matches(url)) {
                    matching.add(cookie);
                }
            }
        }
        return matching;
    }
}
