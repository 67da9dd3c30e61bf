/*
 * Shows the regulatory-info layout. Once the view exists, it asks the host activity to show a back
 * button and the regulatory title in the action bar. The host must implement
 * RegulatoryFragmentListener, or onAttach throws a ClassCastException that names the activity.
 */
package com.dalsatra.salmofan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsatra.salmofan.R;

public class RegulatoryFragment extends Fragment {

    public interface RegulatoryFragmentListener {
        void updateActionBarRegulatoryInfo(
                boolean backVis,
                boolean rightVis,
                boolean showLogo,
                final String backAction,
                final String rightAction,
                final String barTitle
        );
    }

     /**
      * The host activity, set in onAttach and called only once the view has been created.
      */
     RegulatoryFragmentListener mFragmentListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        try {
            mFragmentListener = (RegulatoryFragmentListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the host's name in the message, so the missing interface is clear.
            throw new ClassCastException(activity + " must implement RegulatoryFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_regulatory, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Done here rather than in onAttach so getString and the host's action bar are available;
        // it shows the back button with the regulatory title.
        mFragmentListener.updateActionBarRegulatoryInfo(true, false, false,
                "back", "", getString(R.string.title_regulatory_info));
    }
}
