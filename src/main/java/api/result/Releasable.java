/*
 * Single-method contract for objects that act on a call to release().
 */
package api.result;

public interface Releasable {
	void release();
}
