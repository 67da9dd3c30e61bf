package com.dalsatra.salmofan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.salmofan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.AnalyticsEvents;
import app.core.ScanResult;
import database.ScanDatabase;

/**
 * The Log tab: the saved scans, newest first, reloaded on every resume. A tap opens the scan
 * through the host's showLogDetail; the host's bar buttons call deleteAllSavedScans and
 * shareAllSavedScans.
 */
public class LogListFragment extends Fragment {
    /**
     * Sent as the screen class with the screen-view event.
     */
    private static final String screenClassName = LogListFragment.class.getSimpleName();

    /**
     * Rows show minutes; the CSV export keeps seconds.
     */
    private static final String ROW_TIME_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String CSV_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Nine columns, in the order buildCsv appends them. "User ID" is filled from note and "Note"
     * from label.
     */
    private static final String CSV_HEADER = "Timestamp,User ID,Note,Fan Number,L,a,b,Device Type,Scan Count";

    public interface LogListListener {
        void showLogDetail(ScanResult scanResult);

        void logListUpdateActionBar(boolean backVis, boolean rightVis, boolean showLogo, String backAction, String rightAction, String barTitle);
    }

    /**
     * Both are set in onAttach, which runs before onCreate uses mActivity for analytics.
     */
    Activity mActivity;
    Context mContext;
    LogListListener mListener;
    private FirebaseAnalytics mFirebaseAnalytics;

    // The adapter shows this list, so it is changed in place and never replaced.
    private final ArrayList<ScanResult> mScans = new ArrayList<>();
    private ScanListAdapter mAdapter;

    /**
     * The position is stored under "argsInstance", like the other tab roots.
     */
    public static LogListFragment newInstance(int position) {
        final Bundle bundle = new Bundle();
        bundle.putInt("argsInstance", position);
        final LogListFragment instance = new LogListFragment();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = getActivity();
        try {
            mListener = (LogListListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity + " must implement LogListListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_log_list, container, false);

        ListView listView = view.findViewById(R.id.logList);
        listView.setEmptyView(view.findViewById(R.id.logListEmpty));
        // The adapter wraps mScans itself, so reloadScans and the delete handler only notify it.
        mAdapter = new ScanListAdapter(mContext, mScans);
        listView.setAdapter(mAdapter);
        // The position indexes mScans because the adapter shows that list.
        listView.setOnItemClickListener((parent, itemView, position, id) -> mListener.showLogDetail(mScans.get(position)));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded every time, so scans saved or deleted elsewhere show when the tab returns.
        reloadScans();

        // Delete all on the left, share on the right.
        mListener.logListUpdateActionBar(true, true, false, "delete", "share",
                getString(R.string.tab_title_log));
        AnalyticsEvents.logScreenView(mFirebaseAnalytics, "Log Page", screenClassName);
    }

    /**
     * Asks first; on yes deletes every saved scan and empties the list.
     */
    public void deleteAllSavedScans() {
        new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.delete_confirm))
                .setMessage(getString(R.string.delete_all_message))
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                    // Scans are deleted from the database first and then from the list, so the
                    // list on screen matches what is stored.
                    ScanDatabase.getInstance(mContext).deleteAll();
                    mScans.clear();
                    // The host can call this before the view and its adapter exist.
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    AnalyticsEvents.logDeleteList(mFirebaseAnalytics);
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Sends every saved scan as CSV text through the system share sheet.
     */
    public void shareAllSavedScans() {
        // Read from the database rather than mScans, so scans saved since the last resume are
        // included.
        ArrayList<ScanResult> scans = ScanDatabase.getInstance(mContext).getAllScans();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_scans_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, buildCsv(scans));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_scans_chooser)));

        AnalyticsEvents.logScanList(mFirebaseAnalytics, scans);
    }

    private void reloadScans() {
        mScans.clear();
        mScans.addAll(ScanDatabase.getInstance(mContext).getAllScans());
        // No adapter exists yet if this runs before onCreateView.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A header row, then one row a scan. The note field holds the user id and label holds the note
     * (see ScanDetailFragment.onSaveClicked). Numbers use Locale.US so the decimal point never
     * clashes with the comma separator.
     */
    private static String buildCsv(List<ScanResult> scans) {
        StringBuilder csv = new StringBuilder(CSV_HEADER).append('\n');
        for (ScanResult scan : scans) {
            // Three values are expected, in L, a, b order, to fill the L, a and b columns.
            double[] lab = scan.lab;
            csv.append(csvField(scan.formatTimestamp(CSV_TIME_FORMAT))).append(',')
                    .append(csvField(scan.note)).append(',')
                    .append(csvField(scan.label)).append(',')
                    .append(csvField(scan.formatLightness(0))).append(',')
                    .append(String.format(Locale.US, "%.2f,%.2f,%.2f", lab[0], lab[1], lab[2])).append(',')
                    .append(csvField(scan.deviceType)).append(',')
                    .append(scan.scanCount).append('\n');
        }
        return csv.toString();
    }

    /**
     * Quotes a text field when it holds a comma, quote or line break, doubling inner quotes.
     */
    private static String csvField(String value) {
        // A null field becomes an empty column, so the row keeps its nine columns.
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            // Quotes the field, e.g. He said "hi", ok becomes "He said ""hi"", ok".
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * One row a scan: band colour box, fan number, time and user id.
     */
    private static class ScanListAdapter extends ArrayAdapter<ScanResult> {
        ScanListAdapter(Context context, List<ScanResult> scans) {
            super(context, R.layout.item_log_list, scans);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = convertView != null
                    ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_log_list, parent, false);
            ScanResult scan = getItem(position);

            // The list rows use the same colour and rounding as the detail swatch.
            row.findViewById(R.id.logItemSwatch).setBackgroundColor(scan.getBandColor());
            ((TextView) row.findViewById(R.id.logItemNumber)).setText(scan.formatLightness(0));
            ((TextView) row.findViewById(R.id.logItemTime)).setText(scan.formatTimestamp(ROW_TIME_FORMAT));
            ((TextView) row.findViewById(R.id.logItemUserId)).setText(
                    getContext().getString(R.string.log_item_user_id, scan.note));
            return row;
        }
    }
}
