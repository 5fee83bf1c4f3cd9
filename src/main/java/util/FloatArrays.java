package util;

/** Growing float arrays. */
public class FloatArrays {

	/**
	 * A new array of the given length; with keep set (non-zero) it starts with the old values.
	 */
	public static float[] resize(float[] array, int length, int keep) {
		float[] resized = new float[length];
		if (keep != 0) {
			System.arraycopy(array, 0, resized, 0, Math.min(array.length, length));
		}
		return resized;
	}
}
