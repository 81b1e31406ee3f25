/*
 * Checks that ContactNameComparator puts the entry flagged true ahead of the others and then
 * orders by name, and that ContactDisplayUtils shows a list as its first name plus a count of the
 * rest. The display checks reuse the sorted list, so they only hold if the sort put Yan first.
 */
package com.cysadex.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;

/**
 * The names found for a number or chat address are ordered CommPortal contacts first, then by
 * name, and shown as the first name plus a count of the others.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactNamesTest
{
    @Test
    public void namesSortCommPortalFirstAndDisplayTheFirstWithTheOthersCounted()
    {
        // Only Yan has the last flag set to true, so Yan must lead even though by name alone it
        // would come last.
        List<ContactNameNumber> names = new ArrayList<>(Arrays.asList(
                new ContactNameNumber("zoe", "Mobile", 3L, "key3", false),
                new ContactNameNumber("Yan", "Work", 2L, "key2", true),
                new ContactNameNumber("Al", "Home", 1L, "key1", false)));
        Collections.sort(names, new ContactNameComparator());
        // The expected order is Yan by its flag, then Al before zoe by name.
        assertEquals(Arrays.asList("Yan", "Al", "zoe"),
                     Arrays.asList(names.get(0).getName(), names.get(1).getName(), names.get(2).getName()));

        ContactDisplayUtils displayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
        // An empty list gives null, not an empty string.
        assertNull(displayUtils.getContactNameDisplayString(Collections.<ContactName>emptyList()));
        assertEquals("Yan", displayUtils.getContactNameDisplayString(names.subList(0, 1)));
        assertEquals("Yan and 1 other", displayUtils.getContactNameDisplayString(names.subList(0, 2)));
        assertEquals("Yan and 2 others", displayUtils.getContactNameDisplayString(names));
    }
}
