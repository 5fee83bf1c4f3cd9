package app.transform;

import java.io.Serializable;

/**
 * One stage of a {@link TransformChain}. The chain keeps prototypes and works on fresh copies
 * (newInstance), each put back to its start state by reset.
 */
@SuppressWarnings("serial")
public abstract class DataProcessor implements Cloneable, Serializable {

	/** A copy of this processor in its start state. */
	public DataProcessor newInstance() {
		try {
			DataProcessor copy = (DataProcessor) super.clone();
			copy.reset();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	public void reset() {
	}
}
