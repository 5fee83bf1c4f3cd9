package client;

import app.model3.DataRecord;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import model.PacketRecord;

/**
 * A record map whose records may stand in a market data file: setOffset names where a key's
 * values start in the file opened by open, and get reads them there into a copy of the attached
 * record, kept in the cursor map. Records put in memory stay in the wrapped map.
 */
public class FileBackedMap extends AbstractMap<CharSequence, DataRecord> {

	private final Map<CharSequence, DataRecord> map;
	private final Map<CharSequence, DataRecord> cursor;
	private final Map<String, Long> offsets = new HashMap<>();
	private RandomAccessFile file;
	private PacketRecord template;

	public FileBackedMap(Map<CharSequence, DataRecord> map, Map<CharSequence, DataRecord> cursor) {
		this.map = map;
		this.cursor = cursor;
	}

	public synchronized void open(RandomAccessFile file) {
		if (this.file != null && this.file != file) {
			try {
				this.file.close();
			} catch (IOException ignored) {
			}
		}
		this.file = file;
	}

	public synchronized void attach(PacketRecord record) {
		this.template = record;
	}

	public synchronized void setOffset(String key, long position) {
		offsets.put(key, position);
		cursor.remove(key);
	}

	@Override
	public synchronized DataRecord get(Object key) {
		DataRecord record = map.get(key);
		if (record == null) {
			record = cursor.get(key);
		}
		if (record == null && key != null) {
			record = read(key.toString());
		}
		return record;
	}

	private DataRecord read(String key) {
		Long position = offsets.get(key);
		if (position == null || file == null || template == null) {
			return null;
		}
		DataRecord record = template.duplicate();
		try {
			file.seek(position);
			record.readFrom(file.getChannel());
		} catch (IOException e) {
			return null;
		}
		cursor.put(key, record);
		return record;
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return map.containsKey(key) || cursor.containsKey(key) || offsets.containsKey(String.valueOf(key));
	}

	@Override
	public synchronized DataRecord put(CharSequence key, DataRecord value) {
		return map.put(key, value);
	}

	@Override
	public synchronized DataRecord remove(Object key) {
		cursor.remove(key);
		return map.remove(key);
	}

	@Override
	public Set<Entry<CharSequence, DataRecord>> entrySet() {
		return map.entrySet();
	}
}
