/*
 * Hosts the app's tabbed main screen and keeps its background refreshes and push-message display
 * in step. onCreate reads consent, three refresh-interval codes and the last push message from
 * default shared preferences, reschedules the three alarms that wake MyAlarmReceiver, then fills a
 * ViewPager with seven fragments and picks a tab from the launching intent's action or
 * push-message extra. While the activity is resumed, two local broadcast receivers feed new
 * warning text to the warnings fragment and new push text to the messages fragment. onPause
 * unregisters them and persists the latest message. parseWarnings is a static helper that extracts
 * warning text from a web page.
 */
package com.ralmelio.pattweatherapp;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmelio.pattweatherapp.feeds.EktaktoFragment;
import com.ralmelio.pattweatherapp.feeds.EmergencyPhonesFragment;
import com.ralmelio.pattweatherapp.feeds.FireMapFragment;
import com.ralmelio.pattweatherapp.feeds.ForecastFragment;
import com.ralmelio.pattweatherapp.feeds.MessagesFragment;
import com.ralmelio.pattweatherapp.feeds.OdigiesFragment;
import com.ralmelio.pattweatherapp.feeds.TwitterFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainActivity extends AppCompatActivity {

    /**
     * Preference key for the boolean set when the user taps OK in the consent dialog; it reads
     * false until then, so the dialog shows on every launch before consent.
     */
    public static String CONSENT_KEY = "APP_CONSENT";
    /**
     * Preference keys holding the integer interval codes that onCreate passes to the three
     * schedule methods; a missing value reads as 0, and each schedule method sets no alarm for 0.
     */
    public static String REFRESH_TIME_KEY = "SITE_REFRESH_TIME";
    public static String REFRESH_TIME_FORECAST_KEY = "SITE_REFRESH_TIME_PROGNOSI";
    public static String REFRESH_TIME_FIRE_KEY = "SITE_REFRESH_TIME_FIRE";
    /**
     * Preference key for the last saved push message, also the intent extra name through which a
     * notification tap hands its text to onCreate.
     */
    public static String PUSH_MSG_KEY = "PUSHMSG";
    private static final String LOG_TAG = MainActivity.class.getName();
    public static String EMY_URL = "http://www.hnms.gr/emy/el/";
    /**
     * Attribution footer appended after the warning text that messageReceiver shows.
     */
    public static String SOURCE_FOOTER = "\n\n\n" + "Τα δεδομένα προέρχονται από την ιστοσελίδα της Εθνικής Μετεωρολογικής Υπηρεσίας";
    private TwitterFragment twitterFragment;
    private EktaktoFragment ektaktoFragment;
    private ForecastFragment forecastFragment;
    private MessagesFragment messageFragment;
    private OdigiesFragment guidesFragment;
    private FireMapFragment fireMapFragment;
    private EmergencyPhonesFragment emergencyPhonesFragment;
    private Tracker tracker;
    /**
     * Interval codes loaded from preferences; 0 means no alarm, and each schedule method decides
     * what the other values mean.
     */
    private int refreshTime = 0;
    private int forecastRefreshTime = 0;
    private int fireRefreshTime = 0;
    /**
     * Latest push message text; it starts as the same default text that saveMessage refuses to
     * store.
     */
    private String pushMessage = "Δεν υπάρχουν μηνύματα";
    private UpdateMessageReceiver updateReceiver;
    /**
     * Set just before a runtime permission request so the result callback only exports when this
     * activity asked.
     */
    private boolean permissionRequested = false;

    /**
     * Handles local broadcasts on the action registered in onResume; only a resultCode extra of
     * RESULT_OK (RESULT_CANCELED when absent) shows resultValue in the warnings tab, with the
     * footer and blank lines appended.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("resultCode", RESULT_CANCELED) == RESULT_OK) {
               String text = intent.getStringExtra("resultValue");
               showEktaktoMessage(ektaktoFragment, text + SOURCE_FOOTER + "\n\n\n\n");
            }
        }

    };

    /**
     * Fetches the page at url, writes its title as the first line, then scans its links in
     * document order for one pointing at either a no-warnings page or a warnings page. A
     * no-warnings link adds a fixed notice; a warnings link fetches that page and appends the text
     * of each .panel element. After one match is handled, found is set and the next loop pass
     * returns, so at most one matching link is used. An IOException appends an error notice
     * instead of propagating.
     */
    public static StringBuilder parseWarnings(String url) {
        StringBuilder text = new StringBuilder();
        boolean found = false;
        try {
            Document doc = Jsoup.connect(url).get();
            String title = doc.title();
            ArrayList<Element> links = doc.select("a[href]");
            text.append(title).append("\n");
            for (Element link : links) {
                    // Checked at the top of the next pass, so the scan stops right after the first
                    // matching link; if that link was the last one, the loop simply ends.
                    if (found) {
                        return text;
                    }
                    if (link.attr("href").contains("/emy/el/warning/weather_no_warnings_html")) {
                        text.append("\n" + "Δεν Υπάρχουν \u0384Εκτακτα Δελτία σε ισχύ");
                    } else if (link.attr("href").contains("/emy/el/warning/weather_warnings_html")) {
                        // The href is site-relative, so the host is prefixed before the URL is
                        // validated and fetched.
                        String warningsUrl = "http://www.hnms.gr" + link.attr("href");
                        if (!URLUtil.isValidUrl(warningsUrl)) {
                            Log.e(LOG_TAG, warningsUrl);
                            text.append("Πρόβλημα με την σύνδεση");
                            // An unusable URL ends the scan with a connection-problem notice and
                            // no fetch.
                            break;
                        }
                        Document warningsDoc = Jsoup.connect(warningsUrl).get();
                        ArrayList<Element> panels = warningsDoc.select(".panel");

                        for (Element panel : panels) {
                            // remove() detaches the panel from the fetched document; its HTML is
                            // then converted to styled text and appended on a new line.
                            panel.remove();
                            text.append("\n" + Html.fromHtml(panel.toString()));
                        }
                    } else {
                        // links of no interest do not end the search
                        continue;
                    }
                    found = true;
                }
        } catch (IOException e) {
            // Any IOException from either fetch lands here; text already gathered, such as the
            // title, is kept and the notice is appended after it.
            text.append("Πρόβλημα με την σύνδεση δικτύου");
        }
        return text;
    }

    /**
     * Pushes the text into the warnings fragment when one exists; otherwise it adds a new fragment
     * to the FragmentEktakto container and records that transaction on the back stack.
     */
    private void showEktaktoMessage(EktaktoFragment fragment,String message) {
       if (fragment != null) {
           fragment.showText(message);
       }
       else {
           fragment = new EktaktoFragment();
           FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
           transaction.replace(R.id.FragmentEktakto, fragment);
           transaction.addToBackStack(null);
           transaction.commit();
       }
   }

    /**
     * Inclusive at both ends: isInRange(14, 14, 24) and isInRange(24, 14, 24) are true, while
     * isInRange(13, 14, 24) is false.
     */
    private static boolean isInRange(int value, int min, int max) {
        if (min <= value && value <= max)
            return true;
        else
            return false;
    }

   /**
    * Uses request code 1, the only code onRequestPermissionsResult acts on, and sets
    * permissionRequested so that callback knows the request came from here.
    */
   private void requestPermission( String permission){
            // The result will be received in onRequestPermissionsResult().
            permissionRequested = true;
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    1);
    }

    /**
     * Returns at once when showed is true, so onCreate passes the stored consent flag while the
     * menu passes false to show the dialog regardless. The message is an HTML string resource with
     * its links made clickable, and only tapping OK records consent.
     */
    void showConsentDialog(boolean showed) {
        if (showed)
           return;
        LayoutInflater factory = LayoutInflater.from(this);
        final View consentView = factory.inflate(R.layout.consentview, null);
        TextView textmsg = consentView.findViewById(R.id.textmsg);
        textmsg.setText(Html.fromHtml((String)getText(R.string.consent_msg)));

        Linkify.addLinks(textmsg, Linkify.ALL);
        textmsg.setLinksClickable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(consentView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(CONSENT_KEY, true);
                        editor.apply();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Writes message under PUSH_MSG_KEY only when it differs both from the default no-messages
     * text and from what is already stored, so the default never overwrites a saved message and
     * unchanged text causes no write.
     */
    private void saveMessage(String message) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String currMessage = prefs.getString(PUSH_MSG_KEY, "Δεν υπάρχουν μηνύματα");
        if (!message.equals("Δεν υπάρχουν μηνύματα")) {
            if (!currMessage.equals(message)) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PUSH_MSG_KEY, message);
                editor.apply();
            }
        }
    }

    /**
     * Stores the pushMessage field under PUSH_MSG_KEY as the messages fragment's arguments; every
     * caller assigns or loads that field just before calling.
     */
    private void showMessage(String pushMessage) {
        final Bundle bundle = new Bundle();
        bundle.putString(PUSH_MSG_KEY, this.pushMessage);
        messageFragment.setArguments(bundle);
    }

    /**
     * Creates a fresh receiver for the UpdateMsg action sent by MyFirebaseMessagingService and
     * keeps it in updateReceiver, so onPause unregisters that same instance; registration errors
     * are only printed.
     */
    private void registerUpdateReceiver(){

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("UpdateMsg");
             updateReceiver = new UpdateMessageReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Subscribes this install to the EKTAKTA messaging topic on every onCreate, so pushes sent to
     * that topic reach MyFirebaseMessagingService.
     */
    private void subscribeToTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic("EKTAKTA")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        task.isSuccessful();
                    }
                });

    }

    /**
     * Takes the msg extra from an UpdateMsg broadcast, makes it the current pushMessage, and hands
     * it to the messages fragment both as arguments and through setMessage.
     */
    private class UpdateMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            pushMessage = bundle.getString("msg");
            showMessage(pushMessage);
            messageFragment.setMessage(pushMessage);
        }

    }

    /**
     * Cancels the warnings alarm first, then for a nonzero code picks the interval: 1 is fifteen
     * minutes, 2 hourly, 3 daily, and any other nonzero code falls back to fifteen minutes. The
     * first firing is one interval from now, so code 2 set at 10:00 first fires around 11:00, and
     * repeats are inexact.
     */
    public void scheduleEktaktoAlarm(int alarmtype) {
        cancelEktaktoAlarm();
        if (alarmtype != 0) {
            long duration = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
            switch (alarmtype) {
                case 1:
                    duration = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                    break;
                case 2:
                    duration = AlarmManager.INTERVAL_HOUR;
                    break;
                case 3:
                    duration = AlarmManager.INTERVAL_DAY;
                    break;
            }
            Intent alarmIntent = new Intent(getBaseContext(), MyAlarmReceiver.class);
            alarmIntent.putExtra("DataType", "Ektakto");
            // Request code 1 keeps this alarm apart from the forecast (2) and fire-map (3) alarms,
            // which target the same receiver class; the DataType extra tells the receiver which
            // data is due.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this,1,alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            //Set the AlarmManager to wake up the system.
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + duration, duration, pendingIntent);
        }
    }

    /**
     * Cancels any fire-map alarm, then for code 1 sets a daily inexact repeat whose first run is
     * the next 14:00; at 09:30 that is today at 14:00, at 15:10 it is tomorrow at 14:00.
     */
    public void scheduleFireMapAlarm(int alarmtype) {

        // PendingIntent matching ignores extras, so this bare intent under request code 3 finds
        // and cancels the alarm registered below with the FireMap extra.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 3, new Intent(getApplicationContext(),
                MyAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
        if (alarmtype == 0)
            return;
        long triggerTime = 0;
         switch (alarmtype) {
             case 1: {
                 Calendar curr = Calendar.getInstance();
                 curr.setTimeInMillis(System.currentTimeMillis());
                 int hour = curr.get(Calendar.HOUR_OF_DAY);
                 // An hour of 14 or later means today's 14:00 has already come, so the day is
                 // moved forward; a lenient Calendar rolls a day past month end into the next
                 // month.
                 if (isInRange(hour,14,24)) {
                     curr.set(Calendar.DAY_OF_MONTH, curr.get(Calendar.DAY_OF_MONTH) + 1);
                 }
                 curr.set(Calendar.HOUR_OF_DAY, 14);
                 curr.set(Calendar.MINUTE, 0);
                 triggerTime = curr.getTimeInMillis();
                 break;
             }


        }
        Intent alarmIntent = new Intent(getBaseContext(), MyAlarmReceiver.class);
        alarmIntent.putExtra("DataType", "FireMap");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,3,alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Cancels any pending forecast alarm, then for code 1 sets one non-repeating alarm at the next
     * of 07:00, 14:00, 19:00 or 01:00. Hours 0 to 6 map to 07:00, 7 to 13 to 14:00, 14 to 18 to
     * 19:00, and 19 onward to 01:00 the next day, so 16:45 gives 19:00 today.
     */
    public void scheduleProg2DayAlarm(int alarmtype) {

        // Same bare-intent cancel as for the fire-map alarm, here matching request code 2.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 2, new Intent(getApplicationContext(),
                MyAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
        if (alarmtype == 0)
            return;
        long triggerTime = 0;
        switch (alarmtype){
            case 1: {
                Calendar curr = Calendar.getInstance();
                int hour = curr.get(Calendar.HOUR_OF_DAY);
                if (isInRange(hour, 0, 6)) {
                    curr.setTimeInMillis(System.currentTimeMillis());
                    curr.set(Calendar.HOUR_OF_DAY, 7);
                }
                else if (isInRange(hour, 7, 13)) {
                    curr.setTimeInMillis(System.currentTimeMillis());
                    curr.set(Calendar.HOUR_OF_DAY, 14);

                }
                else if (isInRange(hour, 14, 18)) {
                    curr.setTimeInMillis(System.currentTimeMillis());
                    curr.set(Calendar.HOUR_OF_DAY, 19);
                }
                else if (isInRange(hour, 19, 24)) {
                    curr.setTimeInMillis(System.currentTimeMillis());
                     curr.set(Calendar.DAY_OF_MONTH, curr.get(Calendar.DAY_OF_MONTH) + 1);
                    curr.set(Calendar.HOUR_OF_DAY, 1);
                }
                // Only hour and minute are set, so the seconds and milliseconds of the current
                // time carry into the trigger time.
                curr.set(Calendar.MINUTE,0);
                triggerTime = curr.getTimeInMillis();
                break;
            }

        }
        Intent alarmIntent = new Intent(getBaseContext(), MyAlarmReceiver.class);
        alarmIntent.putExtra("DataType", "Prog2Day");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,2,alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        //Set the AlarmManager to wake up the system.
        manager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    /**
     * Matches the warnings alarm by request code 1; scheduleEktaktoAlarm calls this first, so a
     * changed interval replaces the old alarm.
     */
    public void cancelEktaktoAlarm() {

        PendingIntent pIntent = PendingIntent.getBroadcast(this, 1, new Intent(getApplicationContext(),
                MyAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);

    }

    /**
     * When twitterFragment reports canGoBack, Back calls its goBack instead of the default
     * handling.
     */
    @Override
    public void onBackPressed()
    {
        if(twitterFragment != null)
        {
            if(twitterFragment.canGoBack())
                twitterFragment.goBack();
            else
                super.onBackPressed();
        }
        else
            super.onBackPressed();
    }

    /**
     * Order matters here: preferences are read before the alarms are rescheduled from the stored
     * codes, and pushMessage is loaded before the messages fragment gets its arguments. All three
     * alarms are cancelled and set again on every creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsApplication application = (AnalyticsApplication)getApplication();
        tracker = application.getTracker();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean  consent = prefs.getBoolean(CONSENT_KEY, false);
        showConsentDialog(consent);
        refreshTime = prefs.getInt(REFRESH_TIME_KEY, 0);
        forecastRefreshTime = prefs.getInt(REFRESH_TIME_FORECAST_KEY, 0);
        fireRefreshTime = prefs.getInt(REFRESH_TIME_FIRE_KEY, 0);
        pushMessage = prefs.getString(PUSH_MSG_KEY, "Δεν υπάρχουν μηνύματα");

        scheduleEktaktoAlarm(refreshTime);
        scheduleProg2DayAlarm(forecastRefreshTime);
        scheduleFireMapAlarm(fireRefreshTime);

        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.pager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        //SubViews one for each Tab
        twitterFragment = new TwitterFragment();
        pagerAdapter.addFragment(twitterFragment, "Twitter");

        forecastFragment = new ForecastFragment();
        pagerAdapter.addFragment(forecastFragment, "Πρόγνωση 2 ημερών ΕΜΥ");

        ektaktoFragment = new EktaktoFragment();
        pagerAdapter.addFragment(ektaktoFragment, "Έκτακτα Δελτία ΕΜΥ");

        fireMapFragment = new FireMapFragment();
        pagerAdapter.addFragment(fireMapFragment, "Χάρτης Επικινδυνότητας Πυρκαγιών");

        messageFragment = new MessagesFragment();
        // Arguments are set here, before the adapter attaches the fragment.
        showMessage(pushMessage);
        pagerAdapter.addFragment(messageFragment, "Μηνύματα");

        guidesFragment = new OdigiesFragment();
        pagerAdapter.addFragment(guidesFragment, "Οδηγίες");

        emergencyPhonesFragment = new EmergencyPhonesFragment();
        pagerAdapter.addFragment(emergencyPhonesFragment, "Τηλέφωνα Εκτάκτων Αναγκών");

        // Pager positions follow add order: 0 Twitter, 1 forecast, 2 ektakto, 3 fire map, 4
        // messages, 5 guides, 6 emergency phones.
        viewPager.setAdapter(pagerAdapter);
        subscribeToTopic();

        // The launching intent's action and data extra are only logged; the routing below relies
        // on the action and on the PUSH_MSG_KEY extra.
        if( getIntent() != null && getIntent().getAction() != null) {
            Log.e(LOG_TAG, getIntent().getAction());
        }
        if(getIntent() != null &&  getIntent().getExtras() != null) {
            if (getIntent().getStringExtra("data") != null) {
                Log.e(LOG_TAG, getIntent().getStringExtra("data"));
            }
        }
        // Known actions pick a tab by pager index. A PUSH_MSG_KEY extra, as a notification tap
        // supplies, switches to the messages tab and replaces the loaded message. Other actions,
        // such as the OPEN_MESSAGES set by MyFirebaseMessagingService, leave the pager on its
        // first tab unless that extra is present.
        if (getIntent() != null) {
            if ("OPEN_EKTAKTA".equals(getIntent().getAction())) {
                viewPager.setCurrentItem(2);
            } else if ("OPEN_FIRE".equals(getIntent().getAction())) {
                viewPager.setCurrentItem(3);
            } else if ("OPEN_PROG2DAY".equals(getIntent().getAction())) {
                viewPager.setCurrentItem(1);
            }
            Bundle extra = getIntent().getExtras();
            if (extra != null) {
                Set<String> keySet = extra.keySet();
                for (String key : keySet) {
                    Object value = extra.get(key);
                    if (key.equals(PUSH_MSG_KEY)) {
                         pushMessage = value.toString();
                        showMessage(pushMessage);
                        viewPager.setCurrentItem(4);
                    }
                }
            }
        }
        // Runtime permission checks apply only from Android M; each missing storage permission
        // gets its own request, both under code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.i("permission", "READ_EXTERNAL_STORAGE Permission already granted.");
            } else {
                requestPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE
                );
            }
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.i("permission", "READ_EXTERNAL_STORAGE Permission already granted.");
            } else {
                requestPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The policy item reopens the consent dialog whatever consent is stored, and the version item
     * shows the app_version string resource in a short toast; every selection returns true,
     * marking it handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_user_policy: showConsentDialog(false);
                 break;
            case R.id.action_version: Toast.makeText(this,
                     "Version: " + getResources().getString(R.string.app_version),
                  Toast.LENGTH_SHORT).show();
            default: break;
        }
        return true;
    }

    /**
     * Undoes both onResume registrations, then takes the messages fragment's current text, when it
     * has one, as pushMessage and saves it for the next onCreate to restore.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        if (messageFragment.getMessage() != null)
            pushMessage = messageFragment.getMessage();
        saveMessage(pushMessage);

    }

   /**
    * Acts only on request code 1 and only on the first result entry, running the export when that
    * permission was granted and requestPermission made the request.
    */
   @Override
   public void  onRequestPermissionsResult
           (
           int requestCode,
           String[] permissions,
           int[] grantResults){

        if (requestCode == 1) {

            // For the requestCode, check if permission was granted or not.
            if((grantResults.length > 0)
                    && (grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)
                    && permissionRequested) {
                FileExporter exporter = new FileExporter(this);
                exporter.export();
            }
        }
    }

    /**
     * Registers the warning-text receiver and a new update receiver, both undone in onPause, then
     * records an analytics screen view and a View event on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
         IntentFilter filter = new IntentFilter("com.ralmelio.emydatareceiver.data");
         LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
         registerUpdateReceiver();

        tracker.setScreenName("DeltioEMY");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("EktaktaEMY")
                .setAction("View")
                .build());
}

    /**
     * Pager adapter backed by two parallel lists; addFragment appends to both, so index i gives
     * the i-th fragment and its tab title, and all adds happen in onCreate before setAdapter.
     */
    class TabPagerAdapter extends FragmentPagerAdapter

    {


        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
