/*
 * Seeds the IM database with six roster contacts, each with a fixed presence mode and status text,
 * and twenty-two chat messages spread among them at fixed timestamps. fillIM writes the contacts
 * first and then the messages, which refer to contacts by the same JID strings. Each helper builds
 * one ContentValues row and inserts it directly into the table named by IMDBDefinition.
 */
package com.cysadex.im;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.cysadex.log.Logger;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Creates sample IM messages and contacts.
 */
public class SampleIMCreator {
    private static final Logger sLog = new Logger(SampleIMCreator.class);

    /**
     * Only static members exist here, and the private constructor prevents instances.
     */
    private SampleIMCreator() { }

    /**
     * Fills the IM database with sample contacts and messages at fixed timestamps.
     */
    public static void fillIM(SQLiteDatabase db) {
        sLog.i("Creating Sample IM contacts and messages");
        final String ALAN = "alan.fisher@example.com";
        final String HELEN = "hcarter@example.com";
        final String OWEN = "owen.marsh@example.com";
        final String VICTOR = "victor.lane@example.com";
        final String SIMON = "s.hale@example.com";
        final String GRACE = "grace.marsh@example.com";

        // The presence mode is stored as the Presence.Mode ordinal, the form that
        // LocalizedPresence.derivePresence later indexes back into Presence.Mode.values(), so a
        // change in the enum's order would change which mode each row decodes to.
        newContact(db, ALAN, "Alan Fisher", Presence.Mode.available.ordinal(), "Available");
        newContact(db, HELEN, "Helen Carter", Presence.Mode.available.ordinal(), "Brownies in the 1st floor kitchen");
        newContact(db, OWEN, "Owen Marsh", Presence.Mode.xa.ordinal(), "In a meeting");
        newContact(db, VICTOR, "Victor Lane", Presence.Mode.dnd.ordinal(), "Do not disturb");
        newContact(db, SIMON, "Simon Hale", Presence.Mode.chat.ordinal(), "Looking forward to the game tonight");
        newContact(db, GRACE, "Grace Marsh", Presence.Mode.away.ordinal(), "Away");

        // Spread chat among the new contacts
        final int OUTGOING = 1;
        // Direction codes written to the dir column: 1 for outgoing and 2 for incoming.
        final int INCOMING = 2;
        // The second argument becomes remote_id and runs from 1 to 22 without repeats. Within each
        // contact the timestamps increase, so each conversation reads in order.
        newMessage(db, 1, ALAN, INCOMING, 1391853480000L, "Hey");
        newMessage(db, 2, ALAN, INCOMING, 1391853660000L, "We still need to discuss the presentation.");
        newMessage(db, 3, ALAN, OUTGOING, 1391854020000L, "Let's meet up for lunch at the canteen.");
        newMessage(db, 4, ALAN, OUTGOING, 1391854140000L, "I'll bring the files with me");
        newMessage(db, 5, HELEN, INCOMING, 1391852520000L, "I've found a few things I'd like you to correct on the spec.");
        newMessage(db, 6, HELEN, INCOMING, 1391852700000L, "Are you free for a chat?");
        newMessage(db, 7, OWEN, OUTGOING, 1391851620000L, "How was the vacation?");
        newMessage(db, 8, OWEN, INCOMING, 1391851680000L, "Sorry, just on my way into a meeting. Talk afterwards.");
        newMessage(db, 9, OWEN, OUTGOING, 1391851740000L, "When will you be available later?");
        newMessage(db, 10, VICTOR, INCOMING, 1391683680000L, "I sent the spec to Helen today.");
        newMessage(db, 11, VICTOR, INCOMING, 1391683800000L, "She should get back to hopefully tomorrow.");
        newMessage(db, 12, VICTOR, INCOMING, 1391790420000L, "Have you spoken with Helen yet?");
        newMessage(db, 13, SIMON, OUTGOING, 1391785140000L, "Grace and I will be needing tickets to NY for next week");
        newMessage(db, 14, SIMON, INCOMING, 1391785380000L, "Sure. When exactly?");
        newMessage(db, 15, SIMON, OUTGOING, 1391785500000L, "We need to be there on Thursday, so I guess for Wednesday should be fine");
        newMessage(db, 16, SIMON, INCOMING, 1391785740000L, "Ok. I will have the tickets ready when you come by the office in the morning");
        newMessage(db, 17, SIMON, OUTGOING, 1391785980000L, "Speak tomorrow");
        newMessage(db, 18, GRACE, INCOMING, 1391615400000L, "NY is a go. They'd like us to fly out next week.");
        newMessage(db, 19, GRACE, OUTGOING, 1391615520000L, "Brilliant. I'll sort out everything tomorrow.");
        newMessage(db, 20, GRACE, OUTGOING, 1391615880000L, "I'm heading home for the day.");
        newMessage(db, 21, GRACE, INCOMING, 1391616420000L, "Have a nice evening.");
        newMessage(db, 22, GRACE, INCOMING, 1391685120000L, "When you get back can you give Simon a ring about the tickets?");
    }

    /**
     * Every sample message is stored as an acknowledged, delivered IM message, and the capacity of
     * 8 matches the eight columns put below.
     */
    private static void newMessage(SQLiteDatabase db, int num, String jid, int dir, long date, String text) {
        ContentValues messageData = new ContentValues(8);
        messageData.put("remote_jid", jid);
        messageData.put("type", IMDBDefinition.ItemTable.TYPE_IM_MESSAGE);
        messageData.put("text", text);
        messageData.put("dir", dir);
        messageData.put("date", date);
        messageData.put("acked", IMDBDefinition.ItemTable.ACK_YES);
        messageData.put("delivery_state", IMDBDefinition.ItemTable.DELIVERY_STATE_DELIVERED);
        messageData.put("remote_id",  num);
        db.insert(IMDBDefinition.ItemTable.TABLE.getName(), null, messageData);
    }

    /**
     * Each contact gets a two-way subscription type, stored as the RosterPacket.ItemType ordinal,
     * and STATUS_NONE; the capacity of 7 matches the seven columns put below.
     */
    private static void newContact(SQLiteDatabase db, String jid, String name, int mode, String status) {
        ContentValues rosterData = new ContentValues(7);
        rosterData.put("user", jid);
        rosterData.put("name", name);
        rosterData.put("type", RosterPacket.ItemType.both.ordinal());
        rosterData.put("status", IMDBDefinition.RosterTable.STATUS_NONE);
        rosterData.put("presence_type", Presence.Type.subscribed.toString());
        rosterData.put("presence_mode", mode);
        // When these rows are read through LocalizedPresence, the status text is appended to the
        // localized presence text only if it contains a hyphen, and none of the sample strings do.
        rosterData.put("presence_status", status);
        db.insert(IMDBDefinition.RosterTable.TABLE.getName(), null, rosterData);
    }
}
