package com.cysadex.engine;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.TimeUtils;
import com.cysadex.log.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * Represents an incoming <get_data> containing a Comm Portal call list. Local call list items are
 * removed and the new server items are added to the db.
 */
public class SICallList extends ServiceIndication
{
  private static final String CALL_LIST_SI_NAME_ALL = "CallList";
  private static final String CALL_LIST_SI_NAME_CFS = "Meta_Subscriber_CallLists";
  private static final Logger sLog = new Logger(SICallList.class);
  private final MailboxDBAdapter mDb;

  SICallList(EngineContextInterface engineContext,
             long mailboxId,
             String email,
             boolean cfs)
  {
    // The service indication name depends on cfs: the subscriber call-list name when true, the
    // general call list otherwise.
    super(cfs ? CALL_LIST_SI_NAME_CFS : CALL_LIST_SI_NAME_ALL,
          engineContext, mailboxId, email);
    mDb = mContext.getDb();
  }

  @Override
  public void processGetData(JSONObject responseData,
                             JSONObject headers,
                             boolean cfs) throws JSONException
  {
    sLog.i("Extracting call history from JSON");

    if (sLog.isLoggingDebug())
    {
      sLog.d(responseData.toString());
    }

    ContentValues cv = mDb.getMailboxDataContentValues(mMailboxId);
    // Server DateTime values are parsed in the mailbox's stored timezone. Locale.US keeps month
    // abbreviations English whatever the device locale. kk is hour 1-24.
    DateFormat dateformatDateTime = new SimpleDateFormat("dd MMM yy kk:mm:ss", Locale.US);;
    dateformatDateTime.setTimeZone(TimeZone.getTimeZone(cv.getAsString("timezone")));
    // The mailbox data must hold last_call_list_clear; a missing value fails when it is unboxed to
    // long.
    long lastClearCallList = cv.getAsLong("last_call_list_clear");

    mDb.removeLocalCallListItems();

    CommPortalPhoneNumberUtil phoneNumberUtil =
      KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
    // Call types: 1 = answered, 2 = dialled, 3 = missed, 4 = rejected
    Map<String, Integer> callTypes = new HashMap<String, Integer>();
    callTypes.put("AnsweredCalls", 1);
    callTypes.put("DialedCalls", 2);
    callTypes.put("MissedCalls", 3);
    callTypes.put("RejectedCalls", 4);
    // HashMap gives no fixed key order, so call classes arrive in any order. The duplicate check
    // handles either order, dropping or removing the incoming leg.
    Set<String> callClasses = callTypes.keySet();

    Iterator<String> it = callClasses.iterator();
    HashSet<ContentValues> callsToAdd = new HashSet<ContentValues>();
    int entriesCount = 0;
    // This is the latest end time of the remaining stored calls, or 0 when none exist, so that
    // test then passes for every call.
    long lastEndTime = getLastCallListEntryEndTime();

    while (it.hasNext())
    {
      String callClass = it.next();

      // A JSONException abandons only the rest of this call class. That includes a missing
      // DateTime from getString. The other classes are still read.
      try
      {
        // Some of the classes of calls may be missing from the response
        if (!responseData.has(callClass))
        {
          continue;
        }

        JSONArray jsonCalls = responseData.getJSONObject(callClass).getJSONArray("Call");
        int totalCalls = jsonCalls.length();

        for (int i = 0; i < totalCalls; ++i)
        {
          try
          {
            // This counts every entry seen, including skipped or unparsable ones. It is used only
            // for the final log line.
            ++entriesCount;
            JSONObject call = jsonCalls.getJSONObject(i);
            ContentValues callData = new ContentValues(8);
            String directoryNumber = call.optString("DirectoryNumber");
            // A missing Duration counts as zero length.
            String duration = call.optString("Duration", "00:00:00");
            int durationMillis = TimeUtils.convertHHMMSSToMillis(duration);
            long datetime = dateformatDateTime.parse(call.getString("DateTime")).getTime();

            // 1. If the start time of the call is on or before the last clear time, we don't
            //    want to add it
            // 2. If the end time of the call is before or equal to the end time of the last
            //    stored call, we don't want to add it
            // 3. If neither of those conditions are met, add the call.
            if (datetime + durationMillis > lastEndTime && datetime > lastClearCallList)
            {
              String formattedDirectoryNumber =
                phoneNumberUtil.maybeFixBrokenInternationalisedNumber(directoryNumber);
              callData.put("mailbox_id", mMailboxId);
              callData.put("dn_dial",
                           phoneNumberUtil.formatNumberToStore(formattedDirectoryNumber));
              callData.put("cp_name", call.optString("Name"));
              callData.put("cp_message_id", call.optString("MessageUID"));
              callData.put("datetime", datetime);
              callData.put("duration", durationMillis);
              callData.put("type", callTypes.get(callClass));
              callData.put("is_server", 1);

              // Duplicates are looked for only among calls in this batch, not among rows already
              // stored.
              if (!checkForCTDDuplicates(callsToAdd, callData))
              {
                callsToAdd.add(callData);
              }
            }
          }
          catch (ParseException e)
          {
            sLog.exception("Exception parsing call list entry", e);
          }
        }
      }
      catch (JSONException e)
      {
        sLog.e("Error parsing JSON for " + callClass + ": " + e);
      }
    }

    // Pruning runs before the insert, so this pass ages out only entries already stored.
    removeYearOldCalls();
    mDb.addCallListEntries(callsToAdd);

    sLog.i("Call list has changed - broadcast, new entries: ", callsToAdd.size());
    // The broadcast is sent even when no entries were added.
    Intent i = new Intent("com.cysadex.cp.Gamma.CALL_LIST_CHANGED");
    LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(mContext);
    bcm.sendBroadcast(i);

    sLog.i("Extracted call history from JSON, entries: ", entriesCount);
  }

