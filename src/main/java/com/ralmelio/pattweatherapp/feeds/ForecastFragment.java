/*
 * Fetches a two-day forecast page on a background thread, stores its panel HTML with a download
 * timestamp in forecastText, and shows it in a TextView after cutting it down to the region filter
 * the user picked. loadForecast runs parsePanels off the UI thread, then on the UI thread saves
 * the text and renders it through formatForecast, which uses extractBetween to slice sections by
 * marker and heading strings. The filter index is kept both in selectedFilter and in default
 * SharedPreferences. The refresh choice is stored there too and handed to MainActivity to schedule
 * an alarm. Loads start on create, on resume, on swipe and from the home navigation item.
 */
package com.ralmelio.pattweatherapp.feeds;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmelio.pattweatherapp.MainActivity;
import com.ralmelio.pattweatherapp.R;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ForecastFragment extends Fragment {
    /**
     * Page fetched by every load started from this fragment.
     */
    public static String forecastUrl = "http://www.hnms.gr/emy/el/forecast/deltia_kairou/prognosi_2imeron";
    /**
     * Last loaded text with its timestamp line; formatForecast re-renders it whenever the filter
     * changes, so switching filters needs no new fetch.
     */
    private String forecastText;
    private TextView messageView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Both keys point into default SharedPreferences, where the stored ints are indices into
     * refreshOptions and filterOptions.
     */
    private String refreshTimePrefKey = "SITE_REFRESH_TIME_PROGNOSI";
    private String filterPrefKey = "SITE_FILTER_2DAY";
    /**
     * Returns true for the three handled items and false for any other, so the navigation view
     * only marks known items as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_filters2:
                    showFilterDialog();
                    return true;
                case R.id.navigation_home2:
                    messageView.setText(R.string.title_prog2day);
                    loadForecast(forecastUrl);
                    return true;
                case R.id.navigation_settings2:
                    showRefreshDialog();
                    return true;
                default:
                    return false;
            }
        }
    };
    /**
     * The index picked here is stored as the refresh preference and passed as is to
     * scheduleProg2DayAlarm, so 0 must stay "off" and 1 "on".
     */
    CharSequence[] refreshOptions = new CharSequence[]{"Απενεργοποιημένο", "Ενεργοποιημένο"};
    /**
     * Indices match the cases of formatForecast: 0 passes the text through, and 1 to 3 pick region
     * sections.
     */
    CharSequence[] filterOptions = new CharSequence[]{"Όλα", "Αττική", "Νησιά", "Αττική και Νησιά"};
    /**
     * Index into filterOptions used by every render; it is reloaded from preferences in
     * onViewCreated and in showFilterDialog.
     */
    private int selectedFilter = 0;

    // Builds the HTML shown for the selected region filter from the fetched forecast text
    private String formatForecast(int filterIndex, String txt) {
        // Cases 1 to 3 split the text into today (from the first part marker up to the second) and
        // tomorrow (from the second part marker to the end), then keep the run between two region
        // headings in each.
        switch (filterIndex) {
            case 0:
                // parsePanels puts this word in its network-error text, so a failed fetch replaces
                // the whole output, timestamp included, with a single message.
                if (txt.contains("Πρόβλημα")) {
                    txt = "Πρόβλημα με την σύνδεση δικτύου";
                }
                break;
            case 1: {
                String today = extractBetween(txt, "ΜΕΡΟΣ 1", "ΜΕΡΟΣ 2", "ΑΤΤΙΚΗ", "ΘΕΣΣΑΛΟΝΙΚΗ");
                if (today.contains("Πρόβλημα")) {
                    txt = "Πρόβλημα με την σύνδεση δικτύου";
                    break;
                }
                String str = "<b>ΣΗΜΕΡΙΝΗ ΠΡΟΓΝΩΣΗ - ΑΤΤΙΚΗ</b><br><br>" + today;
                String tomorrow = extractBetween(txt, "ΜΕΡΟΣ 2", "ENDOFTEXT", "ΑΤΤΙΚΗ", "ΘΕΣΣΑΛΟΝΙΚΗ");
                // A successful heading cut begins with the start heading. Without it,
                // extractBetween handed back the whole part-2 block or an empty string, and the
                // section is labelled as the national forecast.
                if (tomorrow.contains("ΑΤΤΙΚΗ")) {
                    str = str + "<br><br><b>ΑΥΡΙΑΝΗ ΠΡΟΓΝΩΣΗ</b><br><br>";
                } else {
                    str = str + "<br><br><b>ΑΥΡΙΑΝΗ ΠΡΟΓΝΩΣΗ ΕΛΛΑΔΑΣ</b><br><br>";
                }
                txt = str + tomorrow;
                break;
            }
            case 2: {
                String today = extractBetween(txt, "ΜΕΡΟΣ 1", "ΜΕΡΟΣ 2", "ΘΕΣΣΑΛΙΑ", "ΚΥΚΛΑΔΕΣ");
                if (today.contains("Πρόβλημα")) {
                    txt = "Πρόβλημα με την σύνδεση δικτύου";
                    break;
                }
                String str = "<b>ΣΗΜΕΡΙΝΗ ΠΡΟΓΝΩΣΗ - ΑΝΑΤΟΛΙΚΗ ΣΤΕΡΕΑ - ΑΝΑΤΟΛΙΚΗ ΠΕΛΟΠΠΟΝΗΣΟΣ </b><br><br>" + today;
                String tomorrow = extractBetween(txt, "ΜΕΡΟΣ 2", "ENDOFTEXT", "ΘΕΣΣΑΛΙΑ", "ΚΥΚΛΑΔΕΣ");
                if (tomorrow.contains("ΘΕΣΣΑΛΙΑ")) {
                    str = str + "<br><br><b>ΑΥΡΙΑΝΗ ΠΡΟΓΝΩΣΗ</b><br><br>";
                } else {
                    str = str + "<br><br><b>ΑΥΡΙΑΝΗ ΠΡΟΓΝΩΣΗ ΕΛΛΑΔΑΣ</b><br><br>";
                }
                txt = str + tomorrow;
                break;
            }
            case 3: {
                String today = extractBetween(txt, "ΜΕΡΟΣ 1", "ΜΕΡΟΣ 2", "ΑΤΤΙΚΗ", "ΘΕΣΣΑΛΟΝΙΚΗ");
                if (today.contains("Πρόβλημα")) {
                    txt = "Πρόβλημα με την σύνδεση δικτύου";
                    break;
                }
                String str = "<b>ΣΗΜΕΡΙΝΗ ΠΡΟΓΝΩΣΗ <br> ΑΤΤΙΚΗ - ΑΝΑΤΟΛΙΚΗ ΣΤΕΡΕΑ - ΑΝΑΤΟΛΙΚΗ ΠΕΛΟΠΠΟΝΗΣΟΣ</b><br><br>" + today;
                // Case 3 joins both region runs for today. For tomorrow the second region is added
                // only when the first heading cut succeeded.
                str = str + "<br>" + extractBetween(txt, "ΜΕΡΟΣ 1", "ΜΕΡΟΣ 2", "ΘΕΣΣΑΛΙΑ", "ΚΥΚΛΑΔΕΣ");
                String tomorrow = extractBetween(txt, "ΜΕΡΟΣ 2", "ENDOFTEXT", "ΑΤΤΙΚΗ", "ΘΕΣΣΑΛΟΝΙΚΗ");
                if (tomorrow.contains("ΑΤΤΙΚΗ")) {
                    txt = str + "<br><br><b>ΑΥΡΙΑΝΗ ΠΡΟΓΝΩΣΗ</b><br><br>" + tomorrow + "<br>" + extractBetween(txt, "ΜΕΡΟΣ 2", "ENDOFTEXT", "ΘΕΣΣΑΛΙΑ", "ΚΥΚΛΑΔΕΣ");
                } else {
                    txt = str + "<br><br><b>ΑΥΡΙΑΝΗ ΠΡΟΓΝΩΣΗ ΕΛΛΑΔΑΣ</b><br><br>" + tomorrow;
                }
                break;
            }
            default:
                // An index outside 0 to 3 returns the text unchanged, without the footer.
                return txt;
        }
        // The source footer and trailing breaks are added for cases 0 to 3 only.
        return txt + "<br><br>" + MainActivity.SOURCE_FOOTER + "<br><br><br><br>";
    }

    private void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Επιλογή Φίλτρου");
        // Re-read so the dialog preselects the stored choice.
        this.selectedFilter = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(this.filterPrefKey, 0);
        builder.setSingleChoiceItems(this.filterOptions, this.selectedFilter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putInt(filterPrefKey, which);
                editor.apply();
                selectedFilter = which;
                // Re-renders from the cached forecastText; no network call is made.
                messageView.setText(Html.fromHtml(formatForecast(selectedFilter, forecastText)));
            }
        });
        builder.show();
    }

    private void showRefreshDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Αυτόματη ανανέωση");
        // The chosen index is saved and also passed straight to scheduleProg2DayAlarm, so the
        // stored value and the alarm setting stay in step.
        builder.setSingleChoiceItems(this.refreshOptions, PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(this.refreshTimePrefKey, 0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putInt(refreshTimePrefKey, which);
                editor.apply();
                ((MainActivity) getActivity()).scheduleProg2DayAlarm(which);
            }
        });
        builder.show();
    }

    // Cuts the text between two markers, then narrows it to the part between two region headings
    String extractBetween(String text, String startAt, String endAt, String startHeading, String endHeading) {
        // Uses first occurrences throughout, and each end string is excluded. Example: "x ΜΕΡΟΣ 1
        // a ΑΤΤΙΚΗ b ΘΕΣΣΑΛΟΝΙΚΗ c ΜΕΡΟΣ 2 d" with part markers 1 and 2 and headings
        // ΑΤΤΙΚΗ/ΘΕΣΣΑΛΟΝΙΚΗ gives "ΑΤΤΙΚΗ b ". If either marker is missing, the input comes back
        // whole.
        int startI = text.indexOf(startAt);
        // The sentinel "ENDOFTEXT" means the slice runs to the end of the text; endAt must
        // otherwise occur after startAt for the substring call to succeed.
        int endI = endAt.equals("ENDOFTEXT") ? text.length() : text.indexOf(endAt);
        if (startI >= 0 && endI >= 0) {
            text = text.substring(startI, endI);
            startI = text.indexOf(startHeading);
            endI = text.indexOf(endHeading);
            // If either heading is missing, the marker slice is returned as it is.
            if (startI >= 0 && endI >= 0) {
                // An end heading that comes before the start heading yields an empty string.
                if (startI >= text.length() || endI >= text.length() || startI >= endI) {
                    text = "";
                } else {
                    text = text.substring(startI, endI);
                }
            }
        }
        return text;
    }

    /**
     * Blocking network call, so it must run off the UI thread. It gathers the outer HTML of every
     * element with class "panel" in document order. On IOException it returns the error text that
     * formatForecast looks for.
     */
    public StringBuilder parsePanels(String url) {
        Elements elements;
        StringBuilder out = new StringBuilder();
        try {
            elements = Jsoup.connect(url).get().select(".panel");
            if (elements == null) {
                out = out.append("");
            } else {
                Iterator<Element> it = elements.iterator();
                while (it.hasNext()) {
                    Element element = it.next();
                    element.remove();
                    out.append(element.toString());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            out.append("Πρόβλημα με την σύνδεση δικτύου");
        }
        return out;
    }

    /**
     * The spinner is shown before the thread starts and is stopped on the UI thread when the
     * result arrives. Overlapping loads each overwrite forecastText, so the last one to finish is
     * what is shown.
     */
    public void loadForecast(String url) {
        class ForecastLoader implements Runnable {

            @Override
            public void run() {
                final StringBuilder out = parsePanels(url);
                Activity activity = getActivity();
                // The fragment may have been detached while the page was loading
                if (activity == null) {
                    return;
                }
                // Views and forecastText are only touched on the UI thread; the page is fetched on
                // the worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onCreate starts a load before onViewCreated assigns the views, so both
                        // may still be null when the result arrives.
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                        // Uses the device's default locale and time zone.
                        String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
                        forecastText = "Λήψη: " + currentDateTimeString + "\n" + out.toString() + "\n\n";
                        Spanned result = Html.fromHtml(formatForecast(selectedFilter, forecastText));
                        if (messageView != null) {
                            messageView.setText(result);
                        }
                    }
                });
            }
        }

        Thread t = new Thread(new ForecastLoader());
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(true);
        }
        t.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadForecast(forecastUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_prog_two_day, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadForecast(forecastUrl);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The message view is looked up in the activity's layout, not in this fragment's own view.
        this.messageView = getActivity().findViewById(R.id.message2);
        this.refreshLayout = view.findViewById(R.id.swipeProg2day);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadForecast(forecastUrl);
            }
        });
        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation2);
        // The filter item is taken off the menu here, so its case in navListener is only reached
        // if the item is present.
        navigation.getMenu().removeItem(R.id.navigation_filters2);
        navigation.setOnNavigationItemSelectedListener(this.navListener);
        // Restores the stored filter so that the first render uses it.
        this.selectedFilter = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(this.filterPrefKey, 0);
    }
}
