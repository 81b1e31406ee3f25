/*
 * Checks that AboutActivity shows the version line and loads the about and licence pages from the
 * app's assets into two WebViews. Binding to AccessionService is made to fail, so the screen must
 * set up without the service.
 */
package com.cysadex.settings.frontend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The About screen shows the version and build from the manifest, and the about and licence pages
 * that ship in the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest
{
    @Test
    public void showsTheVersionAndTheAboutAndLicencePages()
    {
        Application app = RuntimeEnvironment.getApplication();
        // declareComponentUnbindable makes bindService for this component return false.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AccessionService.class));

        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // The expected text ties the format to versionName 1.0 and versionCode 1 of the manifest
        // under test.
        assertEquals("Version 1.0 (build 1)",
                     ((TextView) activity.findViewById(R.id.aboutVersion)).getText().toString());
        WebView about = activity.findViewById(R.id.aboutWebView);
        WebView licence = activity.findViewById(R.id.licenseWebView);
        assertEquals("file:///android_asset/html/about.html", shadowOf(about).getLastLoadedUrl());
        assertEquals("file:///android_asset/html/license.html", shadowOf(licence).getLastLoadedUrl());
    }
}
