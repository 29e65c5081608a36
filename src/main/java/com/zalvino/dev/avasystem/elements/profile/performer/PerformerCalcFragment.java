/*
 * Shows the fixed performer calculation layout; it holds no state and has no logic beyond
 * inflating that layout.
 */
package com.zalvino.dev.avasystem.elements.profile.performer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvino.dev.avasystem.R;

public class PerformerCalcFragment extends Fragment {


    public PerformerCalcFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_performer_calc, container, false);
    }

}