  /**
   * Checks whether a new call log entry about to be added is a click-to-dial duplicate for an
   * already existing call log entry.
   *
   * For a click-to-dial call, two call log entries will be created - one will
   * be an incoming call to the user's client and the other will be an outgoing call from the
   * user's handset.
   *
   * We make this determination based on the following:
   * - Do both calls involve the same directory number?
   * - Do both calls end at the same time (to within a tolerance), or does a zero-duration call
   *   start during the other call?
   *
   * If the new call is an incoming call that duplicates an existing outgoing call, return true.
   *
   * If the new call is an outgoing call that duplicates an existing incoming call, remove the
   * incoming call.
   * @return True if the specified call log entry is a click-to-dial duplicate of a call already
   * present in the call list, false otherwise.
   */
  private Boolean checkForCTDDuplicates(HashSet<ContentValues> existingCalls,
                                        ContentValues newCallValues)
  {
    sLog.d("checkForCTDDuplicates");
    // type, duration and datetime are unboxed without null checks; processGetData always sets
    // them.
    int newCallType = (Integer)newCallValues.get("type");
    String newCallDn = (String)newCallValues.get("dn_dial");

    // Only answered (1) or dialled (2) calls with a DN can be CTD duplicates
    if (((newCallType == 1) ||
         (newCallType == 2)) &&
        (newCallDn != null) &&
        (newCallDn.length() > 0))
    {
      long newCallStart = (Long)newCallValues.get("datetime");
      int newCallDuration = (Integer)newCallValues.get("duration");
      // Start and duration are in milliseconds, so end is too.
      long newCallEnd = newCallStart + newCallDuration;

      sLog.d("new call type = ", newCallType,
             " start = ", newCallStart,
             ", duration = ", newCallDuration,
             ", end = ", newCallEnd);

      Iterator<ContentValues> it = existingCalls.iterator();
      boolean ctdDuplicate = false;

      // The loop does not stop at the first match. One outgoing call can remove several matching
      // incoming calls.
      while (it.hasNext())
      {
        ContentValues checkCall = it.next();

        if (newCallDn.equals((String)checkCall.get("dn_dial")))
        {
          // These are calls to the same number.
          int checkCallType = (Integer)checkCall.get("type");
          long checkCallStart = (Long)checkCall.get("datetime");
          int checkCallDuration = (Integer)checkCall.get("duration");
          long checkCallEnd = checkCallStart + checkCallDuration;

          sLog.d("old call type = ", checkCallType,
                 " start = ", checkCallStart,
                 ", duration = ", checkCallDuration,
                 ", end = ", checkCallEnd);

          // Calls match if they:
          // Have an end time within 2 seconds
          // OR one call has zero duration and starts during the other call
          if (
              (java.lang.Math.abs(newCallEnd - checkCallEnd) <= 2000) ||
              ((checkCallDuration == 0) && (checkCallStart > newCallStart) && (checkCallStart < newCallEnd)) ||
              ((newCallDuration == 0) && (newCallStart > checkCallStart) && (newCallStart < checkCallEnd))
             )
          {
            sLog.d("Call log ", checkCall.get("cp_message_id"),
                   " matches call log ", newCallValues.get("cp_message_id"),
                   " for DN and end time");

            // Two matching calls of the same type are both kept.
            if ((newCallType == 1) &&
                (checkCallType == 2))
            {
              sLog.i("Don't log incoming call - it's a CTD duplicate");
              ctdDuplicate = true;
            }
            else if ((newCallType == 2) &&
                     (checkCallType == 1))
            {
              sLog.i("Delete incoming call log - it's a CTD duplicate");
              // Removing through the iterator keeps the iteration over existingCalls valid.
              it.remove();
            }
          }
        }
      }

      return ctdDuplicate;
    }
    return false;
  }

  private void removeYearOldCalls()
  {
    // Remove items older than a year
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.YEAR, -1);
    long time = cal.getTimeInMillis();
    mDb.removeOutdatedCallListItems(time);
  }

  private long getLastCallListEntryEndTime()
  {
    long maxtime = 0;
    // Integer.MAX_VALUE asks for every row, so the maximum covers the whole list. A null or empty
    // cursor leaves the result at 0.
    try (Cursor callList = mDb.getCallList(mMailboxId, Integer.MAX_VALUE))
    {
      if (callList != null)
      {
        if (callList.moveToFirst())
        {
          int indexDatetime = callList.getColumnIndex("datetime");
          int indexDuration = callList.getColumnIndex("duration");

          do
          {
            long datetime = callList.getLong(indexDatetime);
            long duration = callList.getLong(indexDuration);
            // The end is derived the same way as in processGetData: start plus duration in
            // milliseconds.
            long endtime = datetime + duration;

            if (endtime > maxtime)
            {
              maxtime = endtime;
            }
          }
          while (callList.moveToNext());
        }
      }
    }
    return maxtime;
  }
}
