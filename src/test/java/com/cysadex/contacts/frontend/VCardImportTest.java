/*
 * Parses a three-card vCard string with VCardActivity.parse and turns the resulting ContactData
 * lists into CPContact objects through CPContact.fromData. The cards are a 3.0 card with a folded
 * line, a 2.1 card whose name is quoted-printable UTF-8, and a card that holds only a note.
 */
package com.cysadex.contacts.frontend;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.cysadex.contacts.CPContact;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A .vcf file given to VCardActivity becomes one CommPortal contact per card, in the form
 * ContactEditUtils.addNewContact stores.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardImportTest
{
    /**
     * Lines end in CRLF, and a line that starts with a space continues the one before it.
     * Unfolding joins "020 7946 0" and "018" into the single work number "020 7946 0018".
     */
    private static final String VCF =
        "BEGIN:VCARD\r\n" +
        "VERSION:3.0\r\n" +
        "N:Lee;Ann;;;\r\n" +
        "FN:Ann Lee\r\n" +
        "TEL;TYPE=CELL,PREF:+44 7700 900123\r\n" +
        "TEL;TYPE=WORK,VOICE:020 7946 0\r\n" +
        " 018\r\n" +
        "EMAIL;TYPE=INTERNET,WORK:ann@example.com\r\n" +
        "END:VCARD\r\n" +
        "BEGIN:VCARD\r\n" +
        "VERSION:2.1\r\n" +
        "FN;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Ren=C3=A9e\r\n" +
        "TEL;HOME:555 0100\r\n" +
        "END:VCARD\r\n" +
        "BEGIN:VCARD\r\n" +
        "VERSION:3.0\r\n" +
        "NOTE:nothing to import\r\n" +
        "END:VCARD\r\n";

    @Test
    public void eachCardWithDetailsBecomesACommPortalContact() throws Exception
    {
        List<ArrayList<ContactData>> cards = VCardActivity.parse(new StringReader(VCF));
        // There are two entries, not three, because the note-only card has no details to keep.
        assertEquals(2, cards.size());

        CPContact ann = CPContact.fromData(RuntimeEnvironment.getApplication(), null, cards.get(0));
        assertEquals("Ann", ann.getGivenName());
        assertEquals("Lee", ann.getFamilyName());
        assertEquals("+44 7700 900123", ann.getCellPhone());
        assertEquals("020 7946 0018", ann.getWorkPhone());
        // The PREF parameter on the CELL number makes Cell the preferred phone.
        assertEquals("Cell", ann.getPreferredPhone());
        assertEquals("ann@example.com", ann.getEmail1());

        CPContact renee = CPContact.fromData(RuntimeEnvironment.getApplication(), null, cards.get(1));
        // The quoted-printable FN value is decoded using its UTF-8 charset before it is compared.
        assertEquals("Ren\u00e9e", renee.getFullName());
        assertEquals("555 0100", renee.getHomePhone());
    }
}
