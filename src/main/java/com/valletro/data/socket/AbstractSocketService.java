/*
 * Keeps a TCP client connection that reads a binary message stream and sends requests. run()
 * connects, then reads into one reused buffer and passes it to the subclass's parseBuffer, whose
 * ParseState steps mark a header, offsets or a complete message. Complete messages go to the
 * thread pool, where processMessages finds handlers in the registry that write into the cache
 * engine. collectValues builds a request through a handler and writes it. start() submits run()
 * and schedules checkHeartbeat, which closes a silent connection; read errors, EOF and parser
 * resets go through connect(true), and observers are told of opens, closes, failures and timeouts.
 */
package com.valletro.data.socket;

import com.valletro.data.framework.ServiceClientBase;
import com.valletro.dataManager.IMDFCacheEngine;
import com.valletro.dataManager.IMDFClient;

import app.feed.FeedSink;
import app.io.ResourceCloser;
import app.net.connect.Connection;
import app.net.connect.ConnectionFactory;
import app.settings.Criteria;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AbstractSocketService
  extends ServiceClientBase<IMDFClient.ClientObserver, Criteria>
  implements IMDFClient
{
  /**
   * connect() fills this and writeChannel from the connection; run() reads from it, collectValues
   * writes to writeChannel, and releaseResources closes and nulls both.
   */
  protected ReadableByteChannel readChannel;
  private SocketChannel socketChannel;
  private HandlerRegistry messageRegistry;
  private IMDFCacheEngine cacheEngine;
  /**
   * Written by the reading thread with each read's byte count and by checkHeartbeat with a
   * sentinel from the scheduler thread, hence volatile.
   */
  private volatile long watchdogMarker;
  /**
   * True from a successful connect attempt until releaseResources or stop(); run's loop,
   * collectValues and checkHeartbeat all test it.
   */
  private volatile boolean connected;
  private volatile boolean needsReconnect;
  /**
   * Set by stop() so a connect loop in progress stops retrying; start() clears it.
   */
  private volatile boolean stopped;
  /**
   * Guards start() and stop() so clientTask is submitted at most once until stop() clears it.
   */
  private Object lock;
  private Future<?> clientTask;
  private Future<?> heartbeatTask;
  private ConnectionFactory connectionFactory;
  /**
   * Allocated once with readBufferSize bytes and reused for each read in run(); cleared at the
   * start of each message and after each successful connect.
   */
  private ByteBuffer readBuffer;
  private InetSocketAddress address;
  private String host;
  private int port;
  private Socket socket;
  protected WritableByteChannel writeChannel;

  /**
   * The service reads through connection and hands each message to the handlers of registry,
   * which store into cacheEngine. It connects on its first run; readBufferSize bounds one read.
   */
  protected AbstractSocketService(Connection connection, HandlerRegistry registry, IMDFCacheEngine cacheEngine,
      ThreadPoolExecutor executor, ScheduledThreadPoolExecutor scheduler, int readBufferSize)
  {
    this.listener = connection;
    this.messageRegistry = registry;
    this.cacheEngine = cacheEngine;
    this.connectionFactory = ConnectionFactory.getInstance();
    this.lock = new Object();
    this.readBuffer = ByteBuffer.allocate(readBufferSize);
    this.needsReconnect = true;
    setThreadPool(executor);
    setScheduler(scheduler);
  }
  
  /**
   * Runs checkHeartbeat at a fixed rate every getTimeout() ms, first after one interval; a timeout
   * of zero or less disables it, and an existing task is kept rather than duplicated.
   */
  private void startHeartbeat()
  {
    long interval = getTimeout();
    if ((interval <= 0L) ) {
      return;
    }
    if (this.heartbeatTask == null)
    {
      this.heartbeatTask = getScheduler().scheduleAtFixedRate(new Runnable()
      {
        public void run()
        {
          AbstractSocketService.this.checkHeartbeat();
        }
      }, interval, interval, TimeUnit.MILLISECONDS);
    }
  }
  
  /**
   * cancel(true) may interrupt a check in progress; nulling the field lets a later start()
   * schedule a new one.
   */
  private void stopHeartbeat()
  {
    if (this.heartbeatTask != null)
    {
      this.heartbeatTask.cancel(true);
      this.heartbeatTask = null;
    }
  }
  
  /**
   * Closes the read and write channels, the socket and the socket channel in that order, each only
   * if set, then marks the service disconnected. It runs from stop(), from connect() before and
   * between attempts, and from checkHeartbeat on the scheduler thread; when the closed channel
   * then makes the reader's read throw an IOException, run() reconnects through connect(true).
   */
  private void releaseResources()
  {
    logWithTag("RELEASE", "Releasing socket resource");
    ReadableByteChannel channel = this.readChannel;
    if (channel != null)
    {
      ResourceCloser.closeQuietly(channel);
      this.readChannel = null;
    }
    WritableByteChannel writer = this.writeChannel;
    if (writer != null)
    {
      ResourceCloser.closeQuietly(writer);
      this.writeChannel = null;
    }
    Socket socket = this.socket;
    if (socket != null)
    {
      ResourceCloser.closeObject(socket);
      this.socket = null;
    }
    SocketChannel openChannel = this.socketChannel;
    if (openChannel != null)
    {
      ResourceCloser.closeQuietly(openChannel);
      this.socketChannel = null;
    }
    
    this.connected = false;
  }
  
  /**
   * Builds one request and writes it to the socket: the handler for messageId and criteria gives
   * the size, a buffer of that size is allocated, and handleIncremental fills it, where a return
   * of 5 means nothing is sent. Every path returns null, and while disconnected the request is
   * only logged.
   */
  @Override
  public int[] collectValues(short messageId, Criteria criteria)
  {
    if ( !this.connected)
    {
      logInfo("DROP: " + messageId + "Message: " + criteria);
      return null;
    }
    try
    {
      DataHandler<AbstractSocketService, Criteria> handler = getHandler(messageId, criteria);
      int size = handler.getSizeFor(messageId, criteria);
      ByteBuffer buffer = null;
      if (size >= 0) {
        buffer = ByteBuffer.allocate(size);
      }
      if (handler.handleIncremental(this, this.cacheEngine, messageId, buffer, criteria) == 5) {
        return null;
      }
      notifyRequest(messageId, buffer);
      // clear() sets position 0 and limit to capacity, so the whole buffer is sent whatever
      // position the handler left; write may send only part, hence the loop, which logs once per
      // write call.
      buffer.clear();
      while (buffer.remaining() != 0)
      {
        this.writeChannel.write(buffer);
        logWithTag("REQUEST", "MSGID:" + messageId + " MsgLen:" + buffer.capacity());
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Runs on the scheduler thread and reports silence only after two checks. With a 5000 ms
   * interval and data arriving just before the check at 5 s, that check sets the marker and the
   * one at 10 s fires, so a dead link is found after one to two intervals.
   */
  protected void checkHeartbeat()
  {
    if (this.connected)
    {
      // The marker is overwritten by every read; if it is still set, nothing arrived since the last check.
      if (this.watchdogMarker == -345368765L)
      {
        logWithTag("TIMEOUT", "Detected: " + describeConnection());
        notifyTimeout();
        releaseResources();
      }
      else
      {
        this.watchdogMarker = -345368765L;
      }
    }
  }
  
  @Override
  public boolean isConnected()
  {
    return this.connected;
  }
  
  @Override
  protected IMDFClient.ClientObserver[] newArray(int length)
  {
    return new IMDFClient.ClientObserver[length];
  }
  
  /**
   * No-delay sends small requests at once; linger 0 makes close() reset the connection and drop
   * unsent data; the read timeout is the int-cast timeout in ms, where 0 lets reads wait without
   * limit.
   */
  protected void configureSocket(Socket socket)
    throws SocketException
  {
    socket.setTcpNoDelay(true);
    socket.setSoLinger(true, 0);
    socket.setSoTimeout((int)this.timeout);
  }
  
  /**
   * Hands a complete message to the thread pool so the read loop goes on at once; handler
   * exceptions are printed and dropped, and with more than one pool thread messages may be handled
   * out of arrival order.
   */
  protected void dispatchAsync(final ByteBuffer header, final ByteBuffer offsets, final ByteBuffer data)
  {
    getThreadPool().execute(new Runnable()
    {
      public void run()
      {
        try
        {
          AbstractSocketService.this.processMessages(header, offsets, data);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
  }
  
  /**
   * Gets the message id from the buffers, turns it through the registry into handler codes,
   * reports the raw message to the feed sink, then lets each code's handler decode offsets and
   * data into the cache engine, looking handlers up with null criteria.
   */
  protected void processMessages(ByteBuffer header, ByteBuffer offsets, ByteBuffer data)
  {
    short messageId = parseMessageId(header, offsets, data);
    short[] codes = { this.messageRegistry.resolveCode(messageId) };
    boolean multipleHandlers = codes.length > 1;
    
    notifyMessageReceived(messageId, header, offsets, data);
    
    // Several handlers read the same buffers, so rewind them between handlers.
    if (multipleHandlers)
    {
      if (offsets != null) {
        offsets.mark();
      }
      data.mark();
    }
    for (short code : codes)
    {
      getHandler(code, null).handleFull(this, this.cacheEngine, code, offsets, data, null);
      if (multipleHandlers)
      {
        if (offsets != null) {
          offsets.reset();
        }
        data.reset();
      }
    }
  }
  
  /**
   * Used in log lines; host holds InetSocketAddress.toString(), which already includes the port,
   * and host and port stay null and 0 until a connect succeeds with a target host.
   */
  String describeConnection()
  {
    return new StringBuilder(getName()).append(" - [").append(this.host).append(":").append(this.port).append("]").toString();
  }
  
  /**
   * Looks up by id and criteria (null for incoming messages); the generic cast is unchecked.
   */
  protected final DataHandler<AbstractSocketService, Criteria> getHandler(short messageId, Criteria criteria)
  {
    return (DataHandler<AbstractSocketService, Criteria>) this.messageRegistry.findHandler(messageId, criteria);
  }
  
  /**
   * Copies outgoing requests to the raw feed only when that feed is enabled; the sink sees the
   * buffer before it is cleared and written.
   */
  protected void notifyRequest(short messageId, ByteBuffer buffer)
  {
    FeedSink sink = getFeedSink();
    if (sink.isEnabled(FeedSink.RAW_FEED)) {
      sink.onBuffer(messageId, buffer);
    }
  }
  
  /**
   * Connects if needed, then reads until connected turns false. Each outer pass starts a fresh
   * message with a new ParseState at 0, no header or offsets and a cleared buffer. The inner loop
   * reads when the parser made no progress and otherwise reparses buffered bytes; it ends when a
   * message is dropped after a reconnect or error, and run() returns once a reconnect gives up.
   */
  @Override
  public void run()
  {
    if (this.needsReconnect) {
      reconnect();
    }
    boolean readRequired = true;
    
    boolean hasMessage = true;
    ParseState state = null;
    ByteBuffer readBuf = null;
    ByteBuffer headerBuf = null;
    ByteBuffer offsetBuf = null;
    while (this.connected)
    {
      try
      {
        readBuf = this.readBuffer;
        int bytesRead = 0;
        hasMessage = true;
        readRequired = true;
        headerBuf = null;
        offsetBuf = null;
        state = new ParseState();
        state.setState(0);
        readBuf.clear();
        while (hasMessage)
        {
          try
          {
            if (readRequired) {
              try
              {
                bytesRead = this.readChannel.read(readBuf);
                // Any completed read, even of 0 bytes, overwrites checkHeartbeat's sentinel and
                // counts as activity.
                this.watchdogMarker = bytesRead;
              }
              catch (ClosedByInterruptException e)
              {
                // Thrown when the thread is interrupted during the read, as cancel(true) in stop()
                // does. The loop then ends without reconnecting. stop() has already cleared
                // connected, and a start() since may have connected again, so it is left alone.
                logWithTag("DISCONNECT", "DUE to external client request");
                notifyDisconnected();
                return;
              }
              catch (IOException e)
              {
                logWithTag("DISCONNECT", describeConnection());
                logWithTag("DISCONNECT", e.getMessage());
                notifyDisconnected();
                // Reconnects with a delay on this thread; ending the inner loop abandons the
                // partly read message.
                connect(true);
                hasMessage = false;
             }
            }
            if (!hasMessage) {
              continue;
            }
            readBuf.flip();
            // -1 means the peer closed the stream.
            if (bytesRead == -1)
            {
              logWithTag("DISCONNECT", "due to EOF");
              notifyDisconnected();
              connect(true);
              
              readBuf.clear();
              hasMessage = false;
            }
            else
            {
              int prevState = state.getState();
              ByteBuffer parsed = parseBuffer(readBuf, headerBuf, offsetBuf, null, state);
              // No state change means the parser needs more bytes, so the next pass reads again.
              if (prevState == state.getState())
              {
                readRequired = true;
              }
              else
              {
                // The parser moved on, so the bytes still buffered are parsed before another read.
                readRequired = false;
                // 1: header ready, 3: offsets ready, 4: message complete, 5: reset the connection.
                int newState = state.getState();
                switch (newState)
                {
                case 3: 
                  offsetBuf = parsed;
                  break;
                case 1: 
                  headerBuf = parsed;
                  break;
                case 4: 
                  // Offsets and data are flipped from writing to reading before the handoff; the
                  // header buffer is passed as the parser returned it.
                  if (offsetBuf != null) {
                    offsetBuf.flip();
                  }
                  parsed.flip();
                  dispatchAsync(headerBuf, offsetBuf, parsed);
                  
                  // Back to state 0 so the next message starts with no header or offsets, parsing
                  // bytes left from this read before reading more.
                  state.finish();
                  readRequired = false;
                  headerBuf = null;
                  offsetBuf = null;
                  break;
                case 5: 
                  // The connection is rebuilt and the inner loop ends, so the outer loop starts a
                  // fresh message.
                  notifyDisconnected();
                  connect(true);
                  state.finish();
                  hasMessage = false;
                }
              }
            }
          }
          catch (Throwable e)
          {
            // Any error drops the current message: the inner loop ends and the outer pass resets
            // parse state, but the connection is kept.
            e.printStackTrace();
            hasMessage = false;
          }
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Copies each complete incoming message to the raw feed when enabled, before any handler reads
   * the buffers.
   */
  protected void notifyMessageReceived(short typeOfMessage, ByteBuffer header, ByteBuffer offsets, ByteBuffer data)
  {
    FeedSink sink = getFeedSink();
    if (sink.isEnabled(FeedSink.RAW_FEED)) {
      sink.onBatch(typeOfMessage, header, offsets, data);
    }
  }
  
  /**
   * run() stores the returned buffer as the header at state 1, the offsets at 3 and the message
   * data at 4; an unchanged state means more bytes are needed.
   */
  protected abstract ByteBuffer parseBuffer(ByteBuffer source, ByteBuffer header, ByteBuffer offsets, ByteBuffer extra, ParseState state);
  
  /**
   * Called on a pool thread with the finished buffers; its result selects the handlers.
   */
  protected abstract short parseMessageId(ByteBuffer header, ByteBuffer offsets, ByteBuffer data);
  
  @Override
  public void shutdown()
  {
    stop();
  }
  
  /**
   * Does nothing while a client task exists; otherwise clears stopped so connect may retry,
   * submits run() to the pool and starts the heartbeat.
   */
  @Override
  public void start()
  {
    synchronized (this.lock)
    {
      if ( this.clientTask != null) {
        return;
      }
      logWithTag("START", "Life-cycle: starting client");
      this.stopped = false;
      this.clientTask = getThreadPool().submit(this);
      startHeartbeat();
    }
  }
  
  /**
   * Interrupting the task can end a blocked read with ClosedByInterruptException or a retry sleep
   * in connect; needsReconnect makes the next start() connect again, and stopped is set only when
   * a task was running.
   */
  @Override
  public void stop()
  {
    synchronized (this.lock)
    {
      logWithTag("STOP", "Stopping client");
      if (this.clientTask != null)
      {
        this.stopped = true;
        this.clientTask.cancel(true);
        this.clientTask = null;
        releaseResources();
      }
      stopHeartbeat();
      this.needsReconnect = true;
      this.connected = false;
    }
  }
  
  /**
   * Observers get onOpen in order; a throwing observer is printed, and with stopOnError set the
   * remaining ones are skipped.
   */
  protected void notifyConnected()
  {
    IMDFClient.ClientObserver[] listeners = super.getObservers();
    if (listeners == null) {
      return;
    }
    int length = listeners.length;boolean stopOnError = this.stopOnError;
    for (int index = 0; index < length; index++) {
      try
      {
        listeners[index].onOpen(this);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        if (stopOnError) {
          return;
        }
      }
    }
  }
  
  /**
   * Same order and error rule as notifyConnected, calling onClose.
   */
  protected void notifyDisconnected()
  {
    IMDFClient.ClientObserver[] listeners = super.getObservers();
    if (listeners == null) {
      return;
    }
    int length = listeners.length;boolean stopOnError = this.stopOnError;
    for (int index = 0; index < length; index++) {
      try
      {
        listeners[index].onClose(this);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        if (stopOnError) {
          return;
        }
      }
    }
  }
  
  /**
   * The code reaches listeners through onConnectFailed.
   */
  protected void notifyConnectFailed(int errorCode)
  {
    // Both calls from connect pass the retries setting as errorCode.
    IMDFClient.ClientObserver[] listeners = super.getObservers();
    if (listeners == null) {
      return;
    }
    int length = listeners.length;boolean stopOnError = this.stopOnError;
    for (int index = 0; index < length; index++) {
      try
      {
        listeners[index].onConnectFailed(this, errorCode);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        if (stopOnError) {
          return;
        }
      }
    }
  }
  
  /**
   * A heartbeat timeout reaches observers as onFailure, with the same stopping rule.
   */
  protected void notifyTimeout()
  {
    IMDFClient.ClientObserver[] listeners = super.getObservers();
    if (listeners == null) {
      return;
    }
    int length = listeners.length;boolean stopOnError = this.stopOnError;
    for (int index = 0; index < length; index++) {
      try
      {
        listeners[index].onFailure(this);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        if (stopOnError) {
          return;
        }
      }
    }
  }
  
  /**
   * Connects without an initial sleep, as the first connection from run() does.
   */
  final void reconnect()
  {
    connect(false);
  }
  
  /**
   * Tries at most maxReconnects times and stops early once connected or stopped. After the first
   * failure, each attempt sleeps timeoutMillis first. Example: maxReconnects 5, retries 3 and 2000 ms
   * without an initial delay. The third failure signals onConnectFailed(3), and failures one to four
   * each send onClose. The fifth gives up after 8 s of sleeping.
   */
  final void connect(boolean delay)
  {
    int retryCount = 0;
    this.connected = false;
    // Closes anything left from a previous connection before the first attempt.
    releaseResources();
    while ((!this.connected) && (!this.stopped) && (retryCount < this.maxReconnects)) {
      try
      {
        logWithTag("RECONNECT", this.listener.getTargetHost().toString());
        if (delay) {
          try
          {
            Thread.sleep(this.timeoutMillis);
          }
          catch (InterruptedException ex)
          {
            // An interrupt during the sleep, as stop() causes, ends retrying at once without
            // onConnectFailed.
            logWithTag("FAILCONN", "CLIENT FORCE CLOSED DURING RETRY");
            retryCount = this.maxReconnects;
            continue;
          }
        }
        // A direct connection is built from the last known address only when the listener is null.
        if (this.listener == null) {
          this.listener = this.connectionFactory.createDirect(this.address.getAddress().getHostAddress(), this.address.getPort(), -1);
        }
        this.listener.connect();
        this.socket = this.listener.getSocket();
        this.readChannel = this.listener.getReadChannel();
        this.writeChannel = this.listener.getWriteChannel();
        this.socketChannel = this.listener.getSocketChannel();
        InetSocketAddress targetHost = this.listener.getTargetHost();
        this.address = targetHost;
        if (targetHost != null)
        {
          this.host = this.address.toString();
          this.port = this.address.getPort();
        }
        // Missing channels count as a failed attempt through the generic catch below.
        if ((this.writeChannel == null) || (this.readChannel == null)) {
          throw new Exception("The write/read channels are not correctly initialized. Reconnecting...");
        }
        if (this.socket != null) {
          configureSocket(this.socket);
        }
        if (hasNoExecutor()) {
          getThreadPool();
        }
        if (hasNoScheduler()) {
          getScheduler();
        }
        // Drops bytes from the previous connection so parsing starts clean.
        this.readBuffer.clear();
        // Connected is set before listeners are told, so requests sent from onOpen go out.
        this.connected = true;
        notifyConnected();
      }
      catch (ClosedByInterruptException ex)
      {
        // Interrupted while connecting: retrying stops without notifying observers.
        logWithTag("FAILCONN", "STOP CONNECTING RETRY");
        ex.printStackTrace();
        retryCount = this.maxReconnects;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        retryCount++;
        if (retryCount == this.retries)
        {
          logWithTag("FAILSIGNAL", "Reconnect exceed Signal Retry:" + this.retries);
          notifyConnectFailed(this.retries);
        }
        if (retryCount < this.maxReconnects)
        {
          logWithTag("RECONNECT", "Reconnect after " + this.timeoutMillis / 1000.0D + " seconds. Retried: " + retryCount + " Max Retried Count:" + this.maxReconnects);
          notifyDisconnected();
        }
        else
        {
          logWithTag("FAILCONN", "Reconnect exceed Signal Retry:" + this.maxReconnects);
          notifyConnectFailed(this.retries);
        }
        // Partly opened resources are closed before the next attempt, which always sleeps first.
        releaseResources();
        delay = true;
      }
      // Cleared after each connection attempt, successful or not; after the constructor only
      // stop() sets it again.
      this.needsReconnect = false;
    }
  }
  
  /**
   * Step marker shared by run() and parseBuffer for one message; -1 until run() sets it, and
   * finish() returns it to 0.
   */
  public static class ParseState
  {
    private int state = -1;
    
    public int getState()
    {
      return this.state;
    }
    
    public void finish()
    {
      this.state = 0;
    }
    
    public void setState(int state)
    {
      this.state = state;
    }
  }
}
