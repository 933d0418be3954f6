package com.velvorix.rdf_psf_lite.util;

import java.util.Arrays;

/**
 * Growable list of int values.
 */
public class IntArray {

	private int[] values;
	private int size;
	private final int growBy;

	public IntArray() {
		this(16, 16);
	}

	/**
	 * @param initialCapacity number of values held before the array first grows
	 * @param growBy minimum number of values added when the array grows
	 */
	public IntArray(int initialCapacity, int growBy) {
		values = new int[Math.max(initialCapacity, 1)];
		this.growBy = Math.max(growBy, 1);
	}

	public void add(int value) {
		if (size == values.length)
			values = Arrays.copyOf(values, size + Math.max(growBy, size / 2));
		values[size++] = value;
	}

	public int get(int index) {
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		return values[index];
	}

	public void set(int index, int value) {
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		values[index] = value;
	}

	public int size() {
		return size;
	}
}
