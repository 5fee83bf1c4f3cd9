/*
 * Checks the HTTP data client end to end against a real HTTP server on loopback. A request queued
 * for code 7 must reach the handler's URL with the handler's query string, and the reply body must
 * come back to the handler's handleResponse together with the cache engine. The handler is a
 * dynamic proxy that records its handleResponse and reset calls in a blocking queue, which the
 * test thread polls with timeouts because the client fetches on its own pool threads.
 */
package com.valletro.data.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.datasync.CacheRequestHandler;
import app.settings.ParamStore;
import com.sun.net.httpserver.HttpServer;
import com.valletro.dataManager.DataCacheManager;
import com.valletro.dataManager.DefaultHandlerResolver;
import com.valletro.dataManager.IMDFCacheEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The HTTP data client: a queued request reaches its handler's URL and the reply the handler. */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceClientTest {

    @Test
    public void queuedRequestIsFetchedAndFlushResetsTheHandlers() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from the server's
        // address to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/quote", exchange -> {
            // Echoing the query makes the body show what the client sent: with the handler's
            // "code=5" the body is "got code=5".
            byte[] body = ("got " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/quote";

        // Proxy calls run on the client's threads, so the queue hands them to the test thread.
        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        CacheRequestHandler handler = (CacheRequestHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CacheRequestHandler.class}, (proxy, method, args) -> {
                    // getCodes answers 7, the same code later passed to collectValues; getUrl and
                    // getQueryString give the server's address and "code=5".
                    switch (method.getName()) {
                        case "getCodes": return new short[] {7};
                        case "getSizeFor": return -1;
                        case "handleIncremental": return (byte) 1;
                        case "getUrl": return url;
                        case "getQueryString": return "code=5";
                        // equals, hashCode and toString are answered by identity so the proxy
                        // behaves in the registry's lookups like an ordinary object.
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return "test handler";
                        case "handleResponse":
                        case "reset":
                            calls.add(new Object[] {method.getName(), args});
                    }
                    // A proxy may not return null for a primitive return type, so byte methods get
                    // 0; handleResponse and reset fall through to here after being recorded.
                    return method.getReturnType() == byte.class ? (Object) (byte) 0 : null;
                });
        DefaultHandlerResolver registry = new DefaultHandlerResolver();
        registry.register(handler);
        IMDFCacheEngine engine = new DataCacheManager(null);

        HttpServiceClient client = new HttpServiceClient(registry, engine);
        client.setThreadPool((ThreadPoolExecutor) Executors.newFixedThreadPool(2));
        client.start();
        try {
            client.collectValues((short) 7, new ParamStore());
            // Null after ten seconds means no reply reached the handler.
            Object[] response = calls.poll(10, TimeUnit.SECONDS);
            assertTrue("handled", response != null);
            assertEquals("handleResponse", response[0]);
            Object[] args = (Object[]) response[1];
            // The arguments are checked by position: the second is the engine passed to the
            // client, the fifth the body as a ByteBuffer.
            assertSame(engine, args[1]);
            assertEquals("got code=5", StandardCharsets.UTF_8.decode((ByteBuffer) args[4]).toString());

            // After flush, the next recorded call must be reset.
            client.flush();
            assertEquals("reset", calls.poll(1, TimeUnit.SECONDS)[0]);
        } finally {
            // Both are stopped in finally so a failed assertion leaves no pool threads or server
            // running.
            client.stop();
            server.stop(0);
        }
    }
}
