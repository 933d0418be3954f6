package com.velvorix.rdf_psf_lite.util;

import java.util.Arrays;

/**
 * Growable list of long values.
 */
public class LongArray {

	private long[] values;
	private int size;
	private final int growBy;

	/**
	 * @param initialCapacity number of values held before the array first grows
	 * @param growBy minimum number of values added when the array grows
	 */
	public LongArray(int initialCapacity, int growBy) {
		values = new long[Math.max(initialCapacity, 1)];
		this.growBy = Math.max(growBy, 1);
	}

	public void add(long value) {
		if (size == values.length)
			values = Arrays.copyOf(values, size + Math.max(growBy, size / 2));
		values[size++] = value;
	}

	public long get(int index) {
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		return values[index];
	}

	public int size() {
		return size;
	}
}
