package com.quadatro.quickee.core;

/**
 * Provides a simple tuple that can be used for storing key-value data pairs Nothing fancy, just a collection to hold key-value data
 * 
 * @param K the key type
 * @param V the value type
 * 
 *
 */
public abstract class Pair<K, V> {

	protected static final long serialVersionUID = 1L;

	/**
	 * Creates an Immutable Pair (K,V)
	 * 
	 * @return a new immutable pair holding {@code key} and {@code value}
	 */
	public static <K, V> ImmutablePair<K, V> newImmutablePairOf (K key, V value) {
		return ImmutablePair.of (key, value);
	}
	
	/**
	 * Creates a Mutable Pair (K,V)
	 * 
	 * @return a new mutable pair holding {@code key} and {@code value}
	 */
	public static <K, V> MutablePair<K, V> newMutablePairOf (K key, V value) {
		return MutablePair.of (key, value);
	}

	public abstract K getKey ();

	public abstract void setKey (K key);

	public abstract V getValue ();

	public abstract void setValue (V value);
}
