/*
 * Drives one paired color sensor from a single screen: it connects, takes a run of sample scans
 * and averages them into a Lab result, runs a validation-tile check, and saves results to the
 * local scan database. A single mDeviceState value moves through disconnected, connecting, idle
 * and the two scanning states. The SensorListener callbacks from the device and the button clicks
 * both read and change that value, then update the buttons, counters and swatch child fragment to
 * match. The hosting activity must implement ScanDetailFragmentListener, which receives device
 * changes and action-bar state. setNixDevice must run before any connect or scan, because it
 * creates both the device object and the rawScans list that the scan methods use.
 */
package com.dalsatra.salmofan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.DalsaTra;
import com.zenvetra.dalsatra_lib.ColorMeasurement;
import com.dalsatra.salmofan.R;

import java.util.ArrayList;
import java.util.Locale;

import sensor.SensorListener;

import app.core.AnalyticsEvents;
import app.core.PreferenceStore;
import app.core.ScanResult;
import app.core.SensorUtils;
import database.ScanDatabase;

@SuppressWarnings("WeakerAccess")
public class ScanDetailFragment extends Fragment {
    /**
     * Passed to the screen-view analytics event in onViewCreated as the screen class.
     */
    private static final String screenClassName = ScanDetailFragment.class.getSimpleName();

