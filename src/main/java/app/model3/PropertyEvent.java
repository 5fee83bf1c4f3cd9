/*
 * A reusable property-change event. Each init method rebinds the source, overwrites the name, that
 * type's primitive old and new fields and their boxed forms, and sets a value-type code (0 object,
 * 2 short, 3 int, 4 float, 5 long). Readers get the boxed values through getOldValue and
 * getNewValue whatever the type.
 */
package app.model3;

import java.util.EventObject;

public class PropertyEvent extends EventObject {

	private String propertyName;

	private Object newValue;

	private Object oldValue;

	private short oldShort;

	private short newShort;

	private int oldInt;

	private int newInt;

	private long oldLong;

	private long newLong;

	private float oldFloat;

	private float newFloat;

	private int changeCount = 0;

	private short valueType = 0;

	private int index = -1;

	public PropertyEvent(Object source) {
		super(source);
	}

	public boolean isChanged() {
		return this.changeCount > 0;
	}

	public Object getNewValue() {
		return this.newValue;
	}

	public Object getOldValue() {
		return this.oldValue;
	}

	public String getPropertyName() {
		return this.propertyName;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void initFloat(Object source, String propertyName, float oldValue,
			float newValue) {
		// setSource runs first because a null source clears the name and values; calling it after
		// the assignments would wipe them. Primitive fields of the other types keep whatever an
		// earlier init left there.
		setSource(source);
		this.propertyName = propertyName;
		this.newFloat = newValue;
		this.oldFloat = oldValue;
		this.newValue = Float.valueOf(newValue);
		this.oldValue = Float.valueOf(oldValue);
		this.valueType = 4;
	}

	public void initInt(Object source, String propertyName, int oldValue,
			int newValue) {
		setSource(source);
		this.propertyName = propertyName;
		this.newInt = newValue;
		this.oldInt = oldValue;
		this.newValue = Integer.valueOf(newValue);
		this.oldValue = Integer.valueOf(oldValue);
		this.valueType = 3;
	}

	public void initLong(Object source, String propertyName, long oldValue,
			long newValue) {
		setSource(source);
		this.propertyName = propertyName;
		this.newLong = newValue;
		this.oldLong = oldValue;
		this.newValue = Long.valueOf(newValue);
		this.oldValue = Long.valueOf(oldValue);
		this.valueType = 5;
	}

	public void initObject(Object source, String propertyName, Object oldValue,
			Object newValue) {
		setSource(source);
		this.propertyName = propertyName;
		this.newValue = newValue;
		this.oldValue = oldValue;
		this.valueType = 0;
	}

	public void initShort(Object source, String propertyName, short oldValue,
			short newValue) {
		setSource(source);
		this.propertyName = propertyName;
		this.newShort = newValue;
		this.oldShort = oldValue;
		this.newValue = Short.valueOf(newValue);
		this.oldValue = Short.valueOf(oldValue);
		this.valueType = 2;
	}

	protected void setSource(Object source) {
		// Writes the protected source field inherited from EventObject, which offers no setter of
		// its own.
		this.source = source;
		if (source == null) {
			this.propertyName = null;
			this.newValue = null;
			this.oldValue = null;
		}
	}

	@Override
	public String toString() {
		// Appends to EventObject's text, for example [size,oldVal:1,newVal:2].
		StringBuilder b = new StringBuilder(super.toString());
		b.append(' ').append('[').append(this.propertyName).append(',')
				.append("oldVal:" + this.oldValue).append(',')
				.append("newVal:" + this.newValue).append(']');
		return b.toString();
	}

}
