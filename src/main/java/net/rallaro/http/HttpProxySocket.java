/*
 * A Socket that connects to an HTTP proxy, then asks it for a CONNECT tunnel to the address given
 * to connect, so the socket's streams carry tunneled data afterwards. sendConnectRequest writes
 * the request through a buffered and optionally tracked stream. readResponse reads the reply a
 * byte at a time, parses the status line and skips the remaining headers. Errors collect in a
 * comma-joined string with a flag, and sendConnect throws HttpProxyException if any were recorded.
 * Credentials from setUser and setPassword are used only if set before connect.
 */
package net.rallaro.http;

import com.valletro.util.ParseUtils;

import app.io.ResourceCloser;
import app.io.StreamListener;
import app.io.TrackingInputStream;
import app.io.TrackingOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 *
 * A socket class to support HTTP-proxy
 * It will send connect to remote host by proxy, and negotiate for connect status by proxy server
 */
public class HttpProxySocket extends Socket
{
	static private final byte[] CONNECT = "CONNECT ".getBytes();
	static private final byte[] HOST = "HOST: ".getBytes();
	static private final byte[] CRLF = "\r\n".getBytes();
	static private final byte[] HTTP_1_0 = "HTTP/1.0".getBytes();
	static private final byte[] HTTP_1_1 = "HTTP/1.1".getBytes();
	static private final byte[] PROXY_AUTHORIZATION = "Proxy-Authorization: ".getBytes();
	static private final byte[] AUTHORIZATION = "Authorization: ".getBytes();
	static private final byte[] BASIC = "basic ".getBytes();
	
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
	 * 28 fixed bytes, added to the host-and-port length to size the BufferedOutputStream in
	 * wrapOutput.
	 */
	private static final int HEADER_OVERHEAD = CONNECT.length +
			HOST.length +
			HTTP_1_0.length +
			(CRLF.length * 3);
	
	private String user;
	private String password;
	private String errors;
	private boolean hasError = false;
	/**
	 * Optional; when set, the proxy exchange is read or written through a tracking stream that
	 * reports to them.
	 */
	private StreamListener inputListener;
	private StreamListener outputListener;
	
	private InputStream wrapInput(final InputStream rawInputStream)
	{
		if(inputListener != null)
		{
			return new TrackingInputStream(rawInputStream, false, inputListener);
		}
		return rawInputStream;
	}
	
	/**
	 * Buffer size is 28 plus host, colon and port, e.g. 43 for an 11-byte host and a 3-byte port.
	 * Each flush in sendConnectRequest pushes the pending piece out.
	 */
	private OutputStream wrapOutput(final OutputStream rawOutputStream,
			final boolean batch,
			final int addition)
	{
		
		OutputStream target = null;
		target = new BufferedOutputStream(rawOutputStream,
				HEADER_OVERHEAD + addition);
		if(outputListener != null)
		{
			target = new TrackingOutputStream(target, false, outputListener);
		}
		return target;
	}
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
	 * The proxy's address; connect's parameter of the same name shadows it and names the tunnel
	 * target.
	 */
	private final SocketAddress address;
	private final boolean batched;
	private final boolean http10;

	/**
	 * The socket connects to the proxy, not to the given address, and a timeout of 0 means no
	 * limit for Socket.connect.
	 */
	@Override
	public void connect(SocketAddress address, int timeout) throws IOException
	{
		super.connect(this.address, timeout);
		sendConnect(address, timeout);
	}
	
	public HttpProxySocket(final Proxy proxy) throws SocketException
	{
		this(proxy, false, false, 0, null, null);
	}

	public HttpProxySocket(final Proxy proxy,
			final boolean batched,
			final boolean http10,
			int timeout,
			final StreamListener inputListener,
			final StreamListener outputListener) throws SocketException
	{
		super();
		
		if(proxy == null)
		{
			throw new NullPointerException("Missing proxy: You may use default socket instead of this");
		}
		
		if(proxy.type() != Proxy.Type.HTTP)
		{
			throw new IllegalArgumentException("Invalid proxy: MUST be a HTTP proxy.");
		}
		
		this.address = proxy.address();
		
		this.batched = batched;
		this.http10 = http10;
		this.inputListener = inputListener;
		this.outputListener = outputListener;
		// Applies to every later read, including the proxy reply; 0 waits indefinitely and a
		// negative value throws IllegalArgumentException.
		this.setSoTimeout(timeout);
	}

