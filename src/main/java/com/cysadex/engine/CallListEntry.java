package com.cysadex.engine;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.cysadex.common.NativeCallLogUtils;
import com.cysadex.contacts.ChatLookupUtils;
import com.cysadex.contacts.ContactNameNumber;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.im.JidPresence;
import com.cysadex.im.LocalizedPresence;

import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * An entry in the call list.
 */
public class CallListEntry {

    /**
     * This is a list because a single phone number may be associated with multiple
     * contacts
     */
    public final List<ContactNameNumber> contactNames;
    /**
     * Phone number originally used for call
     */
    public final String number;
    /**
     * Name of the call as given by the server
     */
    public final String serverName;
    /**
     * Type of call
     */
    public final int type;
    /**
     * Date of call in msecs since epoch
     */
    public final long date;
    /**
     * List of presences matching the number.
     */
    public final List<JidPresence> presence;
    /**
     * Is this from the server call log, or on the phone?
     */
    public final boolean isServer;
    /**
     * Unique ID for this entry within this call log
     */
    public final int id;
    /**
     * The message ID of this call
     */
    public final String messageId;

    /**
     * Duration of the call.
     */
    public final long duration;

    /**
     * Private; use the factory methods.
     */
    private CallListEntry(String number,
                          List<ContactNameNumber> contactNames,
                          String serverName,
                          int type,
                          long date,
                          List<JidPresence> presence,
                          boolean isServer,
                          int id,
                          String messageId,
                          long duration) {
        // The lists are stored as the references passed in, so later changes to them show through
        // this entry.
        this.contactNames = contactNames;
        this.number = number;
        this.serverName = serverName;
        this.type = type;
        this.date = date;
        this.presence = presence;
        this.isServer = isServer;
        this.id = id;
        this.messageId = messageId;
        this.duration = duration;
    }

    @Override
    public String toString() {
        // Contact names, presence, messageId and duration are left out of this text.
        return "<CallListEntry serverName:" + serverName + " number:" + number + " type:" + type + " date:" + date + " isServer:" + isServer + " id:" + id + ">";
    }

    /**
     * Called with a cursor over the app's call list table
     * @param context Context
     * @param cursor currently pointing at an item
     * @param presenceStates cache of presence states used for the lookup
     * @return initialized CallListEntry
     */
    public static CallListEntry fromCursor(Context context, Cursor cursor, HashMap<String, LocalizedPresence> presenceStates) {
        // The cursor must expose dn_dial, cp_name, type, datetime, is_server, _id, cp_message_id
        // and duration.
        final String number = cursor.getString(cursor.getColumnIndex("dn_dial"));
        final List<ContactNameNumber> contactNames = KoinJavaComponent.<ContactNumberUtils>get(ContactNumberUtils.class).namesFromNumber(number);
        // The same presenceStates map is passed for every row of one load, so lookups can share
        // cached presence states.
        final List<JidPresence> presence = KoinJavaComponent.<ChatLookupUtils>get(ChatLookupUtils.class).presenceFromNumber(number, presenceStates);
        // is_server is stored as an integer. Only 1 marks a server entry, and any other value
        // means a phone entry.
        return new CallListEntry(number,
                                 contactNames,
                                 cursor.getString(cursor.getColumnIndex("cp_name")),
                                 cursor.getInt(cursor.getColumnIndex("type")),
                                 cursor.getLong(cursor.getColumnIndex("datetime")),
                                 presence,
                                 cursor.getInt(cursor.getColumnIndex("is_server")) == 1,
                                 cursor.getInt(cursor.getColumnIndex("_id")),
                                 cursor.getString(cursor.getColumnIndex("cp_message_id")),
                                 cursor.getLong(cursor.getColumnIndex("duration")));
    }

    /**
     * Called with a cursor for this phone, which must be of CallLog.
     * @param context Context
     * @param cursor currently pointing at an item
     * @param showUnsupportedTypes if false, we return null for unsupported types
     * @return initialized CallListEntry
     */
    public static CallListEntry fromNativeCursor(Context context, Cursor cursor, boolean showUnsupportedTypes) {
        // Maps the platform call type to the app's type. -1 marks a type the app does not support.
        int type = NativeCallLogUtils.callTypeAndroidToAccession(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)));
        // Stays null for an unsupported type unless showUnsupportedTypes is true. Callers must
        // handle a null result.
        CallListEntry callListEntry = null;
        // -1 marks an unsupported call type
        if (type != -1 || showUnsupportedTypes) {
            final String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            final List<ContactNameNumber> contactNames = KoinJavaComponent.<ContactNumberUtils>get(ContactNumberUtils.class).namesFromNumber(number);
            // No shared presence cache here, so each native entry does its own lookup.
            final List<JidPresence> presence = KoinJavaComponent.<ChatLookupUtils>get(ChatLookupUtils.class).presenceFromNumber(number, null);
            // Native entries always have an empty serverName and isServer false. The messageId is
            // the row _ID as decimal text, for example _ID 42 gives "42".
            callListEntry = new CallListEntry(number,
                                              contactNames,
                                              "",
                                              type,
                                              cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)),
                                              presence,
                                              false,
                                              cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID)),
                                              Integer.toString(cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID))),
                                              NativeCallLogUtils.durationAndroidToAccession(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION))));
        }
        return callListEntry;
    }
}
