/*
 * Holds per-object bookkeeping for a model: an eight-entry table of channel ids, a reference
 * count, a few opaque tags, and a notifier that the typed set methods pass old and new values to
 * without storing them. addSlot and removeSlot edit the live table and mark it dirty. getSnapshot
 * copies the table into a second array only when it is dirty, so readers get a stable copy. retain
 * and release move the count, and a model counts as released until it has been retained at least
 * once.
 */
package app.model3;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractModel implements Cloneable {

	protected PropertyNotifier notifier;

	/**
	 * Each entry is a channel id, or -1 when free; initBuffers fills all eight with -1.
	 */
	public byte[] slots;

	private byte[] snapshot;

	private volatile boolean dirty;

	private AtomicInteger refCount = new AtomicInteger(0);

	private int usedSlots = 0;

	private int group = 0;

	private int key = -1;

	private int index = -1;

	private Object dataTag = null, extraTag = null, userData = null;

	public AbstractModel() {
		this.initBuffers();
	}

	public final int release() {
		return this.refCount.decrementAndGet();
	}

	public final void setDouble(String prop, double oldVal, double newVal) {
		this.notifier.fireDoubleChange(prop, oldVal, newVal);
	}

	public final void setFloat(String prop, float oldVal, float newVal) {
		this.notifier.fireFloatChange(prop, oldVal, newVal);
	}

	public final void setInt(String prop, int oldVal, int newVal) {
		this.notifier.fireIntChange(prop, oldVal, newVal);
	}

	public final void setLong(String prop, long oldVal, long newVal) {
		this.notifier.fireLongChange(prop, oldVal, newVal);
	}

	public final void setObject(String prop, Object oldVal, Object newVal) {
		this.notifier.fireObjectChange(prop, oldVal, newVal);
	}

	public final void setShort(String prop, short oldVal, short newVal) {
		this.notifier.fireShortChange(prop, oldVal, newVal);
	}

	public byte[] getSnapshot() {

		// The copy covers all eight entries and runs only after a slot change, so repeated calls
		// with no change in between return the same array untouched.
		if (this.dirty) {
			synchronized (slots) {
				System.arraycopy(slots, 0, snapshot, 0, 8);
			}
			this.dirty = false;
		}
		return snapshot;
	}

	public final Object getDataTag() {
		return this.dataTag;
	}

	public final Object getExtraTag() {
		return this.extraTag;
	}
	
	public final int getKey() {
		return key;
	}

	public Object getUserData() {
		return userData;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Two nulls are equal; otherwise equals is called on whichever side is non-null, so a null tag
	 * never throws here.
	 */
	public boolean isDataEqual(Object rhs) {
		Object tag = this.dataTag;
		return tag == null && rhs == null
				|| (rhs != null ? rhs.equals(tag) : tag.equals(rhs));
	}

	public final int retain() {
		return this.refCount.incrementAndGet();
	}

	/**
	 * Also run on clones, so a copy gets its own notifier, fresh all-free slot tables and a count
	 * of zero instead of sharing the original's.
	 */
	void initBuffers() {
		this.notifier = new PropertyNotifier(this); 
		this.slots = new byte[8];
		this.snapshot = new byte[8];
		for (int i = 0; i < 8; i++) {
			this.slots[i] = (byte) -1;
			this.snapshot[i] = (byte) -1;
		}
		this.refCount = new AtomicInteger(0);
	}

	public final boolean isReleased() {
		return this.refCount.get() <= 0;
	}

	public void removeSlot(byte channelId) {
		for (int i = 0; i < 8; i++) {
			if (this.slots[i] == channelId) {
				this.slots[i] = -1;
				--this.usedSlots;
				this.dirty = true;
				return;
			}
		}
	}

	public final void addListener(PropertyListener listener) {
		this.notifier.addListener(listener);
	}

	public void setDataTag(Object tag) {
		this.dataTag = tag;
	}

	public final void setExtraTag(Object extraTag) {
		this.extraTag = extraTag;
	}
	
	public final void setKey(int key) {
		this.key = key;
	}
	
	@Override
	protected Object clone() {
		try {
			AbstractModel clone = (AbstractModel) super.clone();
			clone.initBuffers();
			return clone;
		} catch (CloneNotSupportedException e) {
			// won't happen
			throw new InternalError();
		}
	}

	public final void setGroup(int group) {
		this.group = group;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public final int getRefCount() {
		return this.refCount.get();
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	/**
	 * Takes the first free (-1) entry; with all eight taken it throws and lists the table.
	 * Example: slots {3, -1, ...} with id 7 becomes {3, 7, ...}.
	 */
	public void addSlot(byte channelId) {
		for (int i = 0; i < 8; i++) {
			if (this.slots[i] == -1) {
				this.slots[i] = channelId;
				++this.usedSlots;
				this.dirty = true;
				return;
			}
		}
		throw new IllegalStateException(
				"AbstractModel : NO FREE CHANNEL BUFFER:"
						+ Arrays.toString(this.slots));
	}

	public final void removeListener(PropertyListener listener) {
		this.notifier.removeListener(listener);
	}

}
