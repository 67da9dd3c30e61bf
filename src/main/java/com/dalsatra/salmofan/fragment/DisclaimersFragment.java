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

/**
 * Static disclaimers page; its only logic is setting the action bar through the host activity.
 */
public class DisclaimersFragment extends Fragment {

    /**
     * The host sets the bar from these: visibility of the back and right buttons, the logo, the
     * action string for each button, and the title.
     */
    public interface DisclaimerFragmentListener {
        void updateActionBarDisclaimers(
                boolean backVis,
                boolean rightVis,
                boolean showLogo,
                final String backAction,
                final String rightAction,
                final String barTitle
        );
    }

    /**
     * Set in onAttach and first used in onViewCreated, which always comes later.
     */
    DisclaimerFragmentListener mFragmentListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity is cast, not the context passed in.
        FragmentActivity activity = getActivity();
        // Fails at attach time if the host activity does not implement DisclaimerFragmentListener.
        try {
            mFragmentListener = (DisclaimerFragmentListener) activity;
        } catch (ClassCastException e) {
            // Rethrown so the message names the host activity that lacks the interface.
            throw new ClassCastException(activity + " must implement DisclaimerFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_disclaimers, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows only the back button, with the disclaimers title and no logo.
        mFragmentListener.updateActionBarDisclaimers(true, false, false,
                "back", "", getString(R.string.title_disclaimers));
    }
}
