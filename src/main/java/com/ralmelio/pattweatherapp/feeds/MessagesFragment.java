/*
 * Displays a single text: onCreateView reads the string stored under MainActivity.PUSH_MSG_KEY in
 * the arguments, and onViewCreated writes it into the text view, which setMessage and getMessage
 * then act on directly.
 */
package com.ralmelio.pattweatherapp.feeds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmelio.pattweatherapp.MainActivity;
import com.ralmelio.pattweatherapp.R;

/**
 * Shows a text passed in the arguments under PUSH_MSG_KEY.
 */
public class MessagesFragment extends Fragment
{
    private TextView messageView;
    String message="";

    public void setMessage(String message)
    {
        // Before the view exists this call does nothing, and it never updates the message field,
        // so a recreated view shows the argument text again.
        if (messageView!=null) messageView.setText(message);
    }

    public String getMessage()
    {
        if (messageView!=null) return messageView.getText().toString();
        else return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getArguments() != null) message = getArguments().getString(MainActivity.PUSH_MSG_KEY);
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        messageView=getActivity().findViewById(R.id.messageToFragment);
        messageView.setText(message);
    }
}