	/**
	 * readResponse passes its whole 1024-byte array, which holds zeros after the bytes read.
	 * Fields are taken at the same fixed offsets as the channel version's check.
	 */
	protected void parseStatusLine(final byte[] response){
		
		int bufferSize = response.length;
		
		if (bufferSize < 13)
		{
			addError("Invalid HTTP Format:(Truncated status line)");
			return;
		}
		
		// Bytes 0-7 must match a fixed version prefix, with two allowed values at index 7.
		if ((response[0] != 72) || (response[1] != 84) || (response[2] != 84) ||
			(response[3] != 80) || (response[4] != 47) || (response[5] != 49) ||
			(response[6] != 46) || ((response[7] != 48) && (response[7] != 49) ))  {
			addError("Invalid HTTP Protocol encoutered: " +
				new String(response, 0, 8));
		}
		
		if (response[8] != 32)
		{
			addError("Invalid HTTP Format:(Missing spaces):IDX8");
		}
		
		if (!Character.isDigit( response[9]) || !Character.isDigit( response[10] )
				|| !Character.isDigit( response[11]))
		{
			addError("Non-numeric HTTP response code:" + new String(response, 9, 3));
		}
		
		// For "200", this is 0 + 0 * 10 + 2 * 100 = 200. A non-digit gives Character.digit -1, so
		// the result is not 200 and the response-code error is added as well.
		int resp = Character.digit( response[11], 10 ) +
				(Character.digit( response[10], 10 )*10) +
				(Character.digit( response[9], 10 )*100);
		
		if (resp!= HttpURLConnection.HTTP_OK)
		{
			addError("Invalid HTTP response code:" + new String(response, 9, 3));
		}
		
		this.responseCode = resp;
		
		if (response[12] != 32)
		{
			addError("Invalid HTTP Format:(Missing spaces):IDX12");
		}
		
		try
		{
			// The message runs to the end of the 1024-byte buffer, so it can include the CRLF
			// and zero padding.
			this.responseMessage = new String(response, 13, bufferSize-13, "ASCII");
		}
		catch(UnsupportedEncodingException uee)
		{
			
		}
	
	}
	
	/**
	 * Reads one byte at a time until the first LF, which must be preceded by a CR. The bytes read
	 * are parsed as the status line, and on success the remaining headers are read through the
	 * blank line. End of stream before any LF is an error.
	 */
	protected void readResponse() throws IOException
	{
		InputStream is = wrapInput(super.getInputStream());
		
		byte b;
		boolean foundCRLF = false;
		byte[] outBuf = new byte[1024];
		int len = 0;
		
		int pos = 0;
		// One byte per read, so nothing after the status line is consumed here. A blocking read of
		// length 1 returns 1 or -1, and pos stops at 1024.
		while (pos < outBuf.length && (len = is.read(outBuf, pos, 1)) != -1)
		{
			for(int i=pos; i<pos+len; i++){
				b = outBuf[i];
				
				if (b==10 /*\n*/)
				{
					// foundCRLF is set by any CR seen earlier in the buffer, not only by the byte
					// just before this LF.
					if (foundCRLF)
					{
						// Headers are skipped only for an error-free status line, so tunneled data
						// starts right after the blank line. On error, sendConnect throws instead.
						parseStatusLine(outBuf);
						if (!hasError)
						{
							skipHeaders(is);
						}
						return;
					}
					else
					{
						addError("Invalid HTTP Format:");
						return;
					}
				}
				else if (b==13 /*\r*/)
				{
					foundCRLF = true;
				}
			}
			pos += len;
		}
		// Reached on end of stream before any LF, or after 1024 bytes with no LF.
		addError("Invalid HTTP Format:");
	}
	
