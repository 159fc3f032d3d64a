package com.quadatro.quickee.core;

/**
 * Contains definitions for sort-directions on List elements
 *
 *
 */
public enum Direction {

	/** Respresents an ascending order direction */
	ASC(">"),
	/** Respresents a descending order of direction */
	DESC("<");

	private final String predicate;

	Direction(String predicate) {
		this.predicate = predicate;
	}

	/**
	 * Gets the predicate for this direction
	 * 
	 * @return the comparison operator, i.e. > or <
	 */
	public String predicate() {
		return this.predicate;
	}

	/**
	 * Gets the string representation for this direction including
	 * an equals to sign i.e. >=, or <=
	 * 
	 * @return the comparison operator followed by an equals sign
	 */
	public String predicateWithEquals() {
		return predicate() + "=";
	}
}
