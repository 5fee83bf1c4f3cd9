package app.model3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;

/**
 * A series whose records are read one at a time from a stream (app.pipeline.ChannelReader), each
 * counted into the offset of the next.
 */
public class ProtoSeries extends DefaultSeries {

	/**
	 * Reads the record at offset into target: its 4-byte length, read into scratch (buffer wraps
	 * scratch), then the values readFrom reads. Returns the offset after the record.
	 */
	public int readRecord(InputStream in, ProtoSeries target, int offset, byte[] scratch, ByteBuffer buffer) throws IOException {
		new DataInputStream(in).readFully(scratch, 0, 4);
		int size = buffer.getInt(0);
		target.load(new SequenceInputStream(new ByteArrayInputStream(scratch, 0, 4), in));
		return offset + 4 + size;
	}
}