	/**
	 * Reads the remaining header lines up to and including the empty line that ends them.
	 */
	private static void skipHeaders(final InputStream is) throws IOException
	{
		int lineLength = 0;
		int c;
		while ((c = is.read()) != -1)
		{
			if (c == 10 /*\n*/)
			{
				if (lineLength == 0)
				{
					return;
				}
				lineLength = 0;
			}
			else if (c != 13 /*\r*/)
			{
				lineLength++;
			}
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
	
	protected void sendConnect(final SocketAddress nextLocation,
			final int timeout) throws IOException
	{	
		InetSocketAddress inetaddr = (InetSocketAddress) nextLocation;
		byte host[] = (inetaddr.isUnresolved() ?
				inetaddr.getHostName() :
					(inetaddr.getAddress() instanceof Inet6Address ?
						"[" + inetaddr.getAddress().getHostAddress() + "]" :
						inetaddr.getAddress().getHostAddress())).getBytes();
		
		byte[] port = String.valueOf(inetaddr.getPort()).getBytes();

		// double check proxy connect status with lastly packet
    	sendConnectRequest(host, port);
    	readResponse();
    	
    	if (hasError)
    	{
    		throw new HttpProxyException(this.errors, new Exception());
    	}
	}
	
	protected void sendConnectRequest(final byte[] host,
			final byte[] port) throws IOException
	{
		final OutputStream os = wrapOutput(super.getOutputStream(),
				this.batched,
				(host.length + port.length + 1));

		final boolean batch = batched;
		// Same budget as the channel version; without credentials, an 11-byte host and a 3-byte
		// port give 63 bytes against the 59 written.
		int bufsize = HEADER_OVERHEAD +
				((host.length + port.length + 1) * 2) +
				5;
		
		boolean requiresAuth = !(ParseUtils.isEmptyString(user) || ParseUtils.isEmptyString(password));
		if(requiresAuth){
			bufsize +=
					((PROXY_AUTHORIZATION.length +
					BASIC.length + toBase64Bytes(user + ":" + password).length) * 2) +
					5;
		}
		
		byte[] buf = new byte[bufsize];
		int offset = 0;
		int length = 0;
		
		// offset marks the end of pending data, and each copy stores its size in length, which is
		// then added to offset.
		System.arraycopy(CONNECT, 0, buf, offset, length = CONNECT.length);
		offset += length;
		System.arraycopy(host, 0, buf, offset, length = host.length);
		offset += length;
		buf[(offset++)] = 58;
		System.arraycopy(port, 0, buf, offset, length = port.length);
		offset += length;
		buf[(offset++)] = 32;
		// Copies HTTP_1_0.length bytes for either version; both strings are 8 bytes long.
		System.arraycopy((http10 ? HTTP_1_0 : HTTP_1_1), 0, buf, offset,
				length = HTTP_1_0.length);
		offset += length;
		System.arraycopy(CRLF, 0, buf, offset, length = CRLF.length);
		offset += length;

		// Unbatched mode writes and flushes each piece, then resets offset so the next piece
		// reuses buf from index 0.
		if (!batch)
		{
			os.write(buf, 0, offset);
			os.flush();
			offset = 0;
		}

		System.arraycopy(HOST, 0, buf, offset, length = HOST.length);
		offset += length;
		System.arraycopy(host, 0, buf, offset, length = host.length);
		offset += length;
		buf[(offset++)] = 58;
		System.arraycopy(port, 0, buf, offset, length = port.length);
		offset += length;
		System.arraycopy(CRLF, 0, buf, offset, length = CRLF.length);
		offset += length;
		
		if (!batch)
		{
			os.write(buf, 0, offset);
			os.flush();
			offset = 0;
		}
		
		if(requiresAuth){
			byte[] b64 = toBase64Bytes(user + ":" + password);
			System.arraycopy(AUTHORIZATION, 0, buf, offset, length = AUTHORIZATION.length);
			offset += length;
			System.arraycopy(BASIC, 0, buf, offset, length = BASIC.length);
			offset += length;
			System.arraycopy(b64, 0, buf, offset, length = b64.length);
			offset += length;
			System.arraycopy(CRLF, 0, buf, offset, length = CRLF.length);
			offset += length;
			
			if (!batch)
			{
				os.write(buf, 0, offset);
				os.flush();
				offset = 0;
			}
			
			System.arraycopy(PROXY_AUTHORIZATION, 0, buf, offset, length = PROXY_AUTHORIZATION.length);
			offset += length;
			System.arraycopy(BASIC, 0, buf, offset, length = BASIC.length);
			offset += length;
			System.arraycopy(b64, 0, buf, offset, length = b64.length);
			offset += length;
			System.arraycopy(CRLF, 0, buf, offset, length = CRLF.length);
			offset += length;
			
			if (!batch)
			{
				os.write(buf, 0, offset);
				os.flush();
				offset = 0;
			}
		}
		
		System.arraycopy(CRLF, 0, buf, offset, length = CRLF.length);
		offset += length;
		
		if (!batch)
		{
			os.write(buf, 0, offset);
			os.flush();
			offset = 0;
		}
		
		// Batched mode sends the whole request in one write and flush.
		if(batch){
			os.write(buf, 0, offset);
			os.flush();
		}
		
	}
}
