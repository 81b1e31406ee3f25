/*
 * Searches external storage for vCard files on a background thread and lets the user pick one to
 * import. The background task fills mVCardFiles through the recursive walkdir, storing each path
 * relative to the storage root. Then onPostExecute runs on the UI thread, hides the progress
 * views, and shows either the no-files message or a list of those paths. Tapping an entry rebuilds
 * the full file from the root and that relative path, starts VCardActivity with its URI, and
 * closes this screen.
 */
package com.cysadex.contacts.frontend;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class VCardSearch extends LoggedInActivity
{
    private static final Logger sLog = new Logger(VCardSearch.class);

    @BindView(R.id.activity_vcard_toolbar)
    Toolbar toolbar;

    @BindView(R.id.activity_vcard_toolbar_back)
    ImageView backButton;

    final File mExternalDirectory = Environment.getExternalStorageDirectory();
    /**
     * Root path length plus one for the separator, so substring drops the root and its slash; for
     * a root of "/storage/emulated/0" (19 characters) this is 20, turning
     * "/storage/emulated/0/Download/a.vcf" into "Download/a.vcf".
     */
    final int mPathLength = mExternalDirectory.getPath().length() + 1;
    /**
     * Written only by the background scan and read afterwards on the UI thread; its indices line
     * up with the list positions used by the click handler.
     */
    private ArrayList<String> mVCardFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vcard_search);

        // Binding must happen before toolbar and backButton are used below, since it is what
        // assigns them.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        backButton.setOnClickListener((View view) -> this.onBackPressed());

        // The recursive scan can touch many directories, so it runs off the UI thread and only the
        // result handling comes back to it.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... arg0)
            {
                // Get all of the vCard files
                mVCardFiles = new ArrayList<>();
                // Starts at the storage root so every stored path shares the prefix that
                // mPathLength removes.
                walkdir(mExternalDirectory);
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                ListView listview = (ListView)findViewById(R.id.listView1);

                // Searching is done, hide the searching text
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.textSearching).setVisibility(View.GONE);

                if (mVCardFiles.isEmpty())
                {
                    sLog.i("No vCard files found");

                    // Show a page for when there are no files found
                    findViewById(R.id.textNoFilesFound).setVisibility(View.VISIBLE);
                }
                else
                {
                    sLog.i(mVCardFiles.size(), " vCard files found");

                    // Same order as mVCardFiles, so an adapter position is also a valid index into
                    // mVCardFiles.
                    String vCardFileString[] = mVCardFiles.toArray(new String[mVCardFiles.size()]);

                    // Build an adapter from the list of strings, and set the on click to import the data
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(VCardSearch.this, android.R.layout.simple_list_item_1, vCardFileString);

                    listview.setAdapter(adapter);
                    listview.setOnItemClickListener((parent, itemView, position, id) ->
                    {
                        sLog.user("Selected file");
                        AnalyticsAgent.logEvent("Import vCard file");

                        Intent intent = new Intent(VCardSearch.this, VCardActivity.class);
                        // Joins the relative path back onto the root to rebuild the full file that
                        // was found.
                        intent.setData(Uri.fromFile(new File(mExternalDirectory, mVCardFiles.get(position))));
                        VCardSearch.this.startActivity(intent);

                        //Replace search screen with confirmation screen.
                        VCardSearch.this.finish();
                    });
                }
            }
        }.execute(null, null);
    }

    // Recursively walk down through directories looking for vCards on external storage
    void walkdir(File dir)
    {
        // listFiles returns null for a path that cannot be listed, such as an unreadable directory
        // or an I/O error, and the check below skips it.
        File listFile[] = dir.listFiles();

        if (listFile != null)
        {
            for (int i = 0; i < listFile.length; i++)
            {
                if (listFile[i].isDirectory())
                {
                    walkdir(listFile[i]);
                }
                else
                {
                    // Filter for any file that ends in .vcf or .vcard
                    String nameLowerCase = listFile[i].getName().toLowerCase(Locale.US);
                    if ((nameLowerCase.endsWith(".vcf")) || (nameLowerCase.endsWith(".vcard")))
                    {
                        sLog.d(listFile[i].getName());

                        // Remove part of the path that is common to all the
                        // files to make things more readable
                        mVCardFiles.add(listFile[i].getPath().substring(mPathLength));
                    }
                }
            }
        }
    }
}
