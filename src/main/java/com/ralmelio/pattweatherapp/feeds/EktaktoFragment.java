/*
 * Keeps the last bulletin text in a field and mirrors it into messageView whenever that view
 * exists, so a load that finishes before onViewCreated still shows. loadBulletins fetches on its
 * own thread and posts the framed result back through showText on the UI thread. It runs on
 * create, on every resume and on the reload button. The settings button opens a single-choice
 * dialog that both stores the chosen index and reschedules the bulletin alarm through MainActivity
 * at once.
 */
package com.ralmelio.pattweatherapp.feeds;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmelio.pattweatherapp.MainActivity;
import com.ralmelio.pattweatherapp.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the weather service's emergency bulletins, loaded on create, on resume and on reload, and
 * sets how often the bulletin alarm checks for new ones.
 */
public class EktaktoFragment extends Fragment {
    /**
     * Null until onViewCreated, which is why showText checks it.
     */
    private TextView messageView;
    /**
     * Kept so that text handed in before the view exists shows once it does.
     */
    private String text = "";
    /**
     * The index picked here is stored under MainActivity.REFRESH_TIME_KEY and passed as is to
     * scheduleEktaktoAlarm: 0 off, 1 every 15 minutes, 2 every hour, 3 every day.
     */
    CharSequence[] refreshOptions = new CharSequence[]{"Απενεργοποιημένο", "Κάθε 15 λεπτά", "Κάθε ώρα", "Κάθε ημέρα"};
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_ektakto_reload:
                    loadBulletins();
                    return true;
                case R.id.navigation_ektakto_settings:
                    showRefreshDialog();
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Can be called before the view exists: the text is kept and applied in onViewCreated.
     */
    public void showText(String message) {
        this.text = message;
        if (this.messageView != null) {
            this.messageView.setText(message);
        }
    }

    private void showRefreshDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Αυτόματη ανανέωση");
        // The preset choice is the stored index, or 0 (off) when nothing has been stored yet.
        builder.setSingleChoiceItems(this.refreshOptions, PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(MainActivity.REFRESH_TIME_KEY, 0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A pick is saved and applied immediately; the dialog has no OK button and stays
                // open until it is dismissed.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putInt(MainActivity.REFRESH_TIME_KEY, which);
                // apply writes in the background, and the alarm call that follows takes which
                // directly, so it does not wait for the write.
                editor.apply();
                ((MainActivity) getActivity()).scheduleEktaktoAlarm(which);
            }
        });
        builder.show();
    }

    /**
     * Fetches on a worker thread, as Android forbids network access on the main thread, and frames
     * the text as EmyDataReceiver and MainActivity's receiver do.
     */
    public void loadBulletins() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result is the "Λήψη: " label, the current date and time in the default
                // locale's format, a newline, the warnings text, the source footer and then four
                // newlines.
                final String result = "Λήψη: " + DateFormat.getDateTimeInstance().format(new Date()) + "\n"
                        + MainActivity.parseWarnings(MainActivity.EMY_URL) + MainActivity.SOURCE_FOOTER + "\n\n\n\n";
                Activity activity = getActivity();
                // The fragment may have been detached while the page was loading
                if (activity == null) {
                    return;
                }
                // Views may only be touched on the UI thread, so the text is posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showText(result);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This load starts before the view exists; its result lands in text and is shown by
        // onViewCreated or directly, whichever comes later.
        loadBulletins();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ektakto, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadBulletins();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.messageView = view.findViewById(R.id.messageEktakto);
        // Applies text that arrived before the view existed.
        this.messageView.setText(this.text);
        BottomNavigationView navigation = view.findViewById(R.id.navigation_ektakto);
        navigation.setOnNavigationItemSelectedListener(this.navListener);
    }
}
