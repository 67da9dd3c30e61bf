/*
 * Contract for result objects that report their outcome as a Status.
 */
package api.result;

import com.google.android.gms.common.api.Status;

public interface Result {
	Status getStatus();
}
