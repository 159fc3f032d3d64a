/*
 * A Pair whose key and value sit in final fields set once through of(), which accepts nulls. Both
 * setters throw UnsupportedOperationException, so code handed a Pair cannot count on changing it.
 */
package com.quadatro.quickee.core;

import java.io.Serializable;

/**
 * A pair whose key and value are fixed at creation; the setters refuse.
 */
public final class ImmutablePair<K, V> extends Pair<K, V> implements Serializable {

	private final K key;
	private final V value;

	private ImmutablePair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public static <K, V> ImmutablePair<K, V> of(K key, V value) {
		return new ImmutablePair<>(key, value);
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public void setKey(K key) {
		throw new UnsupportedOperationException("Immutable pair");
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public void setValue(V value) {
		throw new UnsupportedOperationException("Immutable pair");
	}
}
