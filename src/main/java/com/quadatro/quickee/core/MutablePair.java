/*
 * A Pair built through of() whose key and value stay in plain fields, which setKey and setValue
 * may overwrite at any time; nothing here synchronizes those writes.
 */
package com.quadatro.quickee.core;

import java.io.Serializable;

public class MutablePair<K, V> extends Pair<K, V> implements Serializable {

	private K key;
	private V value;

	private MutablePair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public static <K, V> MutablePair<K, V> of(K key, V value) {
		return new MutablePair<>(key, value);
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public void setKey(K key) {
		this.key = key;
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public void setValue(V value) {
		this.value = value;
	}
}
