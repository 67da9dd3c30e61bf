/*
 * Turns app events into Firebase Analytics events: each method fills a Bundle with parameters and
 * passes it to logEvent under a fixed event name. Every public method except logScreenView returns
 * without logging when analytics is null. Saved and scanned colors share the bundle layout from
 * buildColorBundle. The scan-list and validation events are built on AsyncTask's background
 * executor, so those two calls return before anything is logged.
 */
package app.core;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.ColorMeasurement;

import java.util.ArrayList;
import java.util.Locale;

public class AnalyticsEvents {
	/**
	 * Logs the whole list as one event, suffixing each key with the entry's position: two entries
	 * give salmofan_number_0, scan_count_0, salmofan_number_1 and scan_count_1; an empty list logs
	 * an empty bundle.
	 */
	private static void writeScanListEvents(ArrayList<ScanResult> list, FirebaseAnalytics analytics) {
		Bundle bundle = new Bundle();

		for (ScanResult result : list) {
			// indexOf finds the first equal element, and ScanResult keeps identity equality, so
			// one object listed twice writes both times under its first index.
			int index = list.indexOf(result);

			bundle.putDouble(String.format(Locale.CANADA, "%s_%d", "salmofan_number", index), result.lightness);
			bundle.putInt(String.format(Locale.CANADA, "%s_%d", "scan_count", index), result.scanCount);
		}

		analytics.logEvent("scan_list_shared", bundle);
	}

	private static void writeValidationEvent(ColorMeasurement measurement, FirebaseAnalytics analytics) {
		// The same Lab is compared against the reference Lab in isValidated.
		double[] lab = measurement.getColorLab();
		Bundle bundle = new Bundle();

		bundle.putDouble("scan_L", lab[0]);
		bundle.putDouble("scan_A", lab[1]);
		bundle.putDouble("scan_B", lab[2]);
		bundle.putInt("scan_ref", measurement.sensorId);
		bundle.putString("device_type", measurement.getModelKey());
		// Flags whether this Lab lies strictly within distance 5.0 of the reference for the model
		// key; unknown keys give false.
		bundle.putBoolean("validated", SensorUtils.isValidated(lab, measurement.getModelKey()));

		analytics.logEvent("validation_tile_scanned", bundle);
	}

	/**
	 * Calls logEvent without testing analytics for null, so callers must pass a non-null instance.
	 */
	public static void logScreenView(FirebaseAnalytics analytics, String name, String className) {
		Bundle bundle = new Bundle();

		bundle.putString("screen_name", name);
		bundle.putString("screen_class", className);

		analytics.logEvent("screen_view", bundle);
	}

	private static Bundle buildColorBundle(ScanResult color) {
		Bundle bundle = new Bundle();

		bundle.putDouble("scan_L", color.lab[0]);
		bundle.putDouble("scan_A", color.lab[1]);
		bundle.putDouble("scan_B", color.lab[2]);
		// Fixed at 4 here, whereas validation events send the measurement's sensorId.
		bundle.putInt("scan_ref", 4);
		bundle.putDouble("salmofan_number", color.lightness);
		bundle.putInt("scan_count", color.scanCount);
		bundle.putString("device_type", color.deviceType);

		return bundle;
	}

	public static void logApiLocked(FirebaseAnalytics analytics, String serialNumber) {
		if (analytics == null) {
			return;
		}

		Bundle bundle = new Bundle();

		bundle.putString("serial_number", serialNumber);

		analytics.logEvent("api_locked", bundle);
	}

	public static void logColorSaved(FirebaseAnalytics analytics, ScanResult scan) {
		if (analytics == null) {
			return;
		}

		analytics.logEvent("color_saved", buildColorBundle(scan));
	}

	public static void logColorScanned(FirebaseAnalytics analytics, ScanResult scan) {
		if (analytics == null) {
			return;
		}

		analytics.logEvent("color_scanned", buildColorBundle(scan));
	}

	public static void logScanList(FirebaseAnalytics analytics, ArrayList<ScanResult> scans) {
		if (analytics == null) {
			return;
		}

		// The lambda captures the list itself, so edits made after this call but before the task
		// runs appear in the event.
		AsyncTask.execute(() -> writeScanListEvents(scans, analytics));
	}

	public static void logDeleteList(FirebaseAnalytics analytics) {
		if (analytics == null) {
			return;
		}

		analytics.logEvent("delete_list", new Bundle());
	}

	public static void logDeleteSingle(FirebaseAnalytics analytics) {
		if (analytics == null) {
			return;
		}

		analytics.logEvent("delete_single", new Bundle());
	}

	public static void logDeviceConnected(FirebaseAnalytics analytics, String deviceName) {
		if (analytics == null) {
			return;
		}

		Bundle bundle = new Bundle();

		bundle.putString("device_name", deviceName);

		analytics.logEvent("device_connected", bundle);
	}

	public static void logGattError(FirebaseAnalytics analytics, int code) {
		if (analytics == null) {
			return;
		}

		Bundle bundle = new Bundle();

		bundle.putInt("nix_device_error_code", code);

		analytics.logEvent("gatt_error", bundle);
	}

	public static void logUiAction(FirebaseAnalytics analytics, String actionName) {
		if (analytics == null) {
			return;
		}

		Bundle bundle = new Bundle();

		bundle.putString("action_name", actionName);

		analytics.logEvent("ui_action", bundle);
	}

	public static void logValidationScan(FirebaseAnalytics analytics, ColorMeasurement measurement) {
		if (analytics == null) {
			return;
		}

		AsyncTask.execute(() -> writeValidationEvent(measurement, analytics));
	}
}
