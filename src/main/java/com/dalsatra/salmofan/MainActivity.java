/*
 * Main screen of the app: it builds a custom action bar, wires the bottom bar to a
 * FragNavController so each tab keeps its own fragment stack, and serves as the callback target
 * for the child fragments. Fragments report their tags through onScanFragmentCreated and
 * onMoreCreated, so the activity can later find them in the support FragmentManager. They also
 * push the bar state they want through the update-action-bar callbacks. Bar button clicks, More
 * tab choices, permission results and device selections are then routed to the fragment found
 * under a stored tag. setupActionBar must run before any of those callbacks, because they write to
 * the views it caches in fields.
 */
package com.dalsatra.salmofan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import app.core.AnalyticsEvents;
import app.core.PreferenceStore;
import app.core.ScanResult;
import app.core.SensorUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.DalsaTra;
import com.dalsatra.salmofan.fragment.DevicesDialogList;
import com.dalsatra.salmofan.fragment.DisclaimersFragment;
import com.dalsatra.salmofan.fragment.LogListFragment;
import com.dalsatra.salmofan.fragment.MoreFragment;
import com.dalsatra.salmofan.fragment.RegulatoryFragment;
import com.dalsatra.salmofan.fragment.SavedDetailFragment;
import com.dalsatra.salmofan.fragment.ScanDetailFragment;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;
import com.ncapdevi.fragnav.FragNavController;

/**
 * Hosts the three bottom-bar tabs through a FragNavController and owns the shared custom action
 * bar. Each child fragment reports its own tag and its wanted bar state through the listener
 * callbacks, and the two bar buttons dispatch on the tag of the fragment at the top of the current
 * stack.
 */
