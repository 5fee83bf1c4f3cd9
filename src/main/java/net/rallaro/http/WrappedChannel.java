/*
 * Forwards channel operations to a wrapped Channel while presenting it under all the byte-channel
 * interfaces. The constructor keeps a typed reference for each interface the object implements and
 * leaves the rest null. close and isOpen go to the base channel. Any read or write variant that
 * the wrapped object does not implement hits a null field and throws NullPointerException. A
 * SocketChannel implements all four, so for HttpProxyChannel every field is filled.
 */
package net.rallaro.http;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.InterruptibleChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.WritableByteChannel;

public class WrappedChannel implements Closeable, ByteChannel, Channel,
		GatheringByteChannel, InterruptibleChannel, ReadableByteChannel,
		ScatteringByteChannel, WritableByteChannel
{
	private Channel channel;
	private GatheringByteChannel gatheringChannel = null;
	private ReadableByteChannel readableChannel = null;
	private ScatteringByteChannel scatteringChannel = null;
	private WritableByteChannel writableChannel = null;
	
	/**
	 * Each instanceof test is separate, so one object can fill several fields.
	 */
	public WrappedChannel(final Channel wrappedChannel)
	{
		this.channel = wrappedChannel;
		
		if(wrappedChannel instanceof GatheringByteChannel)
		{
			this.gatheringChannel = (GatheringByteChannel) wrappedChannel;
		}
		
		if(wrappedChannel instanceof ReadableByteChannel)
		{
			this.readableChannel = (ReadableByteChannel) wrappedChannel;
		}
		
		if(wrappedChannel instanceof ScatteringByteChannel)
		{
			this.scatteringChannel = (ScatteringByteChannel) wrappedChannel;
		}
		
		if(wrappedChannel instanceof WritableByteChannel)
		{
			this.writableChannel = (WritableByteChannel) wrappedChannel;
		}
	}

	@Override
	public void close() throws IOException
	{
		channel.close();
	}

	@Override
	public boolean isOpen()
	{
		return channel.isOpen();
	}

	/**
	 * Returns whatever the wrapped channel returns, e.g. -1 at end of stream for a SocketChannel.
	 */
	@Override
	public int read(ByteBuffer dst) throws IOException
	{
		return readableChannel.read(dst);
	}

	@Override
	public int write(ByteBuffer src) throws IOException
	{
		return writableChannel.write(src);
	}

	@Override
	public long read(ByteBuffer[] dsts) throws IOException
	{
		return scatteringChannel.read(dsts);
	}

	@Override
	public long write(ByteBuffer[] srcs) throws IOException
	{
		return gatheringChannel.write(srcs);
	}

	@Override
	public long read(ByteBuffer[] dsts, int offset, int length)
			throws IOException
	{
		return scatteringChannel.read(dsts, offset, length);
	}

	@Override
	public long write(ByteBuffer[] srcs, int offset, int length)
			throws IOException
	{
		return gatheringChannel.write(srcs, offset, length);
	}
}
