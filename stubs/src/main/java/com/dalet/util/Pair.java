// Stand-in for the outside library's class com.dalet.util.Pair.
package com.dalet.util;

/**
 * A mutable pair of two values, filled through its setters.
 */
public class Pair<A, B> {

	private A first;
	private B second;

	public A getFirst() {
		return first;
	}

	public void setFirst(A first) {
		this.first = first;
	}

	public B getSecond() {
		return second;
	}

	public void setSecond(B second) {
		this.second = second;
	}
}
