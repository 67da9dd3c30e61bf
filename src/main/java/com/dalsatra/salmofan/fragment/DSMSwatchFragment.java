package com.dalsatra.salmofan.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dalsatra.salmofan.R;

import app.core.ScanResult;

/**
 * The colour swatch shown by ScanDetailFragment and SavedDetailFragment: the scan's band colour
 * with its fan number, or a busy indicator in its place. The parents call in before this
 * fragment's view exists, so the state lives in fields and is applied once the view is created.
 */
public class DSMSwatchFragment extends Fragment {

    // Swatch colour while no number is shown.
    private static final int NEUTRAL_COLOR = Color.rgb(204, 204, 204);

    /**
     * The rounded fan number shown, or -1 when none is. Parents set it to -1 directly to clear the
     * swatch; the views follow on the next showBars, showSwatch or view creation.
     */
    public int mDsmNumber = -1;

    /**
     * The scan whose band colour and number are shown. The swatch stays neutral while it is null,
     * even if mDsmNumber is set.
     */
    private ScanResult mSalmonScan;
    private boolean mShowBars = false;

    private View mSwatchView;
    private TextView mNumberView;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dsm_swatch, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwatchView = view.findViewById(R.id.swatchView);
        mNumberView = view.findViewById(R.id.dsmNumber);
        mProgressBar = view.findViewById(R.id.swatchProgress);
        // Applies any state the parents set before the view existed.
        updateViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the views cleared, updateViews does nothing until the next onViewCreated, while
        // parents may still call in.
        mSwatchView = null;
        mNumberView = null;
        mProgressBar = null;
    }

    /**
     * Only stores the scan; nothing changes on screen until showSwatch.
     */
    public void setSalmonScan(ScanResult scan) {
        mSalmonScan = scan;
    }

    /**
     * Shows the scan set by setSalmonScan and ends any busy state, since a finished scan replaces
     * the indicator.
     */
    public void showSwatch() {
        mDsmNumber = mSalmonScan != null ? mSalmonScan.getRoundedLightness() : -1;
        mShowBars = false;
        updateViews();
    }

    /**
     * true shows the busy indicator in place of the swatch; false shows the swatch again.
     */
    public void showBars(boolean show) {
        mShowBars = show;
        updateViews();
    }

    private void updateViews() {
        // Calls made before onViewCreated or after onDestroyView only keep the state in the
        // fields.
        if (mSwatchView == null) {
            return;
        }

        mProgressBar.setVisibility(mShowBars ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the swatch's space, so the indicator takes its place without a jump.
        mSwatchView.setVisibility(mShowBars ? View.INVISIBLE : View.VISIBLE);

        // Either check alone blanks the swatch, so parents can clear it by setting -1 without
        // dropping the scan.
        if (mDsmNumber == -1 || mSalmonScan == null) {
            mSwatchView.setBackgroundColor(NEUTRAL_COLOR);
            mNumberView.setText("");
        } else {
            mSwatchView.setBackgroundColor(mSalmonScan.getBandColor());
            mNumberView.setText(mSalmonScan.formatLightness(0));
        }
    }
}
