package client;

import app.model3.DataRecord;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * A record map that tells onChanged after every put, remove or clear on it (so its owner can pass
 * the change on). Reads go to the wrapped map.
 */
public abstract class FlushingMap extends AbstractMap<CharSequence, DataRecord> {

	private final Map<CharSequence, DataRecord> map;

	public FlushingMap(Map<CharSequence, DataRecord> map) {
		this.map = map;
	}

	public abstract void onChanged();

	@Override
	public DataRecord get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public DataRecord put(CharSequence key, DataRecord value) {
		DataRecord old = map.put(key, value);
		onChanged();
		return old;
	}

	@Override
	public DataRecord remove(Object key) {
		DataRecord old = map.remove(key);
		onChanged();
		return old;
	}

	@Override
	public void clear() {
		map.clear();
		onChanged();
	}

	@Override
	public Set<Entry<CharSequence, DataRecord>> entrySet() {
		return map.entrySet();
	}
}
