/*
 * Exercises RecentUsage through its FAILED_CALLS and MOS_SCORES kinds and its call-id shortening.
 * Twelve failed calls are added, and only the last ten must come back, oldest first, one per line.
 * The other kind must stay empty throughout.
 */
package com.cysadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The recent events that go into an error report: each kind keeps its own newest ten.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentUsageTest
{
    @Test
    public void keepsTheNewestTenOfEachKind()
    {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(RecentUsage.FAILED_CALLS.empty(context));

        for (int i = 1; i <= 12; i++)
        {
            RecentUsage.FAILED_CALLS.add(context, "call" + i + " 486");
        }

        String[] lines = RecentUsage.FAILED_CALLS.log(context).split("\n");
        assertEquals(10, lines.length);
        // Lines carry something before the entry, so only their endings are compared; call1 and
        // call2 have been dropped, leaving call3 first and call12 last.
        assertTrue(lines[0].endsWith(" call3 486"));
        assertTrue(lines[9].endsWith(" call12 486"));
        assertFalse(RecentUsage.FAILED_CALLS.empty(context));
        assertTrue(RecentUsage.MOS_SCORES.empty(context));
    }

    @Test
    public void shortensCallIdsToTheirLocalPart()
    {
        // The local part a84b4c76e66710 has 14 characters and the expected result is its first 12.
        // A short local part such as abc is kept whole, and an id with no @ comes back unchanged.
        assertEquals("a84b4c76e667", RecentUsage.shortenCallId("a84b4c76e66710@pc33.example.com"));
        assertEquals("abc", RecentUsage.shortenCallId("abc@host"));
        assertEquals("abc", RecentUsage.shortenCallId("abc"));
    }
}
