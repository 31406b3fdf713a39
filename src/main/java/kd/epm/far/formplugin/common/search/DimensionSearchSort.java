/*
 * Holds a search hit's position, its long number and a pair of longs, along with constants for
 * member kinds.
 */
package kd.epm.far.formplugin.common.search;

import kd.epm.far.common.common.Pair;

public class DimensionSearchSort {
	public static final int DYNAMIC=1;
	public static final int STORAGE=2;
	/**
	 * STORAGE, LABEL and NOT_SHARE all equal 2, so these values cannot tell them apart.
	 */
	public static final int LABEL=2;
	public static final int NOT_SHARE=2;
	public static final int SHARE=3;
	private int index;
	private String longNumber;
	private Pair<Long, Long> pair;

	/**
	 * Stores the three values as given without checking them.
	 */
	public DimensionSearchSort(int index, String longNumber, Pair<Long, Long> pair) {
		super();
		this.index = index;
		this.longNumber = longNumber;
		this.pair = pair;
	}

	public Pair<Long, Long> getPair() {
		return pair;
	}

	public void setPair(Pair<Long, Long> pair) {
		this.pair = pair;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}
}
