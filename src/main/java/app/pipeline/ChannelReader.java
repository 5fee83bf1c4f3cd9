/*
 * Turns a binary stream into an iterator of records. readModels reads a 4-byte record count,
 * stamps the model's header with the last update time taken from a task record, reads the header
 * and returns a MessageIterator. onRecord must therefore see the record that carries
 * task.lastUpdate before the stream arrives. The iterator reuses one model instance and loads the
 * next record into it on each hasNext call, so the next read overwrites a returned model.
 */
package app.pipeline;

import app.model3.DataRecord;
import app.model3.DefaultSeries;
import app.model3.ProtoSeries;

import com.valletro.util.ExceptionThrower;
import com.valletro.util.ParseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.Iterator;

public abstract class ChannelReader<M extends DataRecord> extends IteratorStage<M> {
	/**
	 * Stays -1 until a record with a non-empty task.lastUpdate arrives, and the value then
	 * persists across later streams.
	 */
	private long lastUpdate = -1;

	@Override
	protected Object onRecord(TaskRecord data) {
		CharSequence lastUpdateStr = data.getString("task.lastUpdate");
		if (!ParseUtils.isEmpty(lastUpdateStr)) {
			lastUpdate = ParseUtils.parseLong(lastUpdateStr.toString());
		}
		return data;
	}

	@Override
	public Iterator<M> readModels(InputStream stream) {
		M model = createModel();

		try {
			ReadableByteChannel input = Channels.newChannel(stream);
			// read header
			ByteBuffer headerBuffer = ByteBuffer.allocate(4);
			input.read(headerBuffer);
			((Buffer) headerBuffer).flip();
			// ByteBuffer reads big-endian by default, so the bytes 00 00 00 05 give a count of 5.
			int countOrOffset = headerBuffer.getInt();

			DataRecord.Header header = model.getHeader();
			header.setStamp(lastUpdate);

			byte[] headerBytes = new byte[8];
			if (model instanceof ProtoSeries) {
				header.readFrom(input);
				// Proto records start at offset 4 and share an 8-byte scratch array for their
				// per-record headers.
				return new MessageIterator(stream, model, countOrOffset, 4, headerBytes, headerBuffer);
			}
			else if (model instanceof DefaultSeries) {
				header.readFrom(input);
				return new MessageIterator(stream, model, countOrOffset, 0, null, null);
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reached when the model is neither series type or when any exception occurs, so the
		// caller sees no records.
		return Collections.EMPTY_LIST.iterator();
	}

	class MessageIterator implements Iterator<M> {
		private final InputStream stream;

		private M model;

		private final int limit;

		private int count;

		int offset;
		byte[] headerBytes;
		ByteBuffer headerBuffer;

		MessageIterator(InputStream stream, M model, int countOrOffset, int offset, byte[] headerBytes, ByteBuffer headerBuffer) {
			this.stream = stream;
			this.model = model;
			model.getHeader();
			limit = countOrOffset;
			this.offset = offset;
			this.headerBytes = headerBytes;
			this.headerBuffer = headerBuffer;
		}

		@Override
		public boolean hasNext() {
			if (count >= limit) {
				return false;
			}

			try {
				model.reset();
				if (model instanceof ProtoSeries) {
					// The offset returned here is kept and passed to the following read.
					offset = ((ProtoSeries)model).readRecord(stream, ((ProtoSeries)model), offset, headerBytes, ByteBuffer.wrap(headerBytes));
				}
				else {
					model.load(stream);
				}
				++count;
			} catch (IOException e) {
				// After a read failure, next returns null.
				model = null;
				return false;
			}

			return true;
		}

		@Override
		public M next() {
			return model;
		}

		@Override
		public void remove() {
			ExceptionThrower.throwUnsupported("Unsupported Operation");
		}
	}

	public abstract M createModel();
}
