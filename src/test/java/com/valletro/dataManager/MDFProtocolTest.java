/*
 * Exercises the MDF client's framing against a ServerSocket on loopback that the test accepts and
 * reads itself. Each frame is a short message id, an int that must be 0, an int length and that
 * many data bytes. The first test checks hello 993, then 988, and feeds a server-time frame split
 * into pieces that must still set the default clock; the second checks repeated heartbeats and a
 * fresh connection with a new hello when the peer stays silent. The last test checks that a
 * composite client forwards start and stop to the clients it holds.
 */
package com.valletro.dataManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.net.connect.ConnectionFactory;
import app.settings.Criteria;
import com.valletro.util.ClockRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The feed protocol's rules through the app's MDF client, against a raw peer on loopback that
 * reads and writes the frames byte by byte: framing both ways, the hello on every connection,
 * the heartbeat, and the reconnect when the feed goes silent.
 */
@RunWith(RobolectricTestRunner.class)
public class MDFProtocolTest {

    /**
     * The socket is opened in a field initializer, port 0 and a backlog of 5, which is why the
     * constructor declares Exception.
     */
    private final ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    private MDFClient client;

    public MDFProtocolTest() throws Exception {
    }

    @After
    public void close() throws Exception {
        // The composite test never starts a client, so there is nothing to shut down.
        if (client != null) {
            client.shutdown();
        }
        peer.close();
    }

    /** The client as the control bundle sets it up: the control handler and the heartbeat. */
    private void startClient(int heartbeatMillis, long silenceMillis) {
        DefaultHandlerResolver registry = new DefaultHandlerResolver();
        registry.register(new ServerControlHandler());
        client = new MDFClient(ConnectionFactory.getInstance().createNio("127.0.0.1", peer.getLocalPort(), -1),
                registry, null, new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>()),
                new ScheduledThreadPoolExecutor(2), new HeartbeatObserver(heartbeatMillis));
        // The silence timeout is set before start; the heartbeat interval comes from the
        // HeartbeatObserver.
        client.setTimeout(silenceMillis);
        client.start();
    }

    /** One frame as the peer reads it: message id and data (the offsets must be empty). */
    private static Object[] readFrame(DataInputStream in) throws Exception {
        short id = in.readShort();
        assertEquals("no offsets in a request", 0, in.readInt());
        // The length read gives the data size; readFully blocks until all of it arrives.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Object[] {id, data};
    }

    @Test
    public void helloFirstThenFramesSplitAcrossReadsAreReassembled() throws Exception {
        startClient(60000, 0);
        Socket s = peer.accept();
        DataInputStream in = new DataInputStream(s.getInputStream());
        Object[] hello = readFrame(in);
        assertEquals((short) 993, hello[0]);
        // The hello carries three bytes of data.
        assertArrayEquals(new byte[] {'1', 'A', 'A'}, (byte[]) hello[1]);
        // 988 follows the hello at once, even with a heartbeat interval of 60 seconds.
        assertEquals((short) 988, readFrame(in)[0]);

        // 996 server time, written a few bytes at a time
        ByteBuffer frame = ByteBuffer.allocate(18);
        // 18 bytes: 2 for the id, 4 for the zero offsets, 4 for the length 8, then two ints, the
        // date 20310102 and the time 30405, which is 03:04:05.
        frame.putShort((short) 996).putInt(0).putInt(8).putInt(20310102).putInt(30405);
        OutputStream out = s.getOutputStream();
        // Pieces of 3, 8 and 7 bytes cut through the header and the data, and the pauses make them
        // arrive as separate reads the client must reassemble.
        for (byte[] piece : new byte[][] {slice(frame, 0, 3), slice(frame, 3, 11), slice(frame, 11, 18)}) {
            out.write(piece);
            out.flush();
            Thread.sleep(100);
        }
        Calendar time = null;
        // Polls the default clock for up to about five seconds until the server time has been
        // applied.
        for (int i = 0; i < 50; i++) {
            time = ClockRegistry.getDefaultClock().currentCalendar();
            if (time.get(Calendar.YEAR) == 2031) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(2031, time.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, time.get(Calendar.MONTH));
        assertEquals(3, time.get(Calendar.HOUR_OF_DAY));
        s.close();
    }

    @Test
    public void heartbeatsGoOutAndASilentFeedIsReconnectedWithANewHello() throws Exception {
        // Heartbeats every 100 ms and a silence timeout of 500 ms.
        startClient(100, 500);
        Socket first = peer.accept();
        DataInputStream in = new DataInputStream(first.getInputStream());
        assertEquals((short) 993, readFrame(in)[0]);
        for (int i = 0; i < 3; i++) {
            assertEquals((short) 988, readFrame(in)[0]);
        }
        // the feed says nothing: after two silent checks the client drops it and connects again
        peer.setSoTimeout(10000);
        Socket second = peer.accept();
        // The new connection again opens with the hello.
        assertEquals((short) 993, readFrame(new DataInputStream(second.getInputStream()))[0]);
        first.close();
        second.close();
    }

    @Test
    public void aCompositePassesStartAndStopToTheClientsItHolds() {
        List<String> calls = new ArrayList<>();
        // selectClients returns nothing, so only the proxy added to mClients can see start and
        // stop.
        MDFCompositeClient composite = new MDFCompositeClient() {
            @Override
            public IMDFClient[] selectClients(Criteria req) {
                return new IMDFClient[0];
            }
        };
        composite.mClients.add((IMDFClient) Proxy.newProxyInstance(IMDFClient.class.getClassLoader(),
                new Class<?>[] {IMDFClient.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        composite.start();
        composite.stop();
        // Exactly one start followed by one stop.
        assertEquals(List.of("start", "stop"), calls);
    }

    /**
     * Copies bytes from index from up to, but not including, to from the backing array, whatever
     * the buffer's position.
     */
    private static byte[] slice(ByteBuffer b, int from, int to) {
        byte[] out = new byte[to - from];
        System.arraycopy(b.array(), from, out, 0, out.length);
        return out;
    }
}
