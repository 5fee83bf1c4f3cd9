/*
 * Runs one socket connection to the streaming feed on a daemon thread, passing each non-empty line
 * it reads to the listener, while send writes request lines to the same socket. Lines sent before
 * the socket is ready wait in pending until connected writes them. The thread field marks the
 * current connection, so a thread replaced by stopStreaming or a later start cannot take over or
 * clear its successor's state. Every method that touches this shared state is synchronized on the
 * instance.
 */
package app.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.download.StreamingDownloadTask;

/**
 * The socket of the streaming feed: request lines go out as given (each ends in CRLF); every
 * line that comes back goes to the listener's requestSymbols, one char per byte (the names in
 * it are GB2312 or Big5, decoded by the parser). The host is the stream.host setting (system
 * property host:port), or stream.backup.host for the ten-depth feed.
 */
public class StreamingThread {

    public static final String STREAM_HOST = "stream.host";
    public static final String STREAM_BACKUP_HOST = "stream.backup.host";

    private final StreamingDownloadTask listener;
    private final List<String> pending = new ArrayList<String>();
    private boolean useBackupHost;
    private Socket socket;
    private OutputStream out;
    private Thread thread;

    public StreamingThread(StreamingDownloadTask listener) {
        this.listener = listener;
    }

    public synchronized void setUseBackupHost(boolean useBackupHost) {
        this.useBackupHost = useBackupHost;
    }

    public synchronized void startStreaming() {
        if (thread != null) {
            return;
        }
        // The backup host falls back to stream.host and then to the built-in default, so setting
        // only stream.host serves both feeds.
        final String address = useBackupHost
                ? System.getProperty(STREAM_BACKUP_HOST, System.getProperty(STREAM_HOST, "stream2.quotes.example:2828"))
                : System.getProperty(STREAM_HOST, "stream.quotes.example:2828");
        thread = new Thread("Streaming") {
            @Override
            public void run() {
                // The port is what follows the last colon, so "h:2828" connects to host "h" on
                // port 2828. With no colon, lastIndexOf gives -1 and substring throws an unchecked
                // exception that the catch does not handle, though finally still runs.
                int colon = address.lastIndexOf(':');
                try (Socket s = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)))) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    connected(s);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.length() > 0) {
                            listener.requestSymbols(line);
                        }
                    }
                } catch (IOException e) {
                    NetUtil.logException("StreamingThread", e);
                } finally {
                    // Here this is the anonymous Thread itself, which is what the thread field
                    // holds for the current connection.
                    closed(this);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void connected(Socket s) throws IOException {
        // A thread that was stopped or replaced while its socket was opening closes that socket
        // and never takes over out.
        if (thread != Thread.currentThread()) {
            s.close();
            return;
        }
        socket = s;
        out = s.getOutputStream();
        // Queued lines go out in the order send received them, ahead of any later line.
        for (String line : pending) {
            out.write(line.getBytes(StandardCharsets.ISO_8859_1));
        }
        out.flush();
        pending.clear();
    }

    private synchronized void closed(Thread t) {
        // Only the current thread clears the fields, so a stale thread ending after a restart
        // leaves the new connection intact.
        if (thread == t) {
            thread = null;
            socket = null;
            out = null;
        }
    }

    public synchronized void send(String[] lines) {
        if (lines == null) {
            return;
        }
        for (String line : lines) {
            // Until connected sets out, lines are queued rather than dropped.
            if (out == null) {
                pending.add(line);
                continue;
            }
            try {
                // Each line is flushed on its own. A failed write is logged and the loop goes on
                // to the next line.
                out.write(line.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                NetUtil.logException("StreamingThread", e);
            }
        }
    }

    public synchronized void stopStreaming() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        // Clearing thread turns the old thread's later connected and closed calls into no-ops, and
        // closing the socket ends its blocked read.
        thread = null;
        socket = null;
        out = null;
        pending.clear();
    }
}
