/*
 * Callback contract that hands a Result subtype to deliver().
 */
package api.result;

public interface ResultCallback<R extends Result> {
	void deliver(R result);
}