    Activity mActivity;
    public DalsaTra mDevice;
    /**
     * Starts as disconnected. The click listener, the SensorListener callbacks and the scan
     * methods all branch on this value, so any new transition has to keep every branch consistent.
     */
    private SensorUtils.ConnectionState mDeviceState = SensorUtils.ConnectionState.disconnected;
    Context mContext;
    View mView;
    public String serialNumber;
    public String softwareRevision;
    public String firmwareRevision;
    public String hardwareRevision;
    public String manufacturer;
    Button bBottom;
    Button bMiddle;
    Button bTop;
    EditText etUserId;
    EditText etNote;
    RelativeLayout labDetailsLayout;
    TextView tvRemainingCount;
    ImageView batteryIcon;
    LinearLayout counterContainer;
    TextView tvLValue;
    TextView tvAValue;
    TextView tvBValue;
    /**
     * Raw level from the device. setBatteryIcon picks a drawable from it, and batteryString holds
     * the same value capped at 100 for display.
     */
    public int batteryStatus;
    public String batteryString;
    ScanResult salmonScan;
    DSMSwatchFragment swatchFragment;
    String title;
    /**
     * Lab triples from each scan of the current run. They are cleared by resetScanState and handed
     * to the ScanResult once the run is complete.
     */
    ArrayList<double[]> rawScans;
    ScanDetailFragmentListener mScanDetailCallback;
    /**
     * These five values plus title are always sent together to onScanDetailUpdateActionBar.
     * showRight is turned on only when a finished result is ready to save.
     */
    boolean showLeft = false;
    boolean showRight = false;
    boolean showLogo = true;
    String leftTag = "validateDevice";
    String rightTag = "saveScan";
    Vibrator vibrator;
    /**
     * Number of samples taken in the current run. Zero means no run is in progress, which makes
     * the middle button open the scan-count picker instead of cancelling.
     */
    private int scanCount = 0;
    /**
     * Kept in a field so onDeviceDisconnected can dismiss the validation prompt if it is still
     * open.
     */
    private AlertDialog mValidationDialog;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Stores the position in the arguments bundle under "argsInstance", so it survives the
     * fragment being recreated.
     */
    public static ScanDetailFragment newInstance(int position) {
        final Bundle bundle = new Bundle();
        bundle.putInt("argsInstance", position);
        final ScanDetailFragment instance = new ScanDetailFragment();
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * A single handler serves the bottom button in every state; its label changes with the state,
     * but this listener never changes.
     */
    private final View.OnClickListener mConnectOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The state returns to idle after every scan, so during a multi-scan run each "scan
            // next" tap also lands here and continues the run.
            if (mDeviceState == SensorUtils.ConnectionState.idle) {
                onScanClicked();
            } else if (SensorUtils.hasPermissions(mActivity)) {
                showConnectDialog();
            } else {
                // request permissions necessary for device discovery to work
                requestBluetoothPermission();
            }
        }
    };

    /**
     * Callbacks from the device object created in setNixDevice. They move mDeviceState and reset
     * the UI on connect, scan results, battery changes and disconnects.
     */
    private final SensorListener mDeviceCallback = new SensorListener() {

        @Override
        public void onConnectingStarted() {
            // The bottom button is hidden while connecting and relabelled in advance, so it is
            // ready once onDeviceReady shows it again.
            mDeviceState = SensorUtils.ConnectionState.connecting;
            bBottom.setVisibility(View.INVISIBLE);
            bBottom.setText(getString(R.string.scan, getString(R.string.device_name)));
            swatchFragment.showBars(true);
        }

        @Override
        public void onUsbConnectionChanged() {
        }

        @Override
        public void onDeviceReady() {

           // The connect-time setup runs only on the transition out of connecting. A later ready
           // signal while idle skips the toast, the device-data read and the analytics event.
           if (mDeviceState == SensorUtils.ConnectionState.connecting) {
               mDeviceState = SensorUtils.ConnectionState.idle;
               bTop.setVisibility(View.VISIBLE);
               resetScanState();
               getDeviceData();
               Toast.makeText(mContext, getString(R.string.device_connected, getString(R.string.device_name)), Toast.LENGTH_LONG).show();
               mScanDetailCallback.onDeviceUpdated(mDevice);
               AnalyticsEvents.logDeviceConnected(mFirebaseAnalytics, mDevice.getDeviceAddress());
               if (isVisible()) {
                   mScanDetailCallback.onScanDetailUpdateActionBar(showLeft, showRight, showLogo, leftTag, rightTag, title);
               }
           }
           // Separate from the block above, so any ready signal that arrives while idle brings the
           // bottom button back.
           if(mDeviceState == SensorUtils.ConnectionState.idle) {
               bBottom.setVisibility(View.VISIBLE);
           }
        }

        @Override
         public void onDeviceDisconnected() {
            // Undoes everything the connected state showed: Lab values, battery icon, validate
            // button, counter and the save action. The bottom button then offers to connect again.
            mDeviceState = SensorUtils.ConnectionState.disconnected;
            Toast.makeText(mContext, getString(R.string.device_disconnected, getString(R.string.device_name)), Toast.LENGTH_LONG).show();
            labDetailsLayout.setVisibility(View.GONE);
            hideLabValues(true);
            batteryIcon.setImageBitmap(null);
            swatchFragment.showBars(false);
            showRight = false;
            bTop.setVisibility(View.INVISIBLE);
            bBottom.setText(getString(R.string.connect, getString(R.string.device_name)));
            bBottom.setVisibility(View.VISIBLE);
            bMiddle.setVisibility(View.INVISIBLE);
            counterContainer.setVisibility(View.INVISIBLE);

           // Null tells the host activity that no device is connected now.
           mScanDetailCallback.onDeviceUpdated(null);

            // Dismiss validation dialog
            if (mValidationDialog != null && mValidationDialog.isShowing()) {
                mValidationDialog.dismiss();
            }

             // The action bar is only refreshed while this fragment is on screen, so it does not
             // overwrite another screen's bar.
             if (isVisible()) {
                 mScanDetailCallback.onScanDetailUpdateActionBar(showLeft, showRight, showLogo, leftTag, rightTag, title);
             }
        }

        @Override
        public void onScanProgress(int progressId, String message) {
            Log.d("ScanDetailFragment", message);

            // Progress id 2 arriving during a validation scan ends the validation as a failure.
            // Every other progress message is only logged.
            if (progressId == 2 && mDeviceState == SensorUtils.ConnectionState.scanningValidation) {
                onValidationComplete(false);
            }
        }

        @Override
        public void onScanComplete(ArrayList<ColorMeasurement> scans, ArrayList<Object> spectrums) {
            // The result is routed by the state the scan was started in. The state is then set
            // back to idle whatever happened, so the next tap can start a new scan.
            if (mDeviceState == SensorUtils.ConnectionState.scanningSample) {
                onSampleScanned(scans);
            } else if (mDeviceState == SensorUtils.ConnectionState.scanningValidation) {
                onValidationTileScanned(scans);
            }
            mDeviceState = SensorUtils.ConnectionState.idle;
        }

        @Override
        public void onBatteryChanged() {
            batteryStatus = mDevice.getBatteryLevel();
            // Capped for display only. For example, a level of 104 gives "100%", while
            // batteryStatus keeps 104 for the icon.
            batteryString = String.format(Locale.US, "%d%%", Math.min(batteryStatus, 100));
            setBatteryIcon();
            mScanDetailCallback.onDeviceUpdated(mDevice);
        }

        @Override
        public void onBluetoothError(int number, String msg) {
            // Only the error number is recorded; the message is not used.
            AnalyticsEvents.logGattError(mFirebaseAnalytics, number);
        }

        @Override
        public void onApiLocked(String serialNumber) {
            // An API lock is handled as a disconnect first, so the UI and the action bar reset
            // before the dialog shows the serial number.
            onDeviceDisconnected();
            AnalyticsEvents.logApiLocked(mFirebaseAnalytics, serialNumber);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(getString(R.string.api_check_fail_title));
            builder.setMessage(getString(R.string.api_check_fail_message) + "\n\n" + getString(R.string.title_serial_number) + ": " + serialNumber);
            builder.setCancelable(true);
            // Cancelling just closes the dialog. Reconnecting is left to the reset bottom button.
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.cancel());

            AlertDialog alert = builder.create();
            alert.show();
        }

    };

    /**
     * Called from onScanComplete for each scan in a run. It either updates the countdown or, on
     * the last scan, builds, shows and possibly auto-saves the averaged result.
     */
    private void onSampleScanned(ArrayList<ColorMeasurement> scans) {
        // An empty result abandons the whole run and throws away any samples already taken.
        if (scans == null || scans.size() < 1) {
            resetScanState();
            return;
        }
        // display the scan results
        final boolean isVibrationFeedback = PreferenceStore.isHapticFeedbackEnabled(mContext);
        int maxScanNumber = PreferenceStore.getScanCountSetting(mContext);
        ColorMeasurement sample = scans.get(0);
        // Only the first measurement of each callback is kept.
        rawScans.add(sample.getColorLab());
        scanCount++;
        // Samples are gathered until scanCount reaches the configured count, then averaged into
        // one result. For example, with a setting of 6, scans 1 to 5 show 5 down to 1 remaining,
        // and scan 6 builds the ScanResult from all six raw Lab samples.
        if(scanCount < maxScanNumber) {
            swatchFragment.showBars(false);
            if (PreferenceStore.isHapticFeedbackEnabled(mContext)) {
                vibrator.vibrate(100);
            }
            // Shows how many scans are still needed. For example, with a setting of 8 after the
            // third scan this shows 5.
            tvRemainingCount.setText(String.format(Locale.US, "%d", (maxScanNumber - scanCount)));
            counterContainer.setVisibility(View.VISIBLE);
            bBottom.setText(mContext.getString(R.string.scan_next));
            bMiddle.setText(mContext.getString(R.string.scan_cancel));
            bBottom.setVisibility(View.VISIBLE);
            bMiddle.setVisibility(View.VISIBLE);
        } else {
            if (isVibrationFeedback) {
                // A double pulse marks a finished run: 100 ms on, 50 ms off, 100 ms on. A repeat
                // index of -1 makes it play once.
                long[] pattern = {0,100,50,100};
                vibrator.vibrate(pattern, -1);
            }

            // The count is zeroed here but rawScans is not. Starting the next scan sees scanCount
            // 0, and onScanClicked then clears the old samples through resetScanState.
            scanCount = 0;
            counterContainer.setVisibility(View.GONE);
            // The device model key is given to the result, and the averaged Lab values are read
            // back from salmonScan.lab below.
            salmonScan = new ScanResult.Builder()
                    .setDeviceType(mDevice.getModelKey())
                    .build();
            salmonScan.addSamples(rawScans);
            bBottom.setText(mContext.getString(R.string.scan, mContext.getString(R.string.device_name)));
            bBottom.setVisibility(View.VISIBLE);
            bMiddle.setText(mContext.getString(R.string.scan_count_setting_title, maxScanNumber));
            bMiddle.setVisibility(View.VISIBLE);
            tvLValue.setText(String.format(Locale.US, "%6.2f", salmonScan.lab[0]));
            tvAValue.setText(String.format(Locale.US, "%6.2f", salmonScan.lab[1]));
            tvBValue.setText(String.format(Locale.US, "%6.2f", salmonScan.lab[2]));
            labDetailsLayout.setVisibility(View.VISIBLE);
            hideLabValues(false);
            swatchFragment.setSalmonScan(salmonScan);
            swatchFragment.showSwatch();
            AnalyticsEvents.logColorScanned(mFirebaseAnalytics, salmonScan);
            showRight = true;
            bTop.setVisibility(View.VISIBLE);
            // The save action becomes available through showRight = true, but the bar is only
            // refreshed while the fragment is visible.
            if (isVisible()) {
                mScanDetailCallback.onScanDetailUpdateActionBar(showLeft, showRight, showLogo, leftTag, rightTag, title);
            }

            // Auto Save trigger
            if (PreferenceStore.isAutoSaveEnabled(mContext)) {
                // This uses the same path as a manual save, so an empty user ID still blocks the
                // save and only shows the error toast.
                onSaveClicked();
            }
        }
    }

    /**
     * Validation passes only if there is a first measurement, it came from sensorId 4, and
     * SensorUtils.isValidated accepts its Lab values for its model key. Any other case is reported
     * as a failure.
     */
    private void onValidationTileScanned(ArrayList<ColorMeasurement> scans) {
        if (scans == null || scans.isEmpty()) {
            onValidationComplete(false);

        } else {
            ColorMeasurement scan = scans.get(0);
            // A reading from any other sensorId counts as a failed validation and is not logged to
            // analytics.
            if (scan.sensorId != 4) {
                onValidationComplete(false);

            } else {
                boolean validationPassed = SensorUtils.isValidated(scan.getColorLab(), scan.getModelKey());
                onValidationComplete(validationPassed);

                // Logged after the result dialog has been shown, and only for readings that
                // reached the isValidated check.
                AnalyticsEvents.logValidationScan(mFirebaseAnalytics, scan);
            }
        }
    }

    /**
     * Starts one sample scan. The device's result comes back through onScanComplete while the
     * state is scanningSample.
     */
    private void onScanClicked() {
        // Only reset scan results if this is the first scan
        if (scanCount == 0) {
            resetScanState();
        }

        if (PreferenceStore.isHapticFeedbackEnabled(mContext)) {
            vibrator.vibrate(100);
        }
        // The state must be set before the request below, since onScanComplete uses it to pick the
        // sample handler.
        mDeviceState = SensorUtils.ConnectionState.scanningSample;
        swatchFragment.showBars(true);
        hideLabValues(true);
        bMiddle.setVisibility(View.INVISIBLE);
        bBottom.setVisibility(View.INVISIBLE);
        bBottom.setText(mContext.getString(R.string.scan_next));
        showRight = false;
        // showRight is passed as false directly, and the bar is updated even when the fragment is
        // not visible, so a result from an earlier run cannot be saved while a new scan is
        // running.
        mScanDetailCallback.onScanDetailUpdateActionBar(showLeft, false, showLogo, leftTag, rightTag, title);
        bTop.setVisibility(View.INVISIBLE);
        // The sample scan passes false as the second argument, and onValidateClicked passes true.
        mDevice.requestCalibrationSlot(1, false);
    }

    /**
     * Reached from the validation dialog's positive button. It does nothing unless the device is
     * idle, which stops a validation from starting while connecting or during another scan.
     */
    private void onValidateClicked() {
        if (mDeviceState != SensorUtils.ConnectionState.idle) {
            return;
        }
        if (PreferenceStore.isHapticFeedbackEnabled(mContext)) {
            vibrator.vibrate(100);
        }
        mDeviceState = SensorUtils.ConnectionState.scanningValidation;
        swatchFragment.showBars(true);
        hideLabValues(true);
        bMiddle.setVisibility(View.INVISIBLE);
        bBottom.setVisibility(View.INVISIBLE);
        bBottom.setText(mContext.getString(R.string.scan_next));
        showRight = false;
        mScanDetailCallback.onScanDetailUpdateActionBar(showLeft, false, showLogo, leftTag, rightTag, title);
        bTop.setVisibility(View.INVISIBLE);

        mDevice.requestCalibrationSlot(1, true);
    }

    /**
     * Ends a validation, whether it succeeded or failed, from the scan result or from progress id
     * 2. It gives haptic feedback, resets scan state and shows the outcome dialog.
     */
    private void onValidationComplete(boolean isPassed) {
        // Vibrate based on the validation passed status
        if (PreferenceStore.isHapticFeedbackEnabled(mContext)) {
            final long singleShotDurationMs = 100;
            final long betweenDelayMs = 50;

            long[] pattern;
            if (isPassed) {
                // Double vibrate for pass
                pattern = new long[]{
                        0,                  // initial delay
                        singleShotDurationMs,
                        betweenDelayMs,
                        singleShotDurationMs
                };
            } else {
                // Triple vibrate for fail
                pattern = new long[]{
                        0,                  // initial delay
                        singleShotDurationMs,
                        betweenDelayMs,
                        singleShotDurationMs,
                        betweenDelayMs,
                        singleShotDurationMs
                };
            }

            // Two pulses for a pass and three for a fail. Each pulse is 100 ms, with 50 ms between
            // them, and the pattern is not repeated.
            vibrator.vibrate(pattern, -1);
        }

        // This also throws away any samples gathered in a sample run that was in progress before
        // validating.
        resetScanState();
        if (mDeviceState == SensorUtils.ConnectionState.scanningValidation) {
            mDeviceState = SensorUtils.ConnectionState.idle;
        }

        // The icon, title and message are all chosen from the same flag, so each dialog shows one
        // consistent pass or fail set.
        final int iconDrawableRes = isPassed
                ? R.drawable.ic_done
                : R.drawable.ic_error;
        final int titleRes = isPassed
                ? R.string.title_validation_complete
                : R.string.title_validation_error;
        final int messageRes = isPassed
                ? R.string.status_validation_passed
                : R.string.status_validation_failed;

        Drawable iconDrawable = ContextCompat.getDrawable(mContext, iconDrawableRes);
        if (iconDrawable != null) {
            // Set color to primary
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // On these older versions the drawable is wrapped and mutated before tinting, so
                // the tint does not change other users of the same drawable resource.
                iconDrawable = DrawableCompat.wrap(iconDrawable).mutate();
                DrawableCompat.setTint(iconDrawable, ContextCompat.getColor(mContext, R.color.colorPrimaryBlue));
            } else {
                DrawableCompat.setTint(iconDrawable, ContextCompat.getColor(mContext, R.color.colorPrimaryBlue));
            }
        }
        AlertDialog alert = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setIcon(iconDrawable)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                })
                .create();
        alert.show();
    }

    /**
     * Explains the permission request before asking. The OK button always calls
     * SensorUtils.requestPermissions, and only the older branch offers Cancel, which shows an
     * error toast instead.
     */
    private void requestBluetoothPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);
        int messageTextId;
        // Below Android 12 the text explains the location permission, and from Android 12 on it
        // explains the nearby-devices permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            messageTextId = (R.string.message_location_permission_primer);
        } else {
            messageTextId = (R.string.message_nearby_permission_primer);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0+ (show OK button only)
            builder
                .setTitle(R.string.title_permission_primer)
                .setMessage(getString(messageTextId,
                    getString(R.string.app_name),
                    getString(R.string.device_name),
                    getString(R.string.message_permission_primer_first_attempt)
                ))
                .setPositiveButton(R.string.action_ok, (dialog, which) -> {
                    // request permissions necessary for device discovery to work
                    SensorUtils.requestPermissions(mActivity);
                });
        } else {
            // Pre Android 6.0 (show OK/Cancel buttons)
            builder
                .setTitle(R.string.title_permission_primer)
                .setMessage(getString(messageTextId,
                    getString(R.string.app_name),
                    getString(R.string.device_name),
                    getString(R.string.message_location_permission_primer_reattempt)
                ))
                .setPositiveButton(R.string.action_ok, (dialog, which) -> {
                    SensorUtils.requestPermissions(mActivity);
                })
                .setNegativeButton(R.string.action_cancel, (dialog, which) -> {
                    // Show permission error message
                    SensorUtils.showCenteredToast(mContext,
                        getString(R.string.message_permission_error, getString(R.string.message_location_permission_primer_reattempt)),
                        Toast.LENGTH_LONG
                    );
                });
        }
        builder.show();
    }

    /**
     * Brings the screen back to the start of a run. It drops the samples and the count, takes a
     * scanning state back to idle, and shows the scan and scan-count buttons.
     */
    private void resetScanState() {
        rawScans.clear();
        scanCount = 0;
        // A connecting or disconnected state is left as it is, so a reset never makes the device
        // look ready.
        if ( mDeviceState == SensorUtils.ConnectionState.scanningSample || mDeviceState == SensorUtils.ConnectionState.scanningValidation) {
            mDeviceState = SensorUtils.ConnectionState.idle;
        }
        // Clears the swatch's selected number, using -1 as its empty value.
        swatchFragment.mDsmNumber = -1;
        bBottom.setText(mContext.getString(R.string.scan, mContext.getString(R.string.device_name)));
        bMiddle.setText(mContext.getString(R.string.scan_count_setting_title, PreferenceStore.getScanCountSetting(mContext)));
        bMiddle.setVisibility(View.VISIBLE);
        bBottom.setVisibility(View.VISIBLE);
        counterContainer.setVisibility(View.GONE);
        swatchFragment.showBars(false);
        // The validate button is shown only when the state after the reset is idle.
        bTop.setVisibility(mDeviceState == SensorUtils.ConnectionState.idle ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Maps the level into one of 11 icons in steps of 10. For example, 57 maps to 5 and shows
     * battery_5.
     */
    private void setBatteryIcon() {
        final int[] batteryIcons = {
                R.drawable.battery_0,
                R.drawable.battery_1,
                R.drawable.battery_2,
                R.drawable.battery_3,
                R.drawable.battery_4,
                R.drawable.battery_5,
                R.drawable.battery_6,
                R.drawable.battery_7,
                R.drawable.battery_8,
                R.drawable.battery_9,
                R.drawable.battery_10
        };
        // Integer division truncates toward zero. A level of 100 or 120 gives 10 or 12 and is
        // capped at 10. A level of -15 gives -1 and is raised to 0.
        int batteryStateIndex = batteryStatus / 10;
        if (batteryStateIndex < 0) {
            batteryStateIndex = 0;
        } else {
            batteryStateIndex = Math.min(batteryStateIndex, (batteryIcons.length - 1));
        }
        batteryIcon.setImageResource(batteryIcons[batteryStateIndex]);
    }

    /**
     * Lets the user pick how many scans make up one run, from 6 to 25. The choice is stored only
     * when Set is pressed.
     */
    private void showScanNumberPickerDialog() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_scan_number_picker, null);
        NumberPicker picker = view.findViewById(R.id.number_picker);
        picker.setMinValue(6);
        picker.setMaxValue(25);
        // Starts on the stored setting, so reopening the picker shows the current count.
        picker.setValue(PreferenceStore.getScanCountSetting(mContext));
        picker.setWrapSelectorWheel(false);
        picker.setSelected(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.scan_count_picker_dialog_title))
                .setView(view)
                .setPositiveButton(R.string.set, (dialog, which) ->{
                    int value = picker.getValue();
                    // The new count is used from the next sample scan on, because onSampleScanned
                    // reads the setting again on every scan.
                    PreferenceStore.setScanCountSetting(mContext, value);
                    bMiddle.setText(mContext.getString(R.string.scan_count_setting_title, value));
                })
                .setNegativeButton(R.string.cancel, (dialog, which) ->{});

        builder.show();
    }

    /**
     * Reads the battery level and device info from the connected device.
     */
    public void getDeviceData() {
        // Gets battery level
        batteryStatus = mDevice.getBatteryLevel();
        // The same capped format as in onBatteryChanged, for display.
        batteryString = String.format(Locale.US, "%d%%", Math.min(batteryStatus, 100));

        // Gets the device info
        firmwareRevision = mDevice.getFirmwareRevision();
        hardwareRevision = mDevice.getHardwareRevision();
        manufacturer = mDevice.getManufacturer();
        serialNumber = mDevice.getSerialNumber();
        softwareRevision = mDevice.getSoftwareRevision();
    }

    /**
     * @param value boolean to hide values
     */
    public void hideLabValues(boolean value) {
        // INVISIBLE keeps the layout space, so the layout does not shift when the values reappear.
        if (value) {
            tvLValue.setVisibility(View.INVISIBLE);
            tvAValue.setVisibility(View.INVISIBLE);
            tvBValue.setVisibility(View.INVISIBLE);
        } else {
            tvLValue.setVisibility(View.VISIBLE);
            tvAValue.setVisibility(View.VISIBLE);
            tvBValue.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Runs once per inflated view from onCreateView. It looks up the views, puts the screen in its
     * disconnected look and wires the three buttons.
     */
    public void init() {

        // Connect Button
        bBottom = mView.findViewById(R.id.connectButton);

        // Cancel Button
        bMiddle = mView.findViewById(R.id.cancelButton);

        // Validate Button
        bTop = mView.findViewById(R.id.validateButton);

        batteryIcon = mView.findViewById(R.id.batteryIcon);
        labDetailsLayout = mView.findViewById(R.id.labDetails);
        tvLValue = labDetailsLayout.findViewById(R.id.dsmLValue);
        tvAValue = labDetailsLayout.findViewById(R.id.dsmAValue);
        tvBValue = labDetailsLayout.findViewById(R.id.dsmBValue);
        etUserId = mView.findViewById(R.id.userField);
        etNote = mView.findViewById(R.id.noteField);
        tvRemainingCount = mView.findViewById(R.id.remaining_counter);
        counterContainer = mView.findViewById(R.id.scan_counter_container);
        // The initial look matches onDeviceDisconnected, since mDeviceState also starts as
        // disconnected.
        bBottom.setText(mContext.getString(R.string.connect, mContext.getString(R.string.device_name)));
        labDetailsLayout.setVisibility(View.GONE);
        hideLabValues(true);
        batteryIcon.setImageBitmap(null);

        bBottom.setOnClickListener(mConnectOnClickListener);
        // The middle button does two things: during a run it cancels, and otherwise it opens the
        // scan-count picker.
        bMiddle.setOnClickListener(v -> {
            if (scanCount != 0) {
                resetScanState();
            } else {
                showScanNumberPickerDialog();
            }
        });
        bTop.setOnClickListener(v -> showValidationDialog());
        // Every vibrate call in this class uses this service.
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * The callback is set here because onCreate calls it right away, and Android always attaches a
     * fragment before creating it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = getActivity();
        try {
            // A host that does not implement the listener fails right here with a clear message,
            // rather than later on the first callback.
            mScanDetailCallback = (ScanDetailFragmentListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity + " must implement ScanDetailFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host the tag this fragment was added under.
        mScanDetailCallback.onScanFragmentCreated(getTag());
        title = getString(R.string.home_title);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mView == null) {
            // The view, the swatch fragment and the wiring are built only once. If the view is
            // recreated, the same objects are returned and the scan state on screen is kept.
            mView = inflater.inflate(R.layout.fragment_scan_detail, container, false);
            swatchFragment = new DSMSwatchFragment();
            init();
        }
        return mView;
    }

    /**
     * Called when the user clicks on the SAVE button.
     */
    public void onSaveClicked() {
        // A blank or whitespace-only user ID blocks the save. salmonScan must already hold a
        // completed result, because its fields are written below.
        if (etUserId.getText().toString().trim().length() == 0) {
            Toast.makeText(mContext, getString(R.string.user_id_error), Toast.LENGTH_LONG).show();
        } else {
            salmonScan.label = etNote.getText().toString();
            salmonScan.observer = "D50_2";
            salmonScan.note = etUserId.getText().toString();
            // Stores the result in the local database. The save action is then turned off so the
            // same result is not offered for saving again.
            ScanDatabase.getInstance(mContext).insert(salmonScan);

            AnalyticsEvents.logColorSaved(mFirebaseAnalytics, salmonScan);

            showRight = false;
            mScanDetailCallback.onScanDetailUpdateActionBar(showLeft, showRight, showLogo, leftTag, rightTag, title);
            Toast.makeText(mContext, getString(R.string.save_complete), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // While disconnected, the swatch is cleared before it is shown again.
        if (mDeviceState == SensorUtils.ConnectionState.disconnected) {
            swatchFragment.mDsmNumber = -1;
        }
        // The swatch is put back into its container every time the view is created, because
        // onCreateView may return the same view again.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.swatchFragmentContainer, swatchFragment);
        transaction.commit();
        mScanDetailCallback.onScanDetailUpdateActionBar(showLeft, showRight, showLogo, leftTag, rightTag, title);

        AnalyticsEvents.logScreenView(mFirebaseAnalytics, "Scan Page", screenClassName);
    }

    /**
     * Replaces any earlier device with one that reports to mDeviceCallback, and starts a new empty
     * sample list with a zero count.
     */
    public void setNixDevice(BluetoothDevice device) {
        mDevice = new DalsaTra(mContext, device, mDeviceCallback);
        scanCount = 0;
        rawScans = new ArrayList<>();
    }

    /**
     * Opens the device list as a child fragment of this one.
     */
    public void showConnectDialog() {
        FragmentManager fm = getChildFragmentManager();
        DevicesDialogList devicesDialogList = new DevicesDialogList();
        devicesDialogList.show(fm, "DevicesDialogList");
    }

    /**
     * Asks for confirmation before validating. Only the positive button continues, through
     * onValidateClicked, which still checks that the device is idle.
     */
    public void showValidationDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_validation, null);
        mValidationDialog = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle)
                .setView(dialogView)
                .setPositiveButton(R.string.action_validate, (dialogInterface, i) -> onValidateClicked())
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {})
                .create();
        mValidationDialog.show();
    }

    /**
     * Does nothing if no device has been set. The UI is reset later by the onDeviceDisconnected
     * callback, not here.
     */
    public void softDisconnect() {
        if (mDevice != null) {
            mDevice.disconnect();
        }
    }

    /**
     * The contract the host activity must meet. onAttach enforces it with a cast.
     */
    public interface ScanDetailFragmentListener {
        /**
         * Receives the current device after connect or battery changes, and null after a
         * disconnect.
         */
        void onDeviceUpdated(DalsaTra device);

        /**
         * Receives the full action-bar state each time. The host should redraw from these values
         * instead of keeping its own.
         */
        void onScanDetailUpdateActionBar(boolean leftEnabled, boolean rightEnabled, boolean showLogo, String leftTag, String rightTag, String title);

        /**
         * Called once from onCreate with this fragment's tag.
         */
        void onScanFragmentCreated(String tag);
    }
}
