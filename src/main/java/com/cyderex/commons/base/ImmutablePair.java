/*
 * Holds two values in public final fields; instances come only from the static factory of.
 */
package com.cyderex.commons.base;

/**
 * Two values held together.
 */
public final class ImmutablePair<A, B> {

	public final A first;
	public final B second;

	private ImmutablePair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> ImmutablePair<A, B> of(A first, B second) {
		return new ImmutablePair<A, B>(first, second);
	}
}
