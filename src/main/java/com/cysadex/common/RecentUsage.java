package com.cysadex.common;

import android.content.Context;

import com.cysadex.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lists of the most recent events of each kind, kept in the preferences so that they survive a
 * restart and can be included in an error report.
 */
public enum RecentUsage
{
    MOS_SCORES,
    FAILED_CALLS,
    SENT_IMS,
    FAILED_IMS,
    NETWORKS;

    private static final Logger sLog = new Logger(RecentUsage.class);

    // The number of events kept in each list; adding one more drops the oldest.
    private static final int MAX_ENTRIES = 10;

    // The number of characters of a SIP call ID that is kept, enough to find the call in the logs.
    private static final int SHORT_CALL_ID_LENGTH = 12;

    private String getPrefName()
    {
        return "com.cysadex.cp.Gamma.RecentUsage." + name();
    }

    private JSONArray read(Context context)
    {
        try
        {
            return new JSONArray(Constants.getString(context, getPrefName(), "[]"));
        }
        catch (JSONException e)
        {
            sLog.exception("Unreadable recent usage " + name(), e);
            return new JSONArray();
        }
    }

    /**
     * Adds an event, stamped with the current time, to the end of this list.
     */
    public synchronized void add(Context context, String event)
    {
        JSONArray entries = read(context);
        JSONArray kept = new JSONArray();
        for (int i = Math.max(0, entries.length() - MAX_ENTRIES + 1); i < entries.length(); i++)
        {
            kept.put(entries.optString(i));
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        kept.put(time + " " + event);
        Constants.putString(context, getPrefName(), kept.toString());
    }

    /**
     * @return true if no event of this kind has been recorded
     */
    public boolean empty(Context context)
    {
        return read(context).length() == 0;
    }

    /**
     * @return the recorded events, oldest first, one per line
     */
    public String log(Context context)
    {
        JSONArray entries = read(context);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < entries.length(); i++)
        {
            result.append(entries.optString(i)).append("\n");
        }
        return result.toString();
    }

    /**
     * Shortens a SIP call ID to its first characters, leaving out any host part.
     */
    public static String shortenCallId(String callId)
    {
        int at = callId.indexOf('@');
        String local = (at >= 0) ? callId.substring(0, at) : callId;
        return (local.length() > SHORT_CALL_ID_LENGTH) ? local.substring(0, SHORT_CALL_ID_LENGTH) : local;
    }
}