public class MainActivity
        extends
        AppCompatActivity
        implements
        FragNavController.TransactionListener, FragNavController.RootFragmentListener,
        DevicesDialogList.OnDeviceSelectedListener,
        ScanDetailFragment.ScanDetailFragmentListener,
        LogListFragment.LogListListener,
        SavedDetailFragment.ActionBarUpdateListener,
        MoreFragment.MoreFragmentListener,
        RegulatoryFragment.RegulatoryFragmentListener,
    DisclaimersFragment.DisclaimerFragmentListener{

    /**
     * Log tag used when the Bluetooth permission request is refused.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set by onScanFragmentCreated and null until then; the right bar button, disconnect,
     * permission results and device selection all use it to find the scan fragment.
     */
    String scanFragmentTag;

    /**
     * Set by onMoreCreated; while no fragment is found under it, updateDeviceInfo and
     * updateMoreOptions do nothing.
     */
    String moreFragmentTag;

    /**
     * Created by BottomBar.attach in onCreate; its state is written out in onSaveInstanceState.
     */
    private BottomBar bottomBar;

    /**
     * Holds one stack per tab; the top of the current stack decides what the bar buttons and back
     * press do.
     */
    private FragNavController navigator;

    /**
     * The tab indices must match the positions handled in getRootFragment and the count of 3 passed
     * to rootFragmentListener.
     */
    private final int scanTab = 0;

    private final int logTab = 1;

    private final int moreTab = 2;

    /**
     * Logo and title share the centre of the bar; showLogo keeps exactly one of them visible.
     */
    ImageView centreLogo;

    TextView centreTitle;

    /**
     * The icon and visibility of each button are reset by every update-action-bar callback, and
     * each click dispatches on the tag of the top fragment.
     */
    ImageButton leftButton;
    ImageButton rightButton;

    /**
     * Last device passed to onDeviceUpdated; while it is null, the device info in the More tab
     * stays hidden and the show-device-id item does nothing.
     */
    DalsaTra nixDevice;

    /**
     * Returns the content frame and falls back to a lookup through the window's decor view when
     * the activity lookup gives null; the passcode dialog uses it as its layout parent.
     */
    private View getContentView() {
        if (this.findViewById(android.R.id.content) != null) {
            return findViewById(android.R.id.content);
        }
        return getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @SuppressLint("InflateParams")
    private void showDebugPasscodeDialog() {
        // Inflated against the content view without attaching, so layout params resolve while the
        // AlertDialog takes over the view.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_passcode, (ViewGroup) getContentView(), false);
        TextView dialogHeading = dialogView.findViewById(R.id.name_heading);
        EditText passcodeField = dialogView.findViewById(R.id.name_field);

        dialogHeading.setText(R.string.title_debug_mode_password);
        // The decimal flag allows a point to be typed, but the text is parsed as a long, so an
        // entry such as "1.5" fails to parse.
        passcodeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // The field is read only when OK is pressed, so whatever text it holds at that moment is
        // what gets checked.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> checkDebugPasscode(passcodeField, dialog, which));
        builder.setNegativeButton(R.string.cancel, MainActivity::onDialogCancelled);
        builder.show();
    }

    /**
     * Parses the entered text as a long and enables debug mode only when it equals the expected
     * value. Any other number, and any text that does not parse, stores debug mode as off. It then
     * shows a toast with the result and refreshes the More options so the debug item shows the new
     * state.
     */
    private void checkDebugPasscode(EditText passcodeField, DialogInterface dialog, int which) {
        String passcode;
        long passcodeNumber;

        try {
            passcode = passcodeField.getText().toString();
            passcodeNumber = Long.parseLong(passcode);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            // Empty or non-numeric input such as "" or "12.5" ends up here; -1 never equals the
            // expected value, so debug mode is written as disabled.
            passcodeNumber = -1L;
        }

        boolean matchedPasscode = (passcodeNumber == 13075L);

        // Written on both outcomes, so a wrong entry also stores the flag as false.
        PreferenceStore.setDebugEnabled(this, matchedPasscode);

        int messageId = matchedPasscode ? R.string.message_debug_enabled : R.string.message_debug_passcode_error;
        SensorUtils.showCenteredToast(this, getString(messageId), Toast.LENGTH_LONG);

        updateMoreOptions();
    }

    /**
     * Acts on the fragment at the top of the current tab stack. A tag containing "LogListFragment"
     * deletes all saved scans. Tags containing the saved detail, regulatory or disclaimers names
     * go back one page. Any other tag is ignored. Matching is by substring, so a fragment's tag
     * must contain these names to be handled.
     */
    private void onLeftButtonClicked(View view) {
        if (this.navigator.getCurrentStack() != null) {
            String fragTag = this.navigator.getCurrentStack().lastElement().getTag();

            if (fragTag != null && fragTag.contains("LogListFragment")) {
                LogListFragment logListFragment = (LogListFragment) this.getSupportFragmentManager().findFragmentByTag(fragTag);
                if (logListFragment != null) {
                    logListFragment.deleteAllSavedScans();
                }
            } else if (fragTag != null && fragTag.contains("SavedDetailFragment")) {
                this.onBackPressed();
            }
            else if (fragTag != null && fragTag.contains("RegulatoryFragment")) {
                this.onBackPressed();
            }
            else if (fragTag != null && fragTag.contains("DisclaimersFragment")) {
                this.onBackPressed();
            }
        }


    }

    /**
     * Counterpart of onLeftButtonClicked. When the top tag contains the stored scan tag, it saves
     * the current scan. On the log list it shares all saved scans, and on the saved detail page it
     * deletes the shown scan. The scan test comes first, so a tag that matched it and a later name
     * would save.
     */
    private void onRightButtonClicked(View view) {
        if (this.navigator.getCurrentStack() != null) {
            String fragTag = this.navigator.getCurrentStack().lastElement().getTag();

            if (fragTag != null && fragTag.contains(this.scanFragmentTag)
            ) {
                ScanDetailFragment scanDetailFragment = (ScanDetailFragment) this.getSupportFragmentManager().findFragmentByTag(this.scanFragmentTag);
                if (scanDetailFragment != null) {
                    scanDetailFragment.onSaveClicked();
                }
            }
            else if (fragTag != null && fragTag.contains("LogListFragment")) {
                LogListFragment logListFragment = (LogListFragment) this.getSupportFragmentManager().findFragmentByTag(fragTag);
                if (logListFragment != null) {
                    logListFragment.shareAllSavedScans();
                }
            }
            else if (fragTag != null && fragTag.contains("SavedDetailFragment")) {
                //handle on the saved detail fragment
                SavedDetailFragment savedDetailFragment = (SavedDetailFragment) this.getSupportFragmentManager().findFragmentByTag(fragTag);
                if (savedDetailFragment != null) {
                    savedDetailFragment.deleteSingleScan();
                }
            }
        }
    }

    /**
     * Pushes the current device state into the More fragment: with no device the section is
     * hidden, otherwise the battery level is set before the section is made visible. Called from
     * onDeviceUpdated and from onMoreUpdateActionBar, so the section is refreshed on every bar
     * update from the More tab.
     */
    private void updateDeviceInfo() {
        MoreFragment moreFragment = (MoreFragment) this.getSupportFragmentManager().findFragmentByTag(this.moreFragmentTag);

        if (moreFragment == null) {
            return;
        }

        if (this.nixDevice == null) {
            moreFragment.setDeviceInfoVisible(false);
        } else {
            moreFragment.setDeviceBatteryLevel(this.nixDevice.getBatteryLevel());
            moreFragment.setDeviceInfoVisible(true);
        }
    }

    /**
     * Asks the More fragment to redraw its option states after a preference change; skipped when
     * that fragment is not found.
     */
    private void updateMoreOptions() {
        MoreFragment moreFragment = (MoreFragment) this.getSupportFragmentManager().findFragmentByTag(this.moreFragmentTag);
        if(moreFragment != null) {
            moreFragment.updateOptionsState();
        }
    }

    /**
     * Builds an ACTION_VIEW intent for the parsed URI and lets the system pick the activity that
     * opens it.
     */
    public void openUrl(String urlValue) {
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
        launchBrowser.setData(Uri.parse(urlValue));
        this.startActivity(launchBrowser);
    }

    /**
     * Inflates the custom bar layout and caches its title, logo and two buttons in fields. It
     * installs the layout as the support action bar's custom view, with the default title and home
     * hidden. Both buttons start invisible until a fragment's update callback shows them. onCreate
     * calls this before building the navigator, ahead of any fragment callback that uses these
     * fields.
     */
    public void setupActionBar() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflate the custom action bar view.
        final View customActionBarView = inflater.inflate(R.layout.action_bar_title, (ViewGroup) getWindow().getDecorView(), false);

        centreTitle = customActionBarView.findViewById(R.id.centreTitle);

        centreLogo = customActionBarView.findViewById(R.id.centreLogo);
        centreLogo.setImageResource(R.drawable.dsf_logo_small);

        leftButton = customActionBarView.findViewById(R.id.buttonLeft);
        rightButton = customActionBarView.findViewById(R.id.buttonRight);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);

        final ActionBar actionBar = this.getSupportActionBar();
        // Without a support action bar the view is still inflated and the fields are still set, so
        // the callbacks keep working even though nothing is displayed.
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(customActionBarView);
            actionBar.setDisplayShowHomeEnabled(false);

        }

        leftButton.setOnClickListener(this::onLeftButtonClicked);

        rightButton.setOnClickListener(this::onRightButtonClicked);

    }

    //flip from logo to title
    public void showLogo(boolean showLogo) {
        // INVISIBLE rather than GONE keeps the hidden view's space, so the centre of the bar does
        // not shift when switching.
        if(showLogo) {
            centreTitle.setVisibility(View.INVISIBLE);
            centreLogo.setVisibility(View.VISIBLE);
        }
        else {
            centreTitle.setVisibility(View.VISIBLE);
            centreLogo.setVisibility(View.INVISIBLE);
        }

    }


    //hide keyboard if edit text doesn't have focus
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is examined, so the keyboard closes on the first touch outside the
        // focused EditText. The event is passed on afterwards in every case, so the touched view
        // still receives it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();

            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                // Raw coordinates are compared because the rect is in global, not view-local,
                // coordinates; the floats are truncated to ints for the test.
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    //It was outside, clear focus and dismiss keyboard
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    /**
     * FragNavController calls this to build the root fragment of a tab, so each tab's stack starts
     * with the fragment for its index. Any other index throws, so the count passed in onCreate
     * must stay in step with these cases.
     */
    @Override
    public Fragment getRootFragment(int position) {
        switch (position) {
            case scanTab:
                return ScanDetailFragment.newInstance(0);
            case logTab:
                return LogListFragment.newInstance(0);
            case moreTab:
                return MoreFragment.newInstance(0);
            default:
                throw new IllegalStateException("Need to send an index that we know");
        }
    }

    /**
     * Bar state for the log list. The left button gets a delete icon only when backAction contains
     * "delete", and the right button gets a share icon only when rightAction contains "share".
     * Otherwise each button is hidden even if its flag was true. For example, backVis=true with
     * backAction="none" gives an invisible left button.
     */
    @Override
    public void logListUpdateActionBar(boolean backVis, boolean rightVis, boolean showLogo, String backAction, String rightAction, String barTitle) {
        int backButtonStatus = backVis ? View.VISIBLE : View.INVISIBLE;
        int rightButtonStatus = rightVis ? View.VISIBLE : View.INVISIBLE;

        centreTitle.setText(barTitle);

        if (backAction.contains("delete")) {
            leftButton.setImageResource(R.drawable.ic_delete);

        } else {
            backButtonStatus = View.INVISIBLE;
        }

        if (rightAction.contains("share")) {

            rightButton.setImageResource(R.drawable.ic_share);
        } else {
            rightButtonStatus = View.INVISIBLE;
        }

        leftButton.setVisibility(backButtonStatus);
        rightButton.setVisibility(rightButtonStatus);

        showLogo(showLogo);
    }

    /**
     * While the current tab's stack holds more than its root, the top fragment is popped. At the
     * root (size 1), or with no stack, the default back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (this.navigator.getCurrentStack() != null && this.navigator.getCurrentStack().size() > 1){
            navigator.popFragment();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any layout is inflated so the setting covers the views created below.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_main);

        setupActionBar();

        // Restores the tab stacks from savedInstanceState when one is given and places fragments
        // in R.id.container; the count 3 must match the cases in getRootFragment.
        this.navigator = FragNavController.newBuilder(savedInstanceState, getSupportFragmentManager(), R.id.container)
                .transactionListener(this)
                .rootFragmentListener(this, 3)
                .build();

        // Given the same bundle that onSaveInstanceState wrote, so the previously selected tab
        // comes back.
        bottomBar = BottomBar.attach(this, savedInstanceState);
        bottomBar.q();
        bottomBar.setActiveTabColor("#3f51b5");
        bottomBar.setItems(R.menu.bottombar_menu);

        // Each bottom-bar item maps to one tab index. Reselecting the first item clears the
        // current stack, which is the scan tab's, back to its root; reselecting the other two does
        // nothing.
        bottomBar.setOnMenuTabClickListener(new OnMenuTabClickListener() {
            @Override
            public void onMenuTabSelected(int menuItemId) {
                if (menuItemId == R.id.bottom_bar_item_first) {
                    //in here show main sampling page
                    navigator.switchTab(scanTab);
                } else if (menuItemId == R.id.bottom_bar_item_second) {
                    navigator.switchTab(logTab);

                } else if (menuItemId == R.id.bottom_bar_item_third) {
                    //settings page
                    navigator.switchTab(moreTab);
                }
            }

            @Override
            public void onMenuTabReSelected(int menuItemId) {
                if (menuItemId == R.id.bottom_bar_item_first) {
                    navigator.clearStack();
                }
            }
        });

    }

    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
//optional use
    }

    /**
     * Required by TransactionListener; nothing is done on either kind of transaction.
     */
    @Override
    public void onTabTransaction(Fragment fragment, int i) {
//optional use
    }

    /**
     * Stores the reported device, which may be null to hide the device info, before
     * updateDeviceInfo reads it.
     */
    @Override
    public void onDeviceUpdated(DalsaTra device) {
        this.nixDevice = device;
        this.updateDeviceInfo();
    }

    /**
     * Until this runs, lookups by moreFragmentTag find nothing.
     */
    @Override
    public void onMoreCreated(String tagName) {
        this.moreFragmentTag = tagName;
    }

    /**
     * Dispatches a More tab item id. Haptic feedback and auto save flip their stored preference
     * and refresh the options. Debug mode is switched off directly, but switching it on goes
     * through the passcode dialog. Link items open a URL and log a UI action to Firebase
     * Analytics. Regulatory and disclaimers push a page, while disconnect and device id act on the
     * scan fragment and the stored device. Unknown ids are ignored.
     */
    @Override
    public void onMoreItemSelected(int itemId) {
        if (itemId == R.id.menu_haptic_feedback) {
            PreferenceStore.setHapticFeedbackEnabled(this, !PreferenceStore.isHapticFeedbackEnabled(this));
            updateMoreOptions();
        } else if (itemId == R.id.menu_auto_save) {
            PreferenceStore.setAutoSaveEnabled(this, !PreferenceStore.isAutoSaveEnabled(this));
            updateMoreOptions();
        } else if (itemId == R.id.menu_debug_mode) {
            if (PreferenceStore.isDebugEnabled(this)) {
                PreferenceStore.setDebugEnabled(this, false);
                updateMoreOptions();
            } else {
                showDebugPasscodeDialog();
            }
        } else if(itemId == R.id.menu_measurement_tutorial) {
            openUrl(this.getString(R.string.url_measurement_tutorial));

            AnalyticsEvents.logUiAction(FirebaseAnalytics.getInstance(this), "SOP");
        }
        else if(itemId == R.id.menu_export_guide) {
            openUrl(this.getString(R.string.url_export_guide));

            AnalyticsEvents.logUiAction(FirebaseAnalytics.getInstance(this), "CSV Troubleshooting");
        }
        else if(itemId == R.id.menu_installation_guide) {
            openUrl(this.getString(R.string.url_installation_guide));

            AnalyticsEvents.logUiAction(FirebaseAnalytics.getInstance(this), "Installation guide");
        }
        else if (itemId == R.id.menu_faq) {
            openUrl(this.getString(R.string.url_faq));

            AnalyticsEvents.logUiAction(FirebaseAnalytics.getInstance(this), "FAQ");
        }
        else if (itemId == R.id.menu_carophyll_page) {
            openUrl(this.getString(R.string.url_carophyll_page));

            AnalyticsEvents.logUiAction(FirebaseAnalytics.getInstance(this), "Carophyll Pink home page");
        }
        else if (itemId == R.id.menu_digital_salmofan_page) {
            openUrl(this.getString(R.string.url_digital_salmofan_page));

            AnalyticsEvents.logUiAction(FirebaseAnalytics.getInstance(this), "Digital SalmoFan home page");
        }
        else if (itemId == R.id.menu_contact_dsm) {
            openUrl(this.getString(R.string.url_contact_dsm));

            AnalyticsEvents.logUiAction(FirebaseAnalytics.getInstance(this), "Contact DSM page");
        }
        else if(itemId == R.id.menu_regulatory_info) {
            // Pushed onto the current stack, so back pops to the list; the page's left bar button
            // is handled by onLeftButtonClicked.
            this.navigator.pushFragment(new RegulatoryFragment());
        }
        else if (itemId == R.id.menu_disclaimers) {
            this.navigator.pushFragment(new DisclaimersFragment());
        }
        else if(itemId == R.id.menu_disconnect) {
            ScanDetailFragment scanDetailFragment = (ScanDetailFragment) this.getSupportFragmentManager().findFragmentByTag(this.scanFragmentTag);

            if (scanDetailFragment != null) {
                scanDetailFragment.softDisconnect();
            }
        }
        else if(itemId == R.id.menu_show_device_id) {
            // With no device stored, the item does nothing.
            if (this.nixDevice == null) {
                //do nothing
            }
            else {
                //provide device info dialog
                AlertDialog.Builder informationBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

                // Inflated with no parent, since the AlertDialog supplies the container.
                View informationView = View.inflate(this,
                        R.layout.dialog_device_id, null);
                informationBuilder.setView(informationView);

                TextView deviceNameLabel = informationView.findViewById(R.id.device_name_label);
                TextView deviceHardwareLabel = informationView.findViewById(R.id.device_hardware_label);
                TextView deviceFirmwareLabel = informationView.findViewById(R.id.device_firmware_label);
                TextView deviceSerialLabel = informationView.findViewById(R.id.device_serial_label);

                deviceNameLabel.setText(this.nixDevice.getDeviceName());
                deviceHardwareLabel.setText(this.nixDevice.getHardwareRevision());
                deviceFirmwareLabel.setText(this.nixDevice.getFirmwareRevision());
                deviceSerialLabel.setText(this.nixDevice.getSerialNumber());

                AlertDialog infoAlert = informationBuilder.create();

                infoAlert.show();


            }

        }
    }

    /**
     * Unlike the other bar callbacks, this ignores the action strings and leaves the icons as they
     * were, so the two flags alone decide visibility. It also refreshes the device info each time.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onMoreUpdateActionBar(boolean backVis, boolean rightVis, boolean showLogo, String backAction, String rightAction, String barTitle) {
        int backButtonStatus = backVis ? View.VISIBLE : View.INVISIBLE;
        int rightButtonStatus = rightVis ? View.VISIBLE : View.INVISIBLE;

        centreTitle.setText(barTitle);
        leftButton.setVisibility(backButtonStatus);
        rightButton.setVisibility(rightButtonStatus);

        showLogo(showLogo);
        updateDeviceInfo();
    }

    /**
     * All results must be granted for the combined flag to stay 1. For example, results {GRANTED,
     * DENIED} give 1 & 1 & 0 = 0. An empty result array, a cancelled request, gives 0.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int permissionsGranted = grantResults.length > 0 ? 1 : 0;
        for (int result : grantResults) {
            permissionsGranted &= (result == PackageManager.PERMISSION_GRANTED ? 1 : 0);
        }

        // Only this request code is acted on. On success the scan fragment is asked to show its
        // connect dialog; on failure an error toast is shown.
        if (requestCode == 1000) {
            if (permissionsGranted == 1) {
                ScanDetailFragment scanDetailFragment = (ScanDetailFragment) this.getSupportFragmentManager().findFragmentByTag(this.scanFragmentTag);

                if (scanDetailFragment != null) {
                    scanDetailFragment.showConnectDialog();
                }
            } else {
                Log.e(TAG, "Can't access Bluetooth permissions, scan will be impossible");
                // Picks the retry hint by platform level: below Build.VERSION_CODES.S it uses the
                // location primer, and from S on the nearby-devices primer. The hint is then
                // formatted into the general error message.
                int attemptId = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S ?
                        R.string.message_location_permission_primer_reattempt : R.string.message_nearby_permission_primer_reattempt;

                SensorUtils.showCenteredToast(this, getString(R.string.message_permission_error, getString(attemptId)), Toast.LENGTH_LONG);
            }
        }
        // Passed on for every request code so the superclass can deliver the results to fragments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Cancel leaves the stored debug flag unchanged; the dialog closes itself.
     */
    private static void onDialogCancelled(DialogInterface dialog, int which) {
        //no-op
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selected tab in the same bundle that BottomBar.attach reads back in onCreate.
        bottomBar.onSaveInstanceState(outState);
    }

    /**
     * Bar state for the scan page. The right button gets a save icon only when rightAction
     * contains "saveScan", and the left button gets a build icon only when backAction contains
     * "validateDevice". Otherwise each button is hidden whatever its flag says.
     */
    @Override
    public void onScanDetailUpdateActionBar(boolean backVis, boolean rightVis, boolean showLogo, String backAction, String rightAction, String barTitle) {
        int backButtonStatus = backVis ? View.VISIBLE : View.INVISIBLE;
        int rightButtonStatus = rightVis ? View.VISIBLE : View.INVISIBLE;

        centreTitle.setText(barTitle);
        if (rightAction.contains("saveScan")) {

            rightButton.setImageResource(R.drawable.ic_save);

        }
        else {
            rightButtonStatus = View.INVISIBLE;
        }

        if (backAction.contains("validateDevice")) {
            leftButton.setImageResource(R.drawable.ic_build);
        }
        else {
            backButtonStatus = View.INVISIBLE;
        }

        leftButton.setVisibility(backButtonStatus);
        rightButton.setVisibility(rightButtonStatus);

        showLogo(showLogo);
    }

    /**
     * Forwards the Bluetooth device picked in DevicesDialogList to the scan fragment; the device
     * is dropped if that fragment is not found.
     */
    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        ScanDetailFragment scanDetailFragment = (ScanDetailFragment) this.getSupportFragmentManager().findFragmentByTag(this.scanFragmentTag);

        if (scanDetailFragment == null) {
            return;
        }

        scanDetailFragment.setNixDevice(device);
    }

    /**
     * Stored so later lookups can find the scan fragment, and so onRightButtonClicked can tell
     * when it is on top.
     */
    @Override
    public void onScanFragmentCreated(String tagName) {
        this.scanFragmentTag = tagName;
    }

    /**
     * A back action containing "back" shows the backspace icon, and the left click then goes back
     * through onLeftButtonClicked. A right action containing "delete" shows the delete icon, and
     * the right click deletes the single scan.
     */
    @Override
    public void savedDetailUpdateActionBar(boolean backVis, boolean rightVis, boolean showLogo, String backAction, String rightAction, String barTitle) {
        int backButtonStatus = backVis ? View.VISIBLE : View.INVISIBLE;
        int rightButtonStatus = rightVis ? View.VISIBLE : View.INVISIBLE;

        centreTitle.setText(barTitle);
        if (backAction.contains("back")) {
            leftButton.setImageResource(R.drawable.ic_keyboard_backspace);
        } else {
            backButtonStatus = View.INVISIBLE;
        }

        if (rightAction.contains("delete")) {
            rightButton.setImageResource(R.drawable.ic_delete);
        } else {
            rightButtonStatus = View.INVISIBLE;
        }

        leftButton.setVisibility(backButtonStatus);
        rightButton.setVisibility(rightButtonStatus);

        showLogo(showLogo);
    }

    /**
     * Creates a detail page for the chosen saved scan and pushes it onto whichever tab stack is
     * current, so back returns to the previous page.
     */
    @Override
    public void showLogDetail(ScanResult scanResult) {
        SavedDetailFragment savedDetailFragment = new SavedDetailFragment();

        savedDetailFragment.setSavedScan(scanResult);

        this.navigator.pushFragment(savedDetailFragment);
    }

    /**
     * Same string-to-icon mapping as savedDetailUpdateActionBar; the left button then goes back
     * through onLeftButtonClicked.
     */
    @Override
    public void updateActionBarDisclaimers(boolean backVis, boolean rightVis, boolean showLogo, String backAction, String rightAction, String barTitle) {
        int backButtonStatus = backVis ? View.VISIBLE : View.INVISIBLE;
        int rightButtonStatus = rightVis ? View.VISIBLE : View.INVISIBLE;

        centreTitle.setText(barTitle);
        if (backAction.contains("back")) {
            leftButton.setImageResource(R.drawable.ic_keyboard_backspace);
        } else {
            backButtonStatus = View.INVISIBLE;
        }

        if (rightAction.contains("delete")) {
            rightButton.setImageResource(R.drawable.ic_delete);
        } else {
            rightButtonStatus = View.INVISIBLE;
        }

        leftButton.setVisibility(backButtonStatus);
        rightButton.setVisibility(rightButtonStatus);

        showLogo(showLogo);
    }

    /**
     * Same string-to-icon mapping as savedDetailUpdateActionBar, for the regulatory page.
     */
    @Override
    public void updateActionBarRegulatoryInfo(boolean backVis, boolean rightVis, boolean showLogo, String backAction, String rightAction, String barTitle) {
        int backButtonStatus = backVis ? View.VISIBLE : View.INVISIBLE;
        int rightButtonStatus = rightVis ? View.VISIBLE : View.INVISIBLE;

        centreTitle.setText(barTitle);
        if (backAction.contains("back")) {
            leftButton.setImageResource(R.drawable.ic_keyboard_backspace);
        } else {
            backButtonStatus = View.INVISIBLE;
        }

        if (rightAction.contains("delete")) {
            rightButton.setImageResource(R.drawable.ic_delete);
        } else {
            rightButtonStatus = View.INVISIBLE;
        }

        leftButton.setVisibility(backButtonStatus);
        rightButton.setVisibility(rightButtonStatus);

        showLogo(showLogo);
    }
}
