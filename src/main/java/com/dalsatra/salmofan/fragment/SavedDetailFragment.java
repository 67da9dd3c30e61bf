/*
 * Shows one saved scan: its colour swatch in a child fragment, its Lab values, and its user and
 * note fields. It also lets the user delete that scan after confirming. The host must call
 * setSavedScan before the fragment resumes, because onResume reads the scan without a null check.
 * onCreateView inflates the view once and creates the swatch child, onViewCreated attaches the
 * child and sets the action bar, and onResume fills in the values.
 */
package com.dalsatra.salmofan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.salmofan.R;

import app.core.AnalyticsEvents;
import app.core.ScanResult;

import database.ScanDatabase;

public class SavedDetailFragment extends Fragment {

    /**
     * Static, so it is shared by all instances; onCreate sets it from the context, which makes it
     * the host activity's class name rather than this fragment's.
     */
    private static String screenClassName;
    private FirebaseAnalytics mFirebaseAnalytics;

    Activity mActivity;
    Context mContext;
    View view;
    RelativeLayout labDetailsLayout;
    ScanResult savedScan;

    TextView tvLValue, tvAValue, tvBValue;
    TextView tvUserId, tvNote;

    ActionBarUpdateListener mActionBarCallback;

    DSMSwatchFragment swatchFragment;

    /**
     * The scan is deleted only if the user confirms; the negative button has no handler and just
     * closes the dialog.
     */
    public void deleteSingleScan() {
        new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.delete_confirm))
                .setMessage(getString(R.string.delete_one))
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                    // The scan is deleted by its index. The host then gets a back press, which
                    // leaves this screen once the toast is shown and the event logged.
                    ScanDatabase.getInstance(getContext()).deleteScan(savedScan.index);
                    Toast.makeText(mContext, getString(R.string.delete_one_success), Toast.LENGTH_SHORT).show();
                    AnalyticsEvents.logDeleteSingle(mFirebaseAnalytics);
                    mActivity.onBackPressed();
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public interface ActionBarUpdateListener {
        void savedDetailUpdateActionBar(
                boolean backVis,
                boolean rightVis,
                boolean showLogo,
                final String backAction,
                final String rightAction,
                final String barTitle);

    }

    /**
     * The three Lab value views are looked up inside the labDetails layout, and the user and note
     * fields in the root view.
     */
    public void init() {
        labDetailsLayout = view.findViewById(R.id.labDetails);
        tvLValue = labDetailsLayout.findViewById(R.id.dsmLValue);
        tvAValue = labDetailsLayout.findViewById(R.id.dsmAValue);
        tvBValue = labDetailsLayout.findViewById(R.id.dsmBValue);

        tvUserId = view.findViewById(R.id.userField);
        tvNote = view.findViewById(R.id.noteField);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mContext = context;
        mActivity = getActivity();

        try {
            // The host activity must implement ActionBarUpdateListener; a failed cast is rethrown
            // with its name.
            mActionBarCallback = (ActionBarUpdateListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity + " must implement ActionBarUpdateListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on onAttach having set mContext, which the fragment lifecycle ensures happens
        // first.
        screenClassName = mContext.getClass().getSimpleName();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The swatch child is created together with the view, so both are built only once, on the
        // first call.
        if (view == null) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_saved_detail, container, false);
            swatchFragment = new DSMSwatchFragment();
            init();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume gives the current scan to the swatch and redraws it.
        swatchFragment.setSalmonScan(savedScan);
        swatchFragment.showSwatch();

        // The user field gets the scan's note, and the note field gets its label.
        tvUserId.setText(savedScan.note);
        tvNote.setText(savedScan.label);
        // lab[0], lab[1] and lab[2] are formatted with the US locale to two decimals, padded to
        // width 6, so 3.14159 shows as "  3.14" with a dot under any locale.
        tvLValue.setText(String.format(java.util.Locale.US,
                "%6.2f",  savedScan.lab[0]));
        tvAValue.setText(String.format(java.util.Locale.US,
                "%6.2f",  savedScan.lab[1]));
        tvBValue.setText(String.format(java.util.Locale.US,
                "%6.2f",  savedScan.lab[2]));
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initiate transaction
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Puts the swatch child into its container; commit schedules the transaction instead of
        // running it immediately.
        transaction.replace(R.id.swatchFragmentContainer, swatchFragment);
        transaction.commit();

        // Shows a back button and a right-hand button with the deleteOne action, together with the
        // detail title.
        mActionBarCallback.savedDetailUpdateActionBar(true, true,
                false, "back", "deleteOne",
                getString(R.string.list_detail_title));
        AnalyticsEvents.logScreenView(mFirebaseAnalytics, "Log Detail", screenClassName);
    }

    /**
     * Stores the given scan reference; it must be set before onResume runs.
     */
    public void setSavedScan(ScanResult scan) {
        savedScan = scan;
    }

}
