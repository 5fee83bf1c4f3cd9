/*
 * Opens a tunnel through an HTTP proxy on a SocketChannel, then exposes that channel through the
 * inherited WrappedChannel methods. create checks the proxy and opens an unconnected channel.
 * connect reaches the proxy within a timeout, sendConnect has sendConnectRequest write the CONNECT
 * request, and readResponse reads the reply header block for parseResponse. addError joins parse
 * problems into one comma-separated string and sets a flag, which sendConnect turns into an
 * HttpProxyException.
 */
package net.rallaro.http;

import com.valletro.util.ParseUtils;

import app.io.ResourceCloser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class HttpProxyChannel extends WrappedChannel
{
	static private final byte[] CONNECT = "CONNECT ".getBytes();
	static private final byte[] HOST = "HOST: ".getBytes();
	static private final byte[] CRLF = "\r\n".getBytes();
	static private final byte[] HTTP_1_0 = "HTTP/1.0".getBytes();
	static private final byte[] HTTP_1_1 = "HTTP/1.1".getBytes();
	static private final byte[] PROXY_AUTHORIZATION = "Proxy-Authorization: ".getBytes();
	static private final byte[] AUTHORIZATION = "Authorization: ".getBytes();
	static private final byte[] BASIC = "basic ".getBytes();
	
	/**
	 * Returns an empty array for null; otherwise base64-encodes the default-charset bytes.
	 * sendConnectRequest always passes a concatenated user:password string, so it never takes the
	 * null branch.
	 */
	static byte[] toBase64Bytes(String input)
	{
		byte[] target = null;
		
		if(input == null)
		{
			target = new byte[0];
		}
		else
		{
			target = ResourceCloser.base64Encode(input.getBytes());
		}
		
		return target;
	}
	
	/**
	 * Fixed request bytes: 8 + 6 + 8 + 3 * 2 = 28. Both version strings are 8 bytes, so HTTP_1_0
	 * stands for either one.
	 */
	private static final int REQUEST_OVERHEAD = CONNECT.length +
			HOST.length +
			HTTP_1_0.length +
			(CRLF.length * 3);
	
	private String user;
	private String password;
	private String errors;
	private boolean hasError = false;
	
	private int responseCode;
	private String responseMessage;
	
	private void addError(String error)
	{
		hasError = true;
		if(errors != null)
		{
			errors += "," + error;
		}
		else
		{
			errors = error;
		}
	}
	
	/**
	 * The proxy's own address; the socket connects here, while the target appears only inside the
	 * CONNECT request.
	 */
	private final SocketAddress address;
	
	private SocketChannel channel;
	
	/**
	 * When true, the whole request goes out in one write at the end; when false, each line is
	 * written as soon as it is built.
	 */
	private final boolean batched;
	
	private final boolean http10;

	/**
	 * Polls every 100 ms until connected or until timeout milliseconds have passed. With a timeout
	 * of 0, the first check already breaks, so only a connection that completes inside
	 * channel.connect succeeds.
	 */
	public void connect(SocketAddress remote, int timeout) throws IOException
	{
		// Connect in non-blocking mode so that the timeout can be checked
		channel.configureBlocking(false);
		channel.connect(address);
		long millis = System.currentTimeMillis();
		while(!channel.isConnected())
		{
			if(System.currentTimeMillis() - millis >= timeout)
			{
				// Timeout
				break;
			}
			
			try
			{
				// Sleep for 100 ms
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while connecting to proxy");
			}
			
			// To keep trying the connection
			channel.finishConnect();
		}
		// Blocking mode is restored before the CONNECT exchange, so writes complete and
		// readResponse's reads wait for data instead of returning 0.
		channel.configureBlocking(true);
		if(!channel.isConnected())
		{
			throw new HttpProxyException("Connection Time Out!", new Exception());
		}
		
		// Send a CONNECT request for the remote address to the proxy
		sendConnect(remote, timeout);
	}

	/**
	 * A null or non-HTTP proxy throws. If the SocketChannel cannot be opened, the stack trace is
	 * printed and null is returned.
	 */
	public static HttpProxyChannel create(final Proxy proxy,
			final boolean batched,
			final boolean http10)
	{
		
		if(proxy == null)
		{
			throw new NullPointerException("Missing proxy: You may use default socket instead of this");
		}
		
		if(proxy.type() != Proxy.Type.HTTP)
		{
			throw new IllegalArgumentException("Invalid proxy: MUST be a HTTP proxy.");
		}
		
		try
		{
			SocketChannel socketChannel = SocketChannel.open();
			HttpProxyChannel channel = new HttpProxyChannel(socketChannel, proxy, batched, http10);
			socketChannel.configureBlocking(true);
			return channel;
		}
		catch (IOException e)
		{
			
			e.printStackTrace();
		}
		return null;
	}
	
	private HttpProxyChannel(final SocketChannel socketChannel,
			final Proxy proxy,
			final boolean batched,
			final boolean http10)
	{
		super(socketChannel);
		this.channel = socketChannel;
		this.address = proxy.address();
		
		this.batched = batched;
		this.http10 = http10;
	}

	private void readResponse() throws IOException
	{
		// Read one byte at a time through the blank line that ends the headers, so a reply split
		// over several reads is read whole and none of it is left in the tunnel.
		ByteBuffer buf = ByteBuffer.allocate(1);
		StringBuilder response = new StringBuilder();
		// The end test runs before each read. Reading therefore stops on the byte that completes a
		// CRLF blank line or a bare-LF blank line, or at end of stream. No tunneled byte after the
		// headers is consumed.
		while (response.indexOf("\n\r\n") < 0 && response.indexOf("\n\n") < 0 && channel.read(buf) != -1)
		{
			response.append((char) buf.get(0));
			((Buffer) buf).clear();
		}
		parseResponse(response.toString());
	}
	
	private void sendConnect(final SocketAddress nextLocation,
			final int timeout) throws HttpProxyException
	{
		// A target that is not an InetSocketAddress throws ClassCastException here. An IPv6
		// literal is bracketed, as in [::1], so its colons stay apart from the port separator.
		InetSocketAddress inetAddress = (InetSocketAddress) nextLocation;
		byte host[] = (inetAddress.isUnresolved() ?
				inetAddress.getHostName() :
					(inetAddress.getAddress() instanceof Inet6Address ?
							"[" + inetAddress.getAddress().getHostAddress() + "]" :
							inetAddress.getAddress().getHostAddress())).getBytes();
		
		byte[] port = String.valueOf(inetAddress.getPort()).getBytes();
		
		try
		{
			// double check proxy connect status with lastly packet
			sendConnectRequest(host, port);
			readResponse();
		}
		catch(IOException ioe)
		{
			throw new HttpProxyException(this.errors, ioe);
		}
		
		// Any recorded parse error, including a status code other than 200, fails the connect
		// after the whole reply has been read.
		if(hasError)
		{
			throw new HttpProxyException(this.errors, new Exception());
		}
	}
	
	private void sendConnectRequest(final byte[] host,
			final byte[] port) throws IOException
	{
		final boolean batch = batched;
		// Size budget: two copies of host, colon and port, plus 5 spare. An 11-byte host with a
		// 3-byte port gives 28 + 30 + 5 = 63, while the request without credentials needs 34 + 23
		// + 2 = 59.
		int bufsize = REQUEST_OVERHEAD +
				((host.length + port.length + 1) * 2) +
				5;
		
		boolean requiresAuth = !(ParseUtils.isEmptyString(user) || ParseUtils.isEmptyString(password));
		if(requiresAuth){
			// Allows the full encoded credentials per header. "Authorization: " is shorter than
			// "Proxy-Authorization: ", so doubling the longer one covers both.
			bufsize +=
					((PROXY_AUTHORIZATION.length +
					BASIC.length + toBase64Bytes(user + ":" + password).length) * 2) +
					5;
		}
		
		ByteBuffer bufout = ByteBuffer.allocate(bufsize);
		
		bufout.put(CONNECT)
			.put(host)
			.put((byte) ':')
			.put(port)
			.put((byte) ' ')
			.put((http10 ? HTTP_1_0 : HTTP_1_1))
			.put(CRLF);

		// Unbatched mode sends each piece at once. The loop covers partial writes, and clear lets
		// the next piece start at position 0 of the same buffer.
		if (!batch)
		{
			((Buffer) bufout).flip();
			while(bufout.hasRemaining()){
				channel.write(bufout);
			}
			((Buffer) bufout).clear();
		}

		bufout.put(HOST)
			.put(host)
			.put((byte) ':')
			.put(port)
			.put(CRLF);
		
		if (!batch)
		{
			((Buffer) bufout).flip();
			while(bufout.hasRemaining()){
				channel.write(bufout);
			}
			((Buffer) bufout).clear();
		}
		
		if(requiresAuth){
			final byte[] b64 = toBase64Bytes(user + ":" + password);
			
			bufout.put(AUTHORIZATION)
				.put(BASIC)
				.put(b64)
				.put(CRLF);
			
			if (!batch)
			{
				((Buffer) bufout).flip();
				while(bufout.hasRemaining()){
					channel.write(bufout);
				}
				((Buffer) bufout).clear();
			}
			
			bufout.put(PROXY_AUTHORIZATION)
				.put(BASIC)
				.put(b64)
				.put(CRLF);
			
			if (!batch)
			{
				((Buffer) bufout).flip();
				while(bufout.hasRemaining()){
					channel.write(bufout);
				}
				((Buffer) bufout).clear();
			}
		}
		
		bufout.put(CRLF);
		
		if (!batch)
		{
			((Buffer) bufout).flip();
			while(bufout.hasRemaining()){
				channel.write(bufout);
			}
			((Buffer) bufout).clear();
		}
		
		if(batch){
			((Buffer) bufout).flip();
			while(bufout.hasRemaining()){
				channel.write(bufout);
			}
			((Buffer) bufout).clear();
		}
	}
	
	public void setUser(String user)
	{
		this.user = user;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	/**
	 * Checks the status line at fixed offsets: version at 0-7, a space at 8, digits at 9-11, a
	 * space at 12, then the message. Only text under 13 characters returns early; each other
	 * failed check adds an error and parsing continues. For "HTTP/1.1 200 Connection established",
	 * every check passes and responseCode is 200.
	 */
	protected void parseResponse(String line)
	{
		
		if (line == null || line.length() < 13)
		{
			addError("Invalid HTTP Format:(Truncated status line)");
			return;
		}
		
		if (!line.substring(0, 8).contains("HTTP/1."))
		{
			addError("Invalid HTTP Protocol encoutered: "
					+ line.substring(0, 8));
		}
		
		if (line.charAt(8) != ' ')
		{
			addError("Invalid HTTP Format:(Missing spaces):IDX8");
		}
		
		boolean numeric = Character.isDigit(line.charAt(9))
				&& Character.isDigit(line.charAt(10))
				&& Character.isDigit(line.charAt(11));
		if (!numeric)
		{
			addError("Non-numeric HTTP response code:" + line.substring(9, 12));
		}
		
		int resp = numeric ? Integer.parseInt(line.substring(9, 12)) : -1;
		
		if (resp != HttpURLConnection.HTTP_OK)
		{
			addError("Non-numeric HTTP response code:" + line.substring(9, 12));
		}
		
		this.responseCode = resp;
		
		if (line.charAt(12) != ' ')
		{
			addError("Invalid HTTP Format:(Missing spaces):IDX12");
		}
		
		// The input is the whole header block, so the message also holds the later header lines
		// and the closing blank line.
		this.responseMessage = line.substring(13);
	}

}
