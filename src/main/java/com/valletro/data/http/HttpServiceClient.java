/*
 * Fetches data over HTTP for requests that registered handlers describe, delivering results
 * through handler callbacks rather than return values. collectValues and collectIndexes only
 * enqueue a request on one static queue shared by every instance. A single worker, started by the
 * first start call and reference-counted across clients, drains that queue and runs each entry on
 * the owning client's thread pool. A normal entry goes to executeHttpRequest, which builds the URL
 * from the handler, sends an optional body, follows redirects, reads a possibly gzipped response
 * with per-byte progress callbacks and retries on failure; a cancel entry goes to
 * executeHandlerRequest.
 */
package com.valletro.data.http;

import app.datasync.CacheRequestHandler;
import app.io.ResourceCloser;
import app.io.StreamUtils;
import app.settings.Criteria;
import app.settings.DataConnector;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;

import com.valletro.data.framework.ServiceClientBase;
import com.valletro.dataManager.IMDFCacheEngine;
import com.valletro.util.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class HttpServiceClient
        extends ServiceClientBase<
        DataConnector.Listener<IHttpServiceClient>, Criteria>
        implements IHttpServiceClient {

    private HandlerRegistry handlerRegistry;
    private IMDFCacheEngine cacheEngine;
    /**
     * Guards connected so that each instance joins and leaves the shared worker's reference count
     * at most once per start/stop pair.
     */
    private Object lock = new Object();
    private volatile boolean connected;
    /**
     * Shared by all clients and threads; passed to handleRange and handleResponse in the buffer
     * slot in place of the request body.
     */
    private static ByteBuffer placeholderBuffer = ByteBuffer.allocate(1);
    /**
     * Static, so requests from every instance share one queue and one worker, and flush on any
     * instance drops the pending requests of all.
     */
    private static RequestQueue sharedQueue = new RequestQueue();

    public HttpServiceClient(HandlerRegistry handlerRegistry, IMDFCacheEngine cacheEngine) {
        this.handlerRegistry = handlerRegistry;
        this.cacheEngine = cacheEngine;
    }

    /**
     * Encodes a failure as UTF-8 text: status 404 with body nf gives
     * __ERROR.STATUS=404.CONTENT=nf. A null stream or a read failure leaves the content part
     * empty.
     */
    static ByteBuffer buildErrorBuffer(int status, InputStream inputStream) {
        StringBuilder stringBuilder = new StringBuilder(100);
        String content = "";
        if (inputStream != null) {
            try {
                content = new String(StreamUtils.readBytes(inputStream), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stringBuilder.append("__ERROR").append('.')
                .append("STATUS").append('=').append(status).append('.')
                .append("CONTENT").append('=').append(content);

        try {
            return ByteBuffer.wrap(stringBuilder.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On 301 or 302, opens a new connection to the Location header and repeats until a
     * non-redirect response arrives or an address repeats.
     */
    private HttpURLConnection followRedirects(HttpURLConnection connection)
            throws IOException {
        // Tracks addresses already visited; on a loop such as A to B to A, the connection that
        // answered with the repeated redirect is returned as is.
        Set<String> visited = new HashSet<String>();
        visited.add(connection.getURL().toExternalForm());
        // Only 301 and 302 are followed; any other status, including other 3xx codes, ends the
        // loop. getResponseCode sends the request if it has not been sent yet.
        while (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
            // The Location value must be an absolute URL; a relative one throws
            // MalformedURLException, which reaches the caller as an IOException.
            URL next = new URL(connection.getHeaderField("location"));
            if (!visited.add(next.toExternalForm())) {
                return connection;
            }
            // The new connection copies only the timeouts, the method and the gzip
            // Accept-Encoding; no request body or other header is sent again.
            HttpURLConnection redirected = (HttpURLConnection) next.openConnection();
            redirected.setConnectTimeout(connection.getConnectTimeout());
            redirected.setReadTimeout(connection.getReadTimeout());
            redirected.setRequestMethod(connection.getRequestMethod());
            redirected.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection = redirected;
        }
        return connection;
    }

    /**
     * A registered handler of any other type counts as no handler, so both request kinds need a
     * CacheRequestHandler.
     */
    private CacheRequestHandler findHandler(short functionId, Criteria request) {
        DataHandler handler = handlerRegistry.findHandler(functionId, request);
        if (handler instanceof CacheRequestHandler) {
            return (CacheRequestHandler) handler;
        } else {
            return null;
        }
    }

    /**
     * Queues a cancel entry for executeHandlerRequest and returns null at once; its effects arrive
     * later through the handler.
     */
    @Override
    public int[] collectIndexes(short functionId, Criteria request) {
        sharedQueue.queue.offer(new QueuedRequest(this, functionId, request, true));
        return null;
    }

    /**
     * Resets every registered handler, then clears the shared queue; requests already handed to a
     * thread pool still run.
     */
    @Override
    public void flush() {
        DataHandler[] handlers = handlerRegistry.getAllHandlers();
        for (DataHandler handler : handlers) {
            handler.reset();
        }
        sharedQueue.clearQueue();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Generic arrays cannot be created, so a raw Listener array is created and returned unchecked.
     */
    @Override
    protected DataConnector.Listener<IHttpServiceClient>[] newArray(int size) {
        return new DataConnector.Listener[size];
    }


    /**
     * Runs on a pool thread. A negative length from the handler means handleDelete receives a null
     * buffer, and any exception is printed and swallowed so the thread survives.
     */
    protected void executeHandlerRequest(short functionId, Criteria request) {
        try {
            DataHandler handler = findHandler(functionId, request);
            if (handler != null) {
                int size = handler.getLength(functionId, request);
                ByteBuffer buffer = null;
                if (size >= 0) {
                    buffer = ByteBuffer.allocate(size);
                }

                handler.handleDelete(this, cacheEngine, functionId, buffer, request);
            } else {
                logger.debugFormat("IGNORE", "CANCEL REQUEST %d Request %s:", functionId, request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void executeHttpRequest(short functionId, Criteria request) {
        CacheRequestHandler handler = findHandler(functionId, request);
        if (handler == null) {
            logger.debugFormat("IGNORE", "NO HANDLER %d Request %s", functionId, request);
            return;
        }
        int size;
        ByteBuffer buffer = null;
        InputStream inputStream = null;
        ByteBuffer errorBuffer = null;

        // A negative size means no request body: buffer stays null and no body is written.
        size = handler.getSizeFor(functionId, request);

        if (size >= 0) {
            buffer = ByteBuffer.allocate(size);
        }

        // The handler fills the body buffer here and must return 1 for the request to go out; any
        // other value only logs IGNORE.
        if (handler.handleIncremental(this, cacheEngine, functionId, buffer, request) == 1) {
            String urlAddress = handler.getUrl(this, cacheEngine, functionId, request);
            String parms = handler.getQueryString(this, cacheEngine, functionId, request);
            URL url;

            try {
                if (!urlAddress.startsWith("http:") && !urlAddress.startsWith("https:")) {
                    url = new URL("http:" + urlAddress + "?" + parms);
                } else {
                    url = new URL(urlAddress + "?" + parms);
                }
            } catch (Exception e) {
                // A URL that cannot be built is reported once with null buffers and is not
                // retried.
                handler.handleResponse(this, cacheEngine, functionId, null, null, request);
                return;
            }
            // Progress 0 of 1 signals the start before any network I/O.
            handler.handleRange(this, cacheEngine, functionId, null, null, request, 0L, 1L);
            logger.debugFormat("REQUEST", "URL: %s", url.toExternalForm());

            // The number of attempts is the RETRY setting plus one: the default 0 gives one
            // attempt and RETRY 2 gives three. The loop stops at the first 200 response.
            final int max = request.getIntGlobal("RETRY", 0) + 1;

            boolean success = false;
            WritableByteChannel outChannel = null;

            for (int attempt = 0; attempt < max && !success; attempt++) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setConnectTimeout((int) getTimeout());
                    connection.setReadTimeout((int) getTimeout());
                    connection.setRequestProperty("Accept-Encoding",
                            "gzip, deflate");
                    // Takes the request's METHOD value, falling back to GET when it is null.
                    String method = (String) request.replaceKey("METHOD", "GET");
                    if (method == null) {
                        method = "GET";
                    }

                    // POST is sent as a form; the body itself is written below only when size is
                    // positive.
                    if (method.equalsIgnoreCase("POST")) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                    }

                    connection.setRequestMethod(method);
                    // A positive size implies the buffer exists. After a complete write, position
                    // equals limit, so flipping again on a retry resets position to 0 and sends
                    // the whole body again.
                    if (size > 0) {
                        ((Buffer) buffer).flip();
                        final WritableByteChannel channel = outChannel = Channels.newChannel(connection
                                .getOutputStream());
                        // closes the channel if writing the body takes longer than the timeout
                        Runnable force = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    channel.close();
                                } catch (IOException ignore) {
                                }
                            }
                        };
                        // The timer starts after the channel is opened; a close from it makes the
                        // blocked write fail with an IOException, so the attempt counts as failed.
                        Future<?> schedule = getScheduler().schedule(force, getTimeout(), TimeUnit.MILLISECONDS);
                        while (buffer.hasRemaining()) {
                            outChannel.write(buffer);
                        }
                        // Cancelled once the body is fully written so the timer cannot close the
                        // channel later.
                        schedule.cancel(true);
                    }

                    // May return a different connection. The response code below is read from the
                    // final one, which can still be 301 or 302 after a redirect loop.
                    connection = followRedirects(connection);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        inputStream = connection.getInputStream();
                        // -1 means the length is unknown, and 8192 (2 << 12) then serves as the
                        // progress total. The initial array is capped at 8192 either way:
                        // Content-Length 500 gives 500 bytes, while 100000 gives 8192, which then
                        // grows.
                        int bufLen = connection.getContentLength();
                        boolean declaredLength = bufLen >= 0;
                        if (bufLen < 0) {
                            bufLen = 2 << 12;// 8K
                        }

                        byte[] byteBuf = new byte[Math.min(bufLen, 2 << 12)];
                        int read;
                        int bytesRead = 0;

                        String encoding = connection.getHeaderField("Content-Encoding");
                        // For gzip the declared length is the compressed size, so the decompressed
                        // bytesRead passed as progress can exceed bufLen.
                        if ((encoding != null) && (encoding.equals("gzip"))) {
                            inputStream = new GZIPInputStream(inputStream,
                                    1 << 14);
                        }

                        // Reads one byte at a time and reports progress after every byte as
                        // bytesRead of bufLen.
                        while ((read = inputStream.read()) != -1) {
                            if (bytesRead >= byteBuf.length) {
                                // Grows by half, and by at least one byte: an empty array from
                                // Content-Length 0 becomes length 1 on the first byte.
                                byte[] copy = new byte[Math.max(bytesRead + 1, (int) (bytesRead * 1.5))];
                                System.arraycopy(byteBuf, 0, copy, 0, bytesRead);
                                byteBuf = copy;
                            }
                            byteBuf[bytesRead++] = ((byte) read);

                            handler.handleRange(this, getCacheEngine(), functionId, placeholderBuffer, null, request, bytesRead, bufLen);
                        }
                        // Trims growth slack so the array holds only the bytes read. For example,
                        // 10000 read grows 8192 to 12288, then trims to 10000.
                        if (byteBuf.length != bytesRead) {
                            byteBuf = Arrays.copyOf(byteBuf, bytesRead);
                        }
                        ByteBuffer content = ByteBuffer.wrap(byteBuf);
                        // The trimmed body goes to the handler, and success ends the retry loop.
                        handler.handleResponse(this, getCacheEngine(), functionId, placeholderBuffer, content, request);

                        success = true;
                    } else {
                        // A non-200 status is kept as the error and the next attempt starts; only
                        // the last such error is kept.
                        errorBuffer = buildErrorBuffer(connection.getResponseCode(), connection.getErrorStream());
                    }

                    // Logged for both 200 and error statuses; attempt counts from 0.
                    logger.debugFormat("DONE", "URL: %s RETIRED %d", url.toExternalForm(), attempt);
                } catch (SocketTimeoutException ste) {
                    ste.printStackTrace();
                    success = false;
                } catch (IOException ioError) {
                    ioError.printStackTrace();
                    success = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                } finally {
                    ResourceCloser.closeQuietly(outChannel);
                    ResourceCloser.closeQuietly(inputStream);
                }
            }

            // After the last attempt fails, the handler gets the last status error or, if none
            // arrived, a status of -1 with empty content.
            if (!success) {
                if (errorBuffer == null) {
                    errorBuffer = buildErrorBuffer(-1, null);
                }
                handler.handleResponse(this, cacheEngine, functionId, placeholderBuffer, errorBuffer, request);
            }
        } else {
            logger.debugFormat("IGNORE", "MSGID: %d Request %s", functionId, request);
        }
    }

    /**
     * The per-byte handleRange and the success handleResponse get the engine through this method;
     * the other handler calls read the field directly.
     */
    protected IMDFCacheEngine getCacheEngine() {
        return cacheEngine;
    }


    /**
     * Queues a fetch for executeHttpRequest and returns null at once.
     */
    @Override
    public int[] collectValues(short functionId, Criteria request) {
        logger.debugFormat("OFFER", "Queued request %s", request);
        sharedQueue.queue.offer(new QueuedRequest(this, functionId, request, false));
        return null;
    }

    @Override
    public void shutdown() {
        stop();
    }

    /**
     * Only the first start since the last stop joins the shared worker, which runs on this
     * client's pool; repeated calls do nothing.
     */
    @Override
    public void start() {
        synchronized (lock) {
            if (!connected) {
                sharedQueue.startWorker(getThreadPool());
                connected = true;
            }
        }
    }

    /**
     * Leaves the shared worker, which stops only when no started client remains.
     */
    @Override
    public void stop() {
        synchronized (lock) {
            if (connected) {
                connected = false;
                sharedQueue.stopWorker();
            }
        }
    }

    /**
     * The worker dispatches to the client field, which each enqueue sets to the enqueuing
     * instance.
     */
    private class QueuedRequest {
        private final short functionId;
        private final Criteria request;
        private final boolean cancel;
        private final HttpServiceClient client;

        QueuedRequest(HttpServiceClient client, short functionId, Criteria request, boolean cancel) {
            this.functionId = functionId;
            this.request = request;
            this.cancel = cancel;
            this.client = client;
        }

        short getFunctionId() {
            return functionId;
        }

        boolean isCancel() {
            return cancel;
        }

        Criteria getRequest() {
            return request;
        }

        HttpServiceClient getClient() {
            return client;
        }
    }

    /**
     * One static instance serves all clients; refCount counts started clients, and running lets
     * the worker loop exit.
     */
    private static class RequestQueue implements Runnable {

        private Logger2 logger = Logger2.create("SharedHTTPQueue");
        LinkedBlockingQueue<QueuedRequest> queue = new LinkedBlockingQueue<QueuedRequest>();
        private volatile boolean running = false;
        private Future<?> future = null;
        private AtomicInteger refCount = new AtomicInteger();

        public void clearQueue() {
            queue.clear();
        }

        public synchronized void startWorker(ThreadPoolExecutor executor) {
            // Submits a worker when the first client starts or the previous worker has ended; a
            // second client starting while the worker runs only raises the count from 1 to 2.
            if (refCount.incrementAndGet() == 1 || (future == null || future.isDone())) {
                running = true;
                future = executor.submit(this);
            }
        }

        public synchronized void stopWorker() {
            // Only the last stop halts the worker: running turns false and cancel(true) interrupts
            // the worker thread.
            if (refCount.decrementAndGet() <= 0) {
                running = false;
                if (future != null) {
                    future.cancel(true);
                    future = null;
                }
            }
        }

        @Override
        public void run() {
            while (running) {
                try {
                    final QueuedRequest request;
                    try {
                        // Waits at most 30 seconds so the running flag is rechecked even when no
                        // request arrives.
                        request = queue.poll(30L, TimeUnit.SECONDS);
                        if (request == null) {
                            // timed out with nothing queued; poll again.
                            continue;
                        }
                    } catch (InterruptedException e) {
                        //if interrupted while waiting.
                        e.printStackTrace();
                        logger.logErrorTagged("EXCEPTION", e.getMessage());
                        // The loop condition is checked next, so an interrupt from stopWorker ends
                        // the loop here.
                        continue;
                    }

                    // The worker only dispatches. Entries then run concurrently on the client's
                    // pool, so they need not finish in queue order.
                    logger.debugFormat("DEQUEUE", request.isCancel() ? "CANCEL" : "REQUEST - %s", request.getRequest());
                    final HttpServiceClient client = request.getClient();
                    // If the pool refuses the task, the outer catch logs it and the request is
                    // dropped.
                    client.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                logger.debugFormat("WORKING", "%s", request.getRequest().getDescription());
                                if (request.isCancel()) {
                                    client.executeHandlerRequest(request.getFunctionId(), request.getRequest());
                                } else {
                                    client.executeHttpRequest(request.getFunctionId(), request.getRequest());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.logErrorTagged("ERROR", "Dispatching queue: " + e.getMessage());
                }
            }
        }

    }
}
