/*
 * Sends a fax PDF, whose path comes from the launching intent, to an external viewer. When the
 * user comes back, it opens the splash screen and finishes. onCreate sets mJustCreated so that the
 * first onResume, which follows creation at once, is skipped. Any later onResume means the viewer
 * has been left.
 */
package com.cysadex.vm.frontend;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.cysadex.common.frontend.AnalysedActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.log.Logger;

/**
 * Opens a fax PDF in an external viewer, and returns to the splash screen when resumed.
 */
public class PDFLauncherActivity extends AnalysedActivity
{
    private static final Logger sLog = new Logger(PDFLauncherActivity.class);
    /**
     * True from a fresh onCreate until the first onResume clears it.
     */
    private boolean mJustCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only a fresh start launches the viewer; a recreated activity keeps the flag false, so
        // its onResume goes straight to the splash screen.
        if (savedInstanceState == null)
        {
            mJustCreated = true;
            Intent intent = getIntent();
            String pathString = intent.
                    getStringExtra("com.cysadex.cp.Gamma.FilePath");
            Intent pdfIntent = new Intent();
            pdfIntent.setAction(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_DOCUMENT lets the viewer open as its own entry in the recent tasks
            // list.
            pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            pdfIntent.setDataAndType(Uri.parse(pathString), "application/pdf");
            sLog.d("Launching PDF viewer for fax with path: ", pathString);
            try
            {
                startActivity(pdfIntent);
            }
            catch (ActivityNotFoundException e)
            {
                // Without a viewer, the user sees a toast and the activity finishes instead of
                // waiting on an empty screen.
                sLog.d("No PDF viewer available for fax with path: ", pathString);
                Toast.makeText(this, R.string.fax_details_no_pdf_text, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!mJustCreated)
        {
            sLog.d("Resuming - finish and open SplashScreenActivity");
            Intent splashActivity = new Intent(this, SplashScreenActivity.class);
            startActivity(splashActivity);
            finish();
        }
        else
        {
            sLog.d("Resuming after onCreate");
            mJustCreated = false;
        }
    }
}
