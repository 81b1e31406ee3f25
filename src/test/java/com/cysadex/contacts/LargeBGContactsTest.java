/*
 * Feeds LargeBGContactManager two directory lists in a row, each as a JSON array, and checks after
 * each sync which national numbers resolve to names. The second list replaces the first instead of
 * merging with it. A renamed line takes its new name, and a line left out no longer resolves.
 */
package com.cysadex.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;

/**
 * The business group directory sent by CommPortal is stored in the app's contacts provider and
 * numbers are looked up in it.
 */
@RunWith(RobolectricTestRunner.class)
public class LargeBGContactsTest
{
    /**
     * Builds one directory line with the keys Name, DirectoryNumber and IntercomDialingCode, the
     * last left empty.
     */
    private static JSONObject line(String name, String number) throws Exception
    {
        return new JSONObject().put("Name", name)
                               .put("DirectoryNumber", number)
                               .put("IntercomDialingCode", "");
    }

    @Test
    public void syncAddsRenamesAndRemovesDirectoryEntries() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // The manager that syncs is taken from Koin, while lookups go through the static finder
        // with the same context.
        LargeBGContactManager manager = KoinJavaComponent.get(LargeBGContactManager.class);

        manager.syncAccessionBGContacts(context, new JSONArray().put(line("Ann Lee", "5550101"))
                                                                .put(line("Bob Roe", "5550102")));
        assertEquals("Ann Lee", LargeBGContactManager.findNameFromNationalNumber(context, "5550101"));
        assertEquals("Bob Roe", LargeBGContactManager.findNameFromNationalNumber(context, "5550102"));
        // A number that was never synced gives null, not an empty name.
        assertNull(LargeBGContactManager.findNameFromNationalNumber(context, "5550199"));

        // The next sync renames one line and drops the other.
        manager.syncAccessionBGContacts(context, new JSONArray().put(line("Ann Smith", "5550101")));
        assertEquals("Ann Smith", LargeBGContactManager.findNameFromNationalNumber(context, "5550101"));
        assertNull(LargeBGContactManager.findNameFromNationalNumber(context, "5550102"));
    }
}
