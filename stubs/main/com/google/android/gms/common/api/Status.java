// Stand-in for the Google Play services Status type, which is not served here: the app's
// api.result interfaces only name this type (Result.getStatus, PendingResult's status callback)
// and call none of its members, so it is an empty final class.
package com.google.android.gms.common.api;

/**
 * How a call ended. No members: nothing in the app reads one.
 */
public final class Status {
}
