/*
 * Builds an info and settings screen from a NavigationView menu and reports item clicks to the
 * host activity. On the first onCreateView, init walks each top-level item that has a submenu. It
 * gives every child item the shared click listener and an end widget chosen by item id, then syncs
 * the option checkboxes from PreferenceStore. The host must implement MoreFragmentListener: it is
 * told when the fragment attaches, and it gets an action-bar update and a screen-view log on each
 * resume. The public setters change the battery item, the device-info group or the checkboxes, and
 * do nothing until the view has been built and mNavigationView is set.
 */
package com.dalsatra.salmofan.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.salmofan.R;

import app.core.AnalyticsEvents;
import app.core.PreferenceStore;
import app.core.SensorUtils;

public class MoreFragment extends Fragment {
    /**
     * Class name passed with each analytics screen-view event logged in onResume.
     */
    private static final String screenClassName = MoreFragment.class.getSimpleName();
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Callbacks the host activity must provide; onAttach casts the activity to this type and fails
     * if it does not implement it.
     */
    public interface MoreFragmentListener {
        void onMoreItemSelected(final int itemId);

        void onMoreCreated(final String fragmentName);

        void onMoreUpdateActionBar(
                boolean backVis,
                boolean rightVis,
                boolean showLogo,
                final String backAction,
                final String rightAction,
                final String barTitle
        );
    }

    /**
     * The host activity as a listener, set in onAttach; each use checks it for null.
     */
    private MoreFragmentListener mListener;
    private Context mContext;
    /**
     * Inflated once and kept, so later onCreateView calls return the same view with its menu
     * already set up.
     */
    private View mView;
    private NavigationView mNavigationView;

    /**
     * Only the children of top-level items that have a submenu are visited; a top-level item
     * without a submenu gets no click listener and no end widget.
     */
    private void init() {
        mNavigationView = mView.findViewById(R.id.more_nav_view);
        Menu menu = mNavigationView.getMenu();
        for (int i=0; i<menu.size(); i++) {
            if (menu.getItem(i).hasSubMenu()) {
                Menu menuItems = menu.getItem(i).getSubMenu();
                for (int j=0; j<menuItems.size(); j++) {
                    menuItems.getItem(j).setOnMenuItemClickListener(mItemClickListener);
                    initMenuItem(menuItems.getItem(j));
                }
            }
        }

        // Must run after the loop, because the checkboxes it sets are inside the action views that
        // initMenuItem has just attached.
        updateOptionsState();
    }

