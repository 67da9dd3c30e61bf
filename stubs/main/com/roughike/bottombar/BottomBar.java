// Stand-in for the BottomBar library's tab bar view, which is not served here: only what
// MainActivity calls (attach, q, setActiveTabColor, setItems, setOnMenuTabClickListener,
// onSaveInstanceState). attach puts a horizontal bar of tabs under the activity's content; each
// tab is a TextView showing a menu item's icon above its title, with the menu item id as its view
// id, coloured with the active colour when selected and grey otherwise.
package com.roughike.bottombar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    /** Bundle key under which onSaveInstanceState keeps the selected tab position. */
    private static final String STATE_SELECTED_POSITION = "com.roughike.bottombar.BottomBar.SELECTED_POSITION";

    private static final int INACTIVE_COLOR = 0xFF757575;

    private final List<TextView> tabs = new ArrayList<>();

    private int selectedPosition;

    private int activeColor = Color.BLACK;

    private OnMenuTabClickListener listener;

    public BottomBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Puts a new bar under the activity's content: the content view's child (the layout given to
     * setContentView) goes into a
     * vertical LinearLayout with weight 1, and the bar, of wrap_content height, below it. The
     * selected position saved by onSaveInstanceState is restored from savedInstanceState if there.
     * Call after setContentView.
     */
    public static BottomBar attach(Activity activity, Bundle savedInstanceState) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View child = content.getChildAt(0);
        content.removeView(child);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(VERTICAL);
        column.addView(child, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        BottomBar bar = new BottomBar(activity);
        column.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        content.addView(column, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (savedInstanceState != null) {
            bar.selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, 0);
        }
        return bar;
    }

    /**
     * Called once by MainActivity after attach; what it was meant to set is not known, so it
     * deliberately changes nothing.
     */
    public void q() {
        // Intentionally empty.
    }

    /** Colour of the selected tab's icon and title, as accepted by Color.parseColor. */
    public void setActiveTabColor(String color) {
        activeColor = Color.parseColor(color);
        updateTabColors();
    }

    /**
     * Makes one tab per item of the menu resource (replacing any earlier tabs). The selected
     * position is kept if still in range, else the first tab is selected; a listener already set
     * is told which tab is selected.
     */
    public void setItems(int menuRes) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(menuRes, menu);

        removeAllViews();
        tabs.clear();
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(8 * density);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            TextView tab = new TextView(getContext());
            tab.setId(item.getItemId());
            tab.setText(item.getTitle());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setPadding(padding, padding, padding, padding);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
            }
            tab.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            tab.setClickable(true);
            tab.setFocusable(true);
            final int position = i;
            tab.setOnClickListener(v -> onTabClicked(position));
            addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            tabs.add(tab);
        }

        if (selectedPosition < 0 || selectedPosition >= tabs.size()) {
            selectedPosition = 0;
        }
        updateTabColors();
        notifySelected();
    }

    /**
     * Sets the listener and at once calls its onMenuTabSelected(id) for the tab selected now (if
     * there are tabs). Later, clicking another tab selects it and calls onMenuTabSelected(id);
     * clicking the selected tab calls onMenuTabReSelected(id).
     */
    public void setOnMenuTabClickListener(OnMenuTabClickListener listener) {
        this.listener = listener;
        notifySelected();
    }

    /** Keeps the selected tab position in outState, for attach to restore. */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    private void onTabClicked(int position) {
        int id = tabs.get(position).getId();
        if (position == selectedPosition) {
            if (listener != null) {
                listener.onMenuTabReSelected(id);
            }
            return;
        }
        selectedPosition = position;
        updateTabColors();
        if (listener != null) {
            listener.onMenuTabSelected(id);
        }
    }

    private void notifySelected() {
        if (listener != null && selectedPosition < tabs.size()) {
            listener.onMenuTabSelected(tabs.get(selectedPosition).getId());
        }
    }

    private void updateTabColors() {
        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = tabs.get(i);
            boolean selected = i == selectedPosition;
            int color = selected ? activeColor : INACTIVE_COLOR;
            tab.setSelected(selected);
            tab.setTextColor(color);
            Drawable icon = tab.getCompoundDrawables()[1];
            if (icon != null) {
                icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }
}
