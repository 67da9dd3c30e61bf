package com.dalsatra.salmofan.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsatra.salmofan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.DeviceRssiComparator;
import app.core.Pair;

/**
 * Lists the named Bluetooth LE devices nearby, strongest signal first, scanning only while the
 * dialog is started. A tap hands the device to the host activity's onDeviceSelected and closes the
 * dialog. The caller checks the Bluetooth permissions before showing it.
 */
@SuppressLint("MissingPermission")
public class DevicesDialogList extends DialogFragment {
    private static final String TAG = DevicesDialogList.class.getSimpleName();

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    /**
     * Set in onAttach and called once, when a row is tapped.
     */
    OnDeviceSelectedListener mListener;

    // Devices found, strongest first: first is the device, second its latest RSSI.
    private final ArrayList<Pair<BluetoothDevice, Integer>> mDevices = new ArrayList<>();
    // Device names by address, as last advertised.
    private final HashMap<String, String> mDeviceNames = new HashMap<>();
    private DeviceListAdapter mAdapter;
    private TextView mEmptyView;
    // Set only while a scan runs.
    private BluetoothLeScanner mScanner;

    // Scan results arrive on the main thread.
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                addDevice(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Bluetooth LE scan failed: " + errorCode);
            // Clearing the scanner makes addDevice drop late results and keeps stopScan from
            // stopping a scan that never ran.
            mScanner = null;
            setEmptyText(R.string.devices_none_found);
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        // The listener is the host activity, even when a fragment shows this dialog.
        try {
            mListener = (OnDeviceSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnDeviceSelectedListener");
        }
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // There is no parent view here because the AlertDialog supplies the container.
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_devices_list, null);

        ListView listView = view.findViewById(R.id.deviceList);
        mEmptyView = view.findViewById(R.id.deviceListEmpty);
        listView.setEmptyView(mEmptyView);
        mAdapter = new DeviceListAdapter(requireContext(), mDevices, mDeviceNames);
        listView.setAdapter(mAdapter);
        // The adapter shows mDevices itself, so a row's position indexes that list directly.
        listView.setOnItemClickListener((parent, itemView, position, id) -> onDevicePicked(mDevices.get(position).first));

        // The Cancel button just closes the dialog; onStop then ends the scan.
        return new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.title_select_sensor)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        startScan();
    }

    @Override
    public void onStop() {
        // The scan runs only between onStart and onStop, so it ends when the dialog is hidden or
        // dismissed.
        stopScan();
        super.onStop();
    }

    /**
     * Starts a fresh scan. Without an adapter, or with Bluetooth off, the list stays empty and says
     * nothing was found.
     */
    private void startScan() {
        // A restart after onStop lists only devices seen by the new scan.
        mDevices.clear();
        mDeviceNames.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        BluetoothManager manager = (BluetoothManager) requireContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // With Bluetooth off there is no usable scanner, and the dialog says nothing was found.
        BluetoothLeScanner scanner = (adapter != null && adapter.isEnabled()) ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            setEmptyText(R.string.devices_none_found);
            return;
        }

        setEmptyText(R.string.devices_searching);
        // Set first: results may arrive while startScan runs.
        mScanner = scanner;
        scanner.startScan(mScanCallback);
    }

    private void stopScan() {
        if (mScanner == null) {
            return;
        }
        mScanner.stopScan(mScanCallback);
        mScanner = null;
    }

    /**
     * Adds a named device or updates the RSSI of one already listed, then re-sorts the list.
     */
    private void addDevice(ScanResult result) {
        // A result posted before the scan stopped may still arrive.
        if (mScanner == null) {
            return;
        }

        BluetoothDevice device = result.getDevice();
        String name = device.getName();
        // Falls back to the advertised name when the system has no name cached for the device.
        if (name == null && result.getScanRecord() != null) {
            name = result.getScanRecord().getDeviceName();
        }
        // Rows show only the name, so unnamed devices are never listed.
        if (name == null || name.isEmpty()) {
            return;
        }

        Pair<BluetoothDevice, Integer> listed = null;
        for (Pair<BluetoothDevice, Integer> pair : mDevices) {
            // BluetoothDevice equality compares addresses, so a device seen again updates its
            // existing entry.
            if (pair.first.equals(device)) {
                listed = pair;
                break;
            }
        }
        if (listed != null) {
            listed.second = result.getRssi();
        } else {
            mDevices.add(new Pair<>(device, result.getRssi()));
        }
        // Keyed by address, so a device that advertises a new name replaces its old one.
        mDeviceNames.put(device.getAddress(), name);

        // Re-sorted after every result, so the order follows the latest RSSI values.
        Collections.sort(mDevices, new DeviceRssiComparator());
        mAdapter.notifyDataSetChanged();
    }

    private void onDevicePicked(BluetoothDevice device) {
        // Results are stopped before the host gets the device, so the list no longer changes while
        // the dialog closes.
        stopScan();
        mListener.onDeviceSelected(device);
        dismiss();
    }

    private void setEmptyText(int textId) {
        // Scan callbacks can run before onCreateDialog has built the empty view.
        if (mEmptyView != null) {
            mEmptyView.setText(textId);
        }
    }

    /**
     * One row a device, by its name.
     */
    private static class DeviceListAdapter extends ArrayAdapter<Pair<BluetoothDevice, Integer>> {
        /**
         * This map is the fragment's own map, not a copy, so rows see names added later.
         */
        private final Map<String, String> mNames;

        DeviceListAdapter(Context context, List<Pair<BluetoothDevice, Integer>> devices, Map<String, String> names) {
            super(context, R.layout.item_device, devices);
            mNames = names;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = convertView != null
                    ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_device, parent, false);
            Pair<BluetoothDevice, Integer> pair = getItem(position);

            TextView nameView = row.findViewById(R.id.deviceName);
            // addDevice stores the name before it notifies the adapter, so every listed device has
            // a name here.
            nameView.setText(mNames.get(pair.first.getAddress()));
            return row;
        }
    }
}
