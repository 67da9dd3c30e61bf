// Stand-in for the BottomBar library's tab click listener, which is not served here:
// onMenuTabSelected(id) is called when a tab becomes selected, onMenuTabReSelected(id) when the
// already selected tab is tapped again; id is the tab's menu item id. Implemented by MainActivity
// (anonymous class) and called by BottomBar.
package com.roughike.bottombar;

public interface OnMenuTabClickListener {

    /** The tab with this menu item id is now selected. */
    void onMenuTabSelected(int menuItemId);

    /** The selected tab with this menu item id was tapped again. */
    void onMenuTabReSelected(int menuItemId);
}
