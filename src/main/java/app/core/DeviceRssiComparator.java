/*
 * Orders device pairs by their integer value, highest first, with null pairs last: for -40 versus
 * -70, compare returns -30, so -40 sorts first.
 */
package app.core;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

public class DeviceRssiComparator implements Comparator<Pair<BluetoothDevice, Integer>> {
	@Override
	public int compare(Pair<BluetoothDevice, Integer> left, Pair<BluetoothDevice, Integer> right) {
		if (left == null && right == null) {
			return 0;
		} else if (left == null) {
			return 1;
		} else if (right == null) {
			return -1;
		}

		return right.second - left.second;
	}
}
