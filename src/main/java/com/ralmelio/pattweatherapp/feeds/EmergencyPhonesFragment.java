/*
 * Inflates a layout whose root is a single TextView and makes its links live; the numbers and
 * their tel: links come from the layout's string, not from code.
 */
package com.ralmelio.pattweatherapp.feeds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmelio.pattweatherapp.R;

/**
 * Lists the emergency phone numbers, each a tel: link that a tap dials. The links are written in
 * the string resource, as autoLink="phone" does not take numbers of three digits.
 */
public class EmergencyPhonesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.fragment_emergency_phones, container, false);
        // Without this movement method the links would still render, but tapping them would not
        // open them.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
}
