/*
 * Lists links grouped under titles in an expandable list and opens a tapped link in the browser.
 * onCreateView puts one built-in link into ArticleStore and starts a worker thread, which
 * downloads a CSV into private storage and then parses it back into ArticleStore. Meanwhile
 * onViewCreated builds the list from what the store already holds, and after parsing setupList is
 * posted to the UI thread to rebuild it.
 */
package com.ralmelio.pattweatherapp.feeds;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ralmelio.pattweatherapp.Article;
import com.ralmelio.pattweatherapp.ArticleListAdapter;
import com.ralmelio.pattweatherapp.ArticleStore;
import com.ralmelio.pattweatherapp.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class OdigiesFragment extends Fragment
{
    ExpandableListView listView;
    ExpandableListAdapter adapter;
    LinkedHashMap<String, List<Article>> articlesByGroup;
    List<String> groupTitles;

    private static final String TAG = OdigiesFragment.class.getSimpleName();

    private void openUrl(String url)
    {
        if(URLUtil.isValidUrl(url))
        {
            Intent browserIntent=new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
        }
        else
            Log.e(TAG,"error in url");
    }

    /**
     * Runs after downloadArticles on the same thread, so it reads the file just written; if the
     * download failed, any copy left from an earlier run is read, and with no file the store is
     * left untouched.
     */
    private void loadArticlesFromFile()
    {
        FileInputStream fis;
        final Activity activity = getActivity();
        // The fragment may have left its activity while the download ran.
        if (activity == null) return;
        try
        {
            fis = activity.openFileInput("articleLinks.csv");
            if(fis ==null) return;
        }
        catch (FileNotFoundException e) {e.printStackTrace(); return;}
        try
        {
            InputStreamReader isr = new InputStreamReader(fis, "ISO-8859-7");
            BufferedReader buffreader = new BufferedReader(isr);
            buffreader.readLine(); //skip the header
            // Clearing happens only once the file is open and its header is read, so the built-in
            // link from onCreateView is dropped whenever a file exists.
            ArticleStore.clear();
            while(true)
            {
                String line = buffreader.readLine();
                if (line != null)
                {
                    // Splits only at commas followed by an even number of double quotes, keeping
                    // commas inside quoted fields: a,"b, c",d gives a, "b, c" with its quotes, and
                    // d.
                    String[] parts = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                    // Rows with fewer than three fields are skipped and extra fields are ignored;
                    // split drops trailing empty strings, so a,b, counts as two fields.
                    if (parts.length >= 3)
                    {
                        //if no group name give a default
                        if (parts[0].equals("")) parts[0] = "Διάφορα";
                        ArticleStore.addArticle(parts[0], parts[1], parts[2]);
                    }
                }
                if (line == null) break;
            }
        }
        catch (IOException e) {e.printStackTrace();}
        finally
        {
            try { fis.close(); } catch (IOException e) {e.printStackTrace();}
        }
        // This runs on the worker thread, and setupList touches views, so it is posted to the UI
        // thread, where it runs only if the fragment is still attached.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) setupList();
            }
        });
    }

    /**
     * Runs once from onViewCreated and again after parsing; each run builds a new adapter from the
     * current store and replaces the fields the click handler reads.
     */
    private void setupList()
    {
        listView = getActivity().findViewById(R.id.expandableListViewOdigies);
        articlesByGroup = ArticleStore.getArticlesByGroup();
        if (articlesByGroup==null) return;
        groupTitles = new ArrayList<String>(articlesByGroup.keySet());
        adapter = new ArticleListAdapter(getContext(), groupTitles, articlesByGroup);
        if ((adapter!=null)&&(listView!=null))
        {
            listView.setAdapter(adapter);

            listView.setOnGroupExpandListener(
                    new ExpandableListView.OnGroupExpandListener()
                    {
                        @Override
                        public void onGroupExpand(int groupPosition)
                        {
                        }
                    });

            listView.setOnGroupCollapseListener(
                new ExpandableListView.OnGroupCollapseListener()
                {
                    @Override
                    public void onGroupCollapse(int groupPosition) {
                    }
                });

            listView.setOnChildClickListener(
                    new ExpandableListView.OnChildClickListener()
                    {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v,
                                                    int groupPosition, int childPosition, long id)
                        {
                        // Looks up the link by group title at groupPosition, then by
                        // childPosition, in the same snapshot the adapter was built from.
                        String url = articlesByGroup.get(groupTitles.get(groupPosition)).get(childPosition).getUrl();
                        openUrl(url);
                        return false;
                    }
            });

            listView.setOnItemLongClickListener(
                    new AdapterView.OnItemLongClickListener()
                    {
                        @Override
                        public boolean onItemLongClick(
                                AdapterView<?> parent, View view, int position,long id)
                        {
                            return false;
                        }
                    });
        }
    }

    /**
     * Copies the remote CSV byte for byte into private articleLinks.csv, replacing any earlier
     * copy; it blocks on the network, so it has to run off the main thread. Success returns before
     * the log line.
     */
    public void downloadArticles()
    {
        InputStream in = null;
        FileOutputStream fos = null;
        String errorMessage = "security error";
        Exception error = null;
        try
        {
            in = new URL("https://drive.google.com/uc?export=download&id=YOUR_FILE_ID").openStream();
            DataInputStream dataStream = new DataInputStream(in);
            byte[] buffer = new byte[1024];
            Activity activity = getActivity();
            // The fragment may have left its activity while the download ran.
            if (activity == null) return;
            fos = activity.openFileOutput("articleLinks.csv", Activity.MODE_PRIVATE);
            while(true)
            {
                // read returns -1 at end of stream and does not return 0 for a non-empty buffer,
                // so the loop stops only at the end.
                int length = dataStream.read(buffer);
                if (length <= 0)
                    break;
                fos.write(buffer, 0, length);
            }
            fos.close();
            return;
        }
        catch (MalformedURLException e) { errorMessage = "malformed url error"; error = e; }
        catch (IOException e) { errorMessage = "io error"; error = e; }
        catch (SecurityException e) { error = e; }
        finally
        {
            try { if (in != null) in.close(); } catch (IOException e) {e.printStackTrace();}
            try { if (fos != null) fos.close(); } catch (IOException e) {e.printStackTrace();}
        }
        Log.e("SYNC getUpdate", errorMessage, error);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_odigies_expandable, container, false);
        // Shown at once, this link stays only until loadArticlesFromFile opens a file and clears
        // the store.
        ArticleStore.addArticle("Γενικά","Χρήσιμοι Σύνδεσμοι Πολιτικής Προστασίας","http://www.region-portal.example/site/index.php?option=com_content&view=article&id=23517&Itemid=867");
        // Download and parse run in order on one thread, so the parse sees the finished file and
        // no network call happens on the main thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                downloadArticles();
                loadArticlesFromFile();
            }
        }).start();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Shows what the store holds now, such as the built-in link, before the background load
        // ends.
        setupList();
    }
}
