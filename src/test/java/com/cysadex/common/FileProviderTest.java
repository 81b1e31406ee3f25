/*
 * Checks the content URIs the app's FileProvider builds for two shared files, one in the external
 * cache and one under exports in the files directory. Each expected URI puts a named root,
 * external_cache or exports, under one authority, followed by the file's path below that root.
 */
package com.cysadex.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Files handed to other apps (error report logs, faxes, exported chats) go through the app's
 * declared file provider.
 */
@RunWith(RobolectricTestRunner.class)
public class FileProviderTest
{
    @Test
    public void sharesReportLogsAndExports()
    {
        Context context = RuntimeEnvironment.getApplication();

        // The test never creates logs.zip, so the URI must be built from the path alone; a file
        // directly in the external cache becomes external_cache/logs.zip.
        assertEquals("content://com.cysadex.cp.Gamma.fp/external_cache/logs.zip",
                     FileProvider.getUriForFile(context, new File(context.getExternalCacheDir(), "logs.zip")).toString());
        // The exports folder under the files directory doubles as the root name, giving
        // exports/chat.txt after the authority.
        assertEquals("content://com.cysadex.cp.Gamma.fp/exports/chat.txt",
                     FileProvider.getUriForFile(context, new File(context.getFilesDir(), "exports/chat.txt")).toString());
    }
}
