/*
 * Helpers for lists of samples, the battery indicator bitmap, runtime permissions, a centered
 * toast and the check of a Lab reading against a stored reference. average, averageLab and median
 * report null or empty input as NaN or null instead of throwing. ScanResult.addSamples calls
 * median, averageLab and average in that order. getRequiredPermissions supplies the permission
 * list to both hasPermissions and requestPermissions, so the two always agree.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zenvetra.dalsatra_lib.SensorConnection;
import com.dalsatra.salmofan.R;

import org.apache.commons.math3.stat.descriptive.rank.Median;

import java.util.ArrayList;

import sensor.ColorMath;

public class SensorUtils {
	public enum ConnectionState {
		disconnected, connecting, idle, scanningSample, scanningValidation;
	}

	/**
	 * Divides each element by the count before adding, e.g. [24.0, 26.0] gives 12.0 + 13.0 = 25.0.
	 */
	public static double average(ArrayList<Double> list) {
		double sum = 0.0;

		if (list == null || list.isEmpty()) {
			return Double.NaN;
		}

		for (int i = 0; i < list.size(); ++i) {
			sum += list.get(i) / list.size();
		}

		return sum;
	}

	/**
	 * Averages each Lab component the same way; any entry whose length is not 3 makes the whole
	 * result null.
	 */
	public static double[] averageLab(ArrayList<double[]> list) {
		double[] labAvg = {0.0, 0.0, 0.0};

		if (list == null || list.isEmpty()) {
			return null;
		}

		for (int i = 0; i < list.size(); ++i) {
			double[] val = list.get(i);

			if (val.length != 3) {
				return null;
			}

			for (int j = 0; j < 3; ++j) {
				labAvg[j] += val[j] / list.size();
			}
		}

		return labAvg;
	}

	/**
	 * Below 20 the alert icon is returned as is, and above 95 the full icon. In between, an opaque
	 * band proportional to the level fills the icon from the bottom and a translucent band covers
	 * the rest. With height 48 and level 50: margins of 4, inner height 40, a 20-pixel fill drawn
	 * from y 24 and a 20-pixel blank from y 4.
	 */
	public static Bitmap getBatteryIcon(Context context, int batteryLevel) {
		Bitmap batteryEmpty;

		if (batteryLevel < 20) {
			return drawableToBitmap(context, R.drawable.ic_battery_alert);
		}

		batteryEmpty = drawableToBitmap(context, R.drawable.ic_battery_full);
		if (batteryEmpty == null) {
			return null;
		}

		if (batteryLevel > 95) {
			return batteryEmpty;
		}

		int batteryBoundTop = batteryEmpty.getHeight() / 12;
		int batteryBoundBottom = batteryEmpty.getHeight() - batteryBoundTop;
		int batteryImageHeight = batteryBoundBottom - batteryBoundTop;
		// Integer division truncates, so the fill rounds down to whole pixels.
		int batteryFillHeight = batteryImageHeight * batteryLevel / 100;
		int batteryBlankHeight = batteryImageHeight - batteryFillHeight;
		Bitmap batteryFill = Bitmap.createBitmap(batteryEmpty.getWidth(), batteryFillHeight, Bitmap.Config.ARGB_8888);
		Bitmap batteryBlank = Bitmap.createBitmap(batteryEmpty.getWidth(), batteryBlankHeight, Bitmap.Config.ARGB_8888);

		batteryFill.eraseColor(Color.argb(255, 255, 255, 255));
		batteryBlank.eraseColor(Color.argb(100, 255, 255, 255));

		Bitmap batteryStyled = Bitmap.createBitmap(batteryEmpty.getWidth(), batteryEmpty.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas batteryStyledCanvas = new Canvas(batteryStyled);
		Paint batteryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// The battery outline masks the fill and blank layers drawn below it
		batteryPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		batteryStyledCanvas.drawBitmap(batteryBlank, 0, batteryBoundTop, null);
		batteryStyledCanvas.drawBitmap(batteryFill, 0, batteryBoundBottom - batteryFillHeight, null);
		batteryStyledCanvas.drawBitmap(batteryEmpty, 0, 0, batteryPaint);

		batteryPaint.setXfermode(null);

		return batteryStyled;
	}

	/**
	 * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap; a resource that yields
	 * no drawable gives null.
	 */
	public static Bitmap drawableToBitmap(Context context, int id) {
		Drawable drawable = ContextCompat.getDrawable(context, id);

		if (drawable == null) {
			return null;
		}

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			// mutate() gives the wrapped drawable its own state, so drawing it here does not
			// change other drawables from the same resource.
			drawable = DrawableCompat.wrap(drawable).mutate();
		}

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * True only when every permission from getRequiredPermissions is granted.
	 */
	public static boolean hasPermissions(Activity activity) {
		ArrayList<String> deniedPermissions = new ArrayList<>();
		String[] permissions = getRequiredPermissions();

		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				deniedPermissions.add(permission);
			}
		}

		return deniedPermissions.isEmpty();
	}

	public static void openAppSettings(Activity activity) {
		Intent result = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

		result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The package URI selects this app's own details page in system settings.
		result.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(result);
	}

	/**
	 * Copies into a primitive array for the commons-math Median; for an odd count that is the
	 * middle value, e.g. 25.2, 25.8, 27.5 gives 25.8.
	 */
	public static double median(ArrayList<Double> list) {
		if (list == null || list.isEmpty()) {
			return Double.NaN;
		}

		double[] values = new double[list.size()];

		for (int i = 0; i < values.length; ++i) {
			values[i] = list.get(i);
		}

		return new Median().evaluate(values);
	}

	public static void requestPermissions(Activity activity) {
		// Request code 1000 is what the activity's permission-result callback receives for this
		// request.
		ActivityCompat.requestPermissions(activity, getRequiredPermissions(), 1000);
	}

	public static String[] getRequiredPermissions() {
		ArrayList<String> permissions = new ArrayList<>();

		// API 31 moved Bluetooth scanning from location to Bluetooth permissions, so older
		// releases ask for both location permissions and newer ones for BLUETOOTH_SCAN and
		// BLUETOOTH_CONNECT.
		if (Build.VERSION.SDK_INT < 31) {
			permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
			permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
		} else {
			permissions.add(android.Manifest.permission.BLUETOOTH_SCAN);
			permissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);
		}

		return permissions.toArray(new String[0]);
	}

	public static void showCenteredToast(Context context, String text, int duration) {
		Spannable spannableText = new SpannableString(text);
		// The span covers the whole text, so every line of a multi-line toast is centered.
		spannableText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, text.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		Toast.makeText(context, spannableText, duration).show();
	}

	/**
	 * Picks the reference Lab for the model key and passes only when ColorMath.distance to it is
	 * strictly below 5.0; any other key returns false.
	 */
	public static boolean isValidated(double[] lab, String deviceType) {
		double[] referenceLab = null;

		if (deviceType.contentEquals(SensorConnection.NixModel.pro.key)) {
			referenceLab = Constants.REFERENCE_LAB_PRO;
		} else if (deviceType.contentEquals(SensorConnection.NixModel.pro2.key)) {
			referenceLab = Constants.REFERENCE_LAB_PRO2;
		} else {
			return false;
		}

		return ColorMath.distance(referenceLab, lab) < 5.0;
	}
}
