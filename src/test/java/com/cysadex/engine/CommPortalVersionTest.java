/*
 * Checks how CommPortalVersion orders, compares for equality and prints itself. Parts compare as
 * numbers, missing trailing parts count as zero, and equal versions work as the same HashMap key.
 */
package com.cysadex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Requests are grouped, and sent or not, by comparing CommPortal versions part by part.
 */
public class CommPortalVersionTest
{
    @Test
    public void comparesPartByPartAsNumbers()
    {
        assertTrue(new CommPortalVersion("9.1").compareTo(new CommPortalVersion("9.1.10.06")) < 0);
        // Parts compare as numbers, so 10 beats 9; a plain string comparison would put 9.9 last.
        assertTrue(new CommPortalVersion("9.10").compareTo(new CommPortalVersion("9.9")) > 0);
        assertEquals(0, new CommPortalVersion("9.5.10").compareTo(new CommPortalVersion("9.5.10.0")));

        Map<CommPortalVersion, String> buckets = new HashMap<CommPortalVersion, String>();
        buckets.put(new CommPortalVersion("9.1"), "a");
        assertEquals("a", buckets.get(new CommPortalVersion("9.1.0")));
        // toString keeps the text as given, including the leading zero in 06.
        assertEquals("9.1.10.06", new CommPortalVersion("9.1.10.06").toString());
    }
}
