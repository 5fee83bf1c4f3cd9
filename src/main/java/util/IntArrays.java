package util;

/** Growing int arrays. */
public class IntArrays {

	/**
	 * A new array of the given length; with keep set (non-zero) it starts with the old values.
	 */
	public static int[] resize(int[] array, int length, int keep) {
		int[] resized = new int[length];
		if (keep != 0) {
			System.arraycopy(array, 0, resized, 0, Math.min(array.length, length));
		}
		return resized;
	}
}