    /**
     * Picks each item's end widget by id: the three option toggles get the checkbox layout and the
     * rest share the open-in-new layout, some with a replacement icon. The app-version item gets
     * only a new title, and unmatched ids get no action view, so updateOptionsState skips them.
     */
    private void initMenuItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_haptic_feedback) {
            item.setActionView(R.layout.end_icon_checkbox);
        } else if (id == R.id.menu_auto_save) {
            item.setActionView(R.layout.end_icon_checkbox);
        } else if (id == R.id.menu_debug_mode) {
            item.setActionView(R.layout.end_icon_checkbox);
        } else if (id == R.id.menu_installation_guide) {
            item.setActionView(R.layout.end_icon_open_in_new);
        } else if (id == R.id.menu_measurement_tutorial) {
            item.setActionView(R.layout.end_icon_open_in_new);
        } else if (id == R.id.menu_export_guide) {
            item.setActionView(R.layout.end_icon_open_in_new);
        } else if (id == R.id.menu_faq) {
            item.setActionView(R.layout.end_icon_open_in_new);
        } else if (id == R.id.menu_carophyll_page) {
            item.setActionView(R.layout.end_icon_open_in_new);
        } else if (id == R.id.menu_contact_dsm) {
            item.setActionView(R.layout.end_icon_open_in_new);
        } else if (id == R.id.menu_digital_salmofan_page) {
            item.setActionView(R.layout.end_icon_open_in_new);
        } else if (id == R.id.menu_disclaimers) {
            item.setActionView(R.layout.end_icon_open_in_new);
            // getActionView returns the layout inflated by setActionView just above, so end_icon
            // is looked up in that layout.
            ImageView endIcon = item.getActionView().findViewById(R.id.end_icon);
            endIcon.setImageResource(R.drawable.ic_keyboard_arrow_right);
        } else if (id == R.id.menu_regulatory_info) {
            item.setActionView(R.layout.end_icon_open_in_new);
            ImageView endIcon = item.getActionView().findViewById(R.id.end_icon);
            endIcon.setImageResource(R.drawable.ic_keyboard_arrow_right);
        } else if (id == R.id.menu_app_version) {
            // The displayed version comes from the two literal arguments here, not from the build.
            String title = mContext.getString(R.string.title_app_version, "3.0.0", 1020);
            item.setTitle(title);
        } else if (id == R.id.menu_disconnect) {
            item.setActionView(R.layout.end_icon_open_in_new);
            ImageView endIcon = item.getActionView().findViewById(R.id.end_icon);
            endIcon.setImageResource(R.drawable.ic_phonelink_erase);
        } else if (id == R.id.menu_battery_level) {
            item.setActionView(R.layout.end_icon_open_in_new);
            ImageView endIcon = item.getActionView().findViewById(R.id.end_icon);
            endIcon.setImageResource(R.drawable.ic_battery_alert);
        } else if (id == R.id.menu_show_device_id) {
            item.setActionView(R.layout.end_icon_open_in_new);
            ImageView endIcon = item.getActionView().findViewById(R.id.end_icon);
            endIcon.setImageResource(R.drawable.ic_info);
        }
    }

    /**
     * Shared by every submenu item and forwards only the item id. Returning true marks the click
     * as handled even when no host listener is set.
     */
    private final MenuItem.OnMenuItemClickListener mItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (mListener != null)
                mListener.onMoreItemSelected(menuItem.getItemId());
            return true;
        }
    };

    /**
     * The instance number goes into the argument bundle under argsInstance, which the framework
     * keeps when the fragment is recreated.
     */
    public static MoreFragment newInstance(final int instance) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", instance);

        MoreFragment fragment = new MoreFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the later preference reads, string lookups and battery icon drawing.
        mContext = context;
        try {
            mListener = (MoreFragmentListener) getActivity();
            // The fragment tag passed to the host is null if the fragment was added without one.
            if (mListener != null)
                mListener.onMoreCreated(getTag());
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host activity, so the missing interface is clear.
            throw new ClassCastException(requireActivity() + " must implement MoreFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and runs init, so listeners and action views are not
        // attached twice.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_more, container, false);
            init();
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Titles the bar with the long form of the screen name and hides both buttons and the
        // logo every time the screen comes back.
        if (mListener != null) {
            mListener.onMoreUpdateActionBar(false, false, false, "",
                    "", getString(R.string.more_title_long));
        }
        // Logged on every resume under the fixed name "Info Page".
        AnalyticsEvents.logScreenView(mFirebaseAnalytics, "Info Page", screenClassName);
    }

    /**
     * Only the checkbox layout contains end_checkbox, so an action view from another layout leaves
     * the lookup null and is skipped.
     */
    private void setCheckboxState(View actionView, boolean checked) {
        AppCompatCheckBox checkBox = actionView.findViewById(R.id.end_checkbox);
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    /**
     * Updates the battery item inside the device-info submenu: it redraws the icon, tints it black
     * and rewrites the title with the clamped level. It returns early if the view, the item or its
     * icon is missing.
     */
    public void setDeviceBatteryLevel(int value) {
        if (mNavigationView == null)
            return;

        MenuItem item = mNavigationView.getMenu().findItem(R.id.menu_device_info);
        if (item == null)
            return;

        item = item.getSubMenu().findItem(R.id.menu_battery_level);
        if (item == null)
            return;

        ImageView endIcon = item.getActionView().findViewById(R.id.end_icon);
        if (endIcon == null)
            return;

        // Clamps to 0..100, so -5 becomes 0, 130 becomes 100 and 57 stays 57; the icon and the
        // title both use the clamped value.
        int batteryLevel = value < 0 ? 0 : Math.min(value, 100);
        Bitmap bitmap = SensorUtils.getBatteryIcon(mContext, batteryLevel);

        endIcon.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        endIcon.setColorFilter(Color.BLACK);

        String title = mContext.getString(R.string.title_battery_level, batteryLevel);
        item.setTitle(title);
    }

    /**
     * Shows or hides the whole device-info group at once; it does nothing before the view exists
     * or if the item is absent.
     */
    public void setDeviceInfoVisible(boolean visible) {
        if (mNavigationView == null)
            return;

        MenuItem deviceInfo = mNavigationView.getMenu().findItem(R.id.menu_device_info);
        if (deviceInfo != null)
            deviceInfo.setVisible(visible);
    }

    /**
     * Reads the current preferences on every call, so the host can call it again after a setting
     * changes. Only the three toggle items that have an action view are updated.
     */
    public void updateOptionsState() {
        if (mNavigationView == null)
            return;

        MenuItem item = mNavigationView.getMenu().findItem(R.id.menu_options);
        Menu menu = item.getSubMenu();
        for (int i=0; i<menu.size(); i++) {
            View actionView = menu.getItem(i).getActionView();
            if (actionView != null) {
                if (menu.getItem(i).getItemId() == R.id.menu_haptic_feedback)
                    setCheckboxState(actionView, PreferenceStore.isHapticFeedbackEnabled(mContext));
                else if (menu.getItem(i).getItemId() == R.id.menu_auto_save)
                    setCheckboxState(actionView, PreferenceStore.isAutoSaveEnabled(mContext));
                else if (menu.getItem(i).getItemId() == R.id.menu_debug_mode)
                    setCheckboxState(actionView, PreferenceStore.isDebugEnabled(mContext));
            }
        }
    }
}
