/*
 * Shows a fire-risk map image for today or tomorrow, chosen from a bottom navigation bar, and lets
 * the user turn auto-refresh on or off. onViewCreated builds both image URLs from the date, labels
 * the menu items, and loads tomorrow's map at once if Wi-Fi is connected. A menu tap runs
 * reloadMap, which opens a progress dialog with a 30-second timeout before Picasso loads the
 * image. The load callbacks and onDestroyView cancel that timeout and close the dialog through the
 * shared handler, timeoutRunnable and progressDialog fields.
 */
package com.ralmelio.pattweatherapp.feeds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmelio.pattweatherapp.CustomImageView;
import com.ralmelio.pattweatherapp.MainActivity;
import com.ralmelio.pattweatherapp.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FireMapFragment extends Fragment
{
    private static final String TAG= FireMapFragment.class.getSimpleName();

    /**
     * Shared by showProgress, both Picasso callbacks and onDestroyView; all three stay null until
     * the first menu-driven reload, which is why each use checks them first.
     */
    ProgressDialog progressDialog;
    Handler handler;
    Runnable timeoutRunnable;

    CustomImageView imageView;
    private TextView messageView;
    /**
     * Stores an index into choices, so 0 means the first entry and 1 the second; the same index is
     * passed to scheduleFireMapAlarm.
     */
    private String refreshTimeKey = "SITE_REFRESH_TIME_FIRE";
    String tomorrowUrl="";
    String todayUrl="";
    String loadedMessage="Τα δεδομένα προέρχονται από την ιστοσελίδα της Γενικής Γραμματείας Πολιτικής Προστασίας";
    CharSequence[] choices = {"Απενεργοποιημένο", "Ενεργοποιημένο"};

    @SuppressWarnings("deprecation")
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener
            = new BottomNavigationView.OnNavigationItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected(MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.navigation_fire_reload_tomorrow:
                    // Clearing the text first keeps an earlier success or error message from
                    // showing while the new map loads.
                    messageView.setText("");
                    reloadMap(tomorrowUrl);
                    return true;
                case R.id.navigation_fire_reload_today:
                    messageView.setText("");
                    reloadMap(todayUrl);
                    return true;
                case R.id.navigation_settings_fire:
                    showSettingsDialog();
                    return true;
            }
            return false;
        }
    };

    /**
     * The dialog and timer are set up before the load starts; if the load finished first, the
     * dialog would stay open until the timeout closed it.
     */
    private void reloadMap (String url)
    {
        showProgress();
        loadImage(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_firemap, container, false);
    }

    private  void showSettingsDialog()
    {
        AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Αυτόματη ανανέωση");

        int choice;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With nothing stored yet this is 0, so the dialog opens with the first choice checked.
        choice = sharedPref.getInt(refreshTimeKey, 0);

        builder.setSingleChoiceItems(choices, choice, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Each tap saves at once and reschedules the alarm; the dialog has no confirm
                // button.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putInt(refreshTimeKey, which);
                editor.apply();
                ((MainActivity)getActivity()).scheduleFireMapAlarm(which);
           }
        });
        builder.show();
    }

    private void loadImage(String url)
    {
        // Picasso runs these callbacks on the main thread, so they can touch views directly; each
        // cancels the pending timeout before setting its message, so the timeout cannot overwrite
        // the result later.
        Picasso.get().load(url).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                if (handler!=null && timeoutRunnable!=null) handler.removeCallbacks(timeoutRunnable);
                if (progressDialog!=null) progressDialog.dismiss();
                messageView.setText(loadedMessage);
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                if (handler!=null && timeoutRunnable!=null) handler.removeCallbacks(timeoutRunnable);
                if (progressDialog!=null) progressDialog.dismiss();
                messageView.setText("ο χάρτης δεν έχει εκδοθεί ή σφάλμα μεταφόρτωσης");
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        imageView = getView().findViewById(R.id.imageFireMap);
        // The message text and the navigation bar are looked up through the activity's view
        // hierarchy, not through the fragment's own view.
        messageView = getActivity().findViewById(R.id.message_firemap);
        messageView.setText("Επιλέξετε την ημέρα για την μεταφόρτωση του χάρτη επικινδυνότητας");

        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_fire);
        Menu menu = navigation.getMenu();

        Calendar tomorrow = Calendar.getInstance();
        // Calendar is lenient by default, so adding one to the last day of a month rolls over to
        // day 1 of the next month, and into the next year if needed.
        tomorrow.set(Calendar.DAY_OF_MONTH, tomorrow.get(Calendar.DAY_OF_MONTH) + 1);
        // File names follow yyMMdd.jpg: the last two digits of the year, then the month made
        // one-based and zero-padded, then the zero-padded day.
        String yearStr = Integer.toString(tomorrow.get(Calendar.YEAR)).substring(2);
        String monthStr = String.format("%02d",tomorrow.get(Calendar.MONTH)+1);
        String dayStr = String.format("%02d",tomorrow.get(Calendar.DAY_OF_MONTH));
        String filename = yearStr+monthStr+dayStr+".jpg";
        Log.i(TAG, "Fire date " + filename);
        tomorrowUrl = "https://www.civilprotection.gr/sites/default/gscp_uploads/"+filename;
        MenuItem tomorrowItem = menu.findItem(R.id.navigation_fire_reload_tomorrow);
        tomorrowItem.setTitle("Αύριο "+  new SimpleDateFormat("dd/MM").format(tomorrow.getTime()));

        Calendar today = Calendar.getInstance();
        today.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
        yearStr = Integer.toString(today.get(Calendar.YEAR)).substring(2);
        monthStr = String.format("%02d",today.get(Calendar.MONTH)+1);
        dayStr = String.format("%02d",today.get(Calendar.DAY_OF_MONTH));
        filename = yearStr+monthStr+dayStr+".jpg";
        Log.i(TAG, "Fire date " + filename);
        todayUrl = "https://www.civilprotection.gr/sites/default/gscp_uploads/"+filename;
        MenuItem todayItem = menu.findItem(R.id.navigation_fire_reload_today);
        todayItem.setTitle("Σήμερα "+ new SimpleDateFormat("dd/MM").format(today.getTime()));

        navigation.setOnNavigationItemSelectedListener(navigationListener);

        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a connected Wi-Fi network starts the automatic load; otherwise the prompt stays
        // until the user taps a day.
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo != null && networkInfo.isConnected())
            {
                messageView.setText("");
                // This load skips showProgress, so no dialog or timeout is armed; the null checks
                // in the callbacks cover that case.
                loadImage(tomorrowUrl);
            }
    }

    private void showProgress()
    {
        // The earlier reload's timer is cancelled first, so it cannot close this new dialog or
        // overwrite its message.
        if (handler!=null &&timeoutRunnable!=null) handler.removeCallbacks(timeoutRunnable);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Μεταφόρτωση Χάρτη Επικ. Πυρκαγιών");
        progressDialog.setMessage("Φόρτωση...");
        progressDialog.setIndeterminate(false);
        progressDialog.show();
        handler = new Handler();
        timeoutRunnable= new Runnable()
        {
            @Override
            public void run()
            {
                // A timeout changes only the dialog and the message; the Picasso load keeps going,
                // and a late onSuccess or onError still replaces this text.
                progressDialog.dismiss();
                messageView.setText("Πρόβλημα με την μεταφόρτωση του χάρτη");
            }
        };
        handler.postDelayed(timeoutRunnable, 1000 * 30);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A reload still running when the view goes takes its dialog and timeout with it.
        if (handler!=null && timeoutRunnable!=null) handler.removeCallbacks(timeoutRunnable);
        if (progressDialog!=null) progressDialog.dismiss();
    }
}
