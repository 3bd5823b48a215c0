package com.ralmelio.pattweatherapp.feeds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmelio.pattweatherapp.R;

/**
 * Lists the emergency phone numbers, each linked so that a tap dials it.
 */
public class EmergencyPhonesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emergency_phones, container, false);
    }
}
