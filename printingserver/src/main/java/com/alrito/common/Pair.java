/*
 * Immutable holder of two values of independent types, set once by the constructor.
 */
package com.alrito.common;

public class Pair<X, Y> {

	private final X x;
	private final Y y;

	public Pair(X x, Y y) {
		this.x = x;
		this.y = y;
	}

	public X getX() {
		return x;
	}

	public Y getY() {
		return y;
	}
}
