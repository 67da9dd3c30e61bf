/*
 * Mutable two-value holder with public fields and no equality override.
 */
package app.core;

public class Pair<F, S> {
	public F first;
	public S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
