package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ServiceIndication to get the user's account settings. Right now we are only really interested in the timezone.
 */
public class SIAccountSettings extends ServiceIndication
{
    SIAccountSettings(EngineContextInterface context, long mailboxId, String mailboxNumber)
    {
        super("SubscriberAccountSettings", context, mailboxId, mailboxNumber);
        mDb = context.getDb();
    }

    private static final Logger sLog = new Logger(SIAccountSettings.class);

    @Override
    public void processGetData(JSONObject settings, JSONObject mailboxData, boolean pushSupported) throws JSONException
    {
        // If "Timezone" is missing, getString throws. Nothing is saved and the existing parser is
        // kept.
        String timezone = settings.getString("Timezone");

        sLog.d("timezone is ",timezone);

        ContentValues values = new ContentValues(1);
        values.put("timezone", timezone);
        // The timezone is stored in the database before the in-memory parser is replaced.
        mContext.getMailboxManager().getMailbox(mMailboxId).saveValues(mDb, values);
        mDateParser = new DateParser(timezone);
    }

    /**
     * Parse a date returned from the server, using the timezone information that we got from the server.
     * @param dateStr The date from the server.
     * @return A Java timestamp.
     */
    long parseDate(String dateStr)
    {
        // mDateParser is only set by processGetData, so calling this first throws
        // NullPointerException.
        return mDateParser.parse(dateStr);
    }

    /**
     * Helper that can parse dates from the server.
     */
    DateParser mDateParser;

    private final MailboxDBAdapter mDb;
}
