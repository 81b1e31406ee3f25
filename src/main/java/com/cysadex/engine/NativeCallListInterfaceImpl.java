/*
 * Connects the app's call list to the Android system call log. Recent calls are read through the
 * call log content provider into CallListEntry objects, and the newest read is cached on the
 * matching Mailbox. Entries can also be inserted after conversion, or every row deleted. A local
 * CALL_LIST_CHANGED broadcast goes out after each addEntryToCallList call and whenever the
 * observed call log changes. The observer is created and registered at most once until it is
 * unregistered, and both steps hold the instance lock. getCachedCallList returns whatever
 * getCallList last stored, without querying the provider.
 */
package com.cysadex.engine;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.calllog.CallListInterface;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.NativeCallLogUtils;
import com.cysadex.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NativeCallListInterfaceImpl implements CallListInterface
{
  private static final Logger sLog = new Logger(NativeCallListInterfaceImpl.class);

  /**
   * The row limit is appended as text, so the provider itself returns at most that many rows,
   * newest first; a limit of 50 gives "date DESC LIMIT 50".
   */
  private static final String CALL_LOG_ORDER_AND_LIMIT = "date DESC LIMIT ";
  /**
   * Only these columns are fetched, so the cursor handed to CallListEntry.fromNativeCursor holds
   * no others.
   */
  private static final String[] CALL_LOG_COLUMNS = {CallLog.Calls._ID,
                                                                CallLog.Calls.NUMBER,
                                                                CallLog.Calls.DATE,
                                                                CallLog.Calls.DURATION,
                                                                CallLog.Calls.TYPE};
  private final EngineContext mContext;
  /**
   * Non-null only while registered with the content resolver; read and written only under this
   * object's lock.
   */
  private CallLogContentObserver mCallLogContentObserver;

  NativeCallListInterfaceImpl(EngineContext engineContext)
  {
    mContext = engineContext;
  }

  /**
   * Register an observer that will watch for changes on the native call log
   */
  @Override
  public void registerCallListObserver()
  {
    // The lock makes the null check and the registration one step, so concurrent calls cannot
    // register two observers.
    synchronized(this)
    {
      if (mCallLogContentObserver == null)
      {
        // The handler is bound to the main looper, so onChange runs on the main thread. Passing
        // true also reports changes to individual row URIs under CONTENT_URI.
        mCallLogContentObserver = new CallLogContentObserver(new Handler(mContext.getMainLooper()));
        mContext.getContentResolver()
                .registerContentObserver(CallLog.Calls.CONTENT_URI,
                                         true,
                                         mCallLogContentObserver);
      }
    }
  }

  @Override
  public void unregisterCallListObserver()
  {
    synchronized(this)
    {
      if (mCallLogContentObserver != null)
      {
        mContext.getContentResolver()
                .unregisterContentObserver(mCallLogContentObserver);
        // Resetting to null lets a later registerCallListObserver call register a fresh observer.
        mCallLogContentObserver = null;
      }
    }
  }

  @Override
  public List<CallListEntry> getCallList(long mailboxID, int startRead)
  {
    Mailbox mailbox = mContext.getMailboxManager().getMailbox(mailboxID);
    List<CallListEntry> list = null;
    if (mailbox != null)
    {
      // The query and the store both run under the mailbox's cache lock, so two refreshes of the
      // same mailbox cannot interleave.
      synchronized (mailbox.mCachedCallListLock)
      {
        list = getCallListFromDb(startRead);
        if (list != null)
        {
          mailbox.mCachedCallList = list;
        }
      }
    }
    // Null when the mailbox ID is unknown; otherwise the freshly read list, which may be empty.
    return list;
  }

  private List<CallListEntry> getCallListFromDb(int limit)
  {
    return getCallListFromDb(limit, false);
  }

  /**
   * escapeCharacters is passed straight to CallListEntry.fromNativeCursor; only dumpCallList sets
   * it to true.
   */
  private List<CallListEntry> getCallListFromDb(int limit, boolean escapeCharacters)
  {
    ArrayList<CallListEntry> cachedCallList = new ArrayList<CallListEntry>(0);

    // Try-with-resources closes the cursor even when building an entry throws.
    try(Cursor cur = ManagedCursor.query(mContext.getContentResolver(),
                                                       CallLog.Calls.CONTENT_URI,
                                                       CALL_LOG_COLUMNS,
                                                       null,
                                                       null,
                                                       CALL_LOG_ORDER_AND_LIMIT + Integer.toString(limit)))
    {
      if (cur != null)
      {
        cachedCallList.ensureCapacity(cur.getCount());

        // Rows for which fromNativeCursor returns null are skipped and not counted, so the result
        // can hold fewer entries than the limit.
        while (cur.moveToNext() && (cachedCallList.size() < limit))
        {
          sLog.d("Add call log ", cachedCallList.size() + 1);

          CallListEntry entry = CallListEntry.fromNativeCursor(mContext, cur, escapeCharacters);

          if (entry != null)
          {
             sLog.d("Adding: " + entry.toString());
             cachedCallList.add(entry);
          }
        }
      }
    }
    return cachedCallList;
  }

  /**
   * Get the currently cached list of <code>CallListEntry</code> objects
   *
   * @return the cached list of calls
   */
  @Override
  public List<CallListEntry> getCachedCallList(long mailboxID)
  {
    List<CallListEntry> list = null;
    Mailbox mailbox = mContext.getMailboxManager().getMailbox(mailboxID);
    if (mailbox != null)
    {
      list = mailbox.mCachedCallList;
    }
    return list;
  }


  @Override
  public void clearCallList(long mailboxId)
  {

    // A null selection deletes every row of the system call log.
    int ret = mContext.getContentResolver()
                      .delete(CallLog.Calls.CONTENT_URI,
                      null,
                      null);

    sLog.i("Deleted ", ret, " rows from call log");

  }

  @Override
  public void addEntryToCallList(ContentValues values)
  {
    // Assumes "type" holds an Integer. The converter returns -1 for a type with no Android
    // equivalent, and in that case no row is inserted.
    Integer accessionNativeCallType = (Integer) values.get("type");
    int androidNativeCallType = NativeCallLogUtils.callTypeAccessionToAndroid(accessionNativeCallType);

    if (androidNativeCallType != -1)
    {
      // Can convert type.
      ContentValues contentValues = new ContentValues(6);
      String number = (String) values.get("dn_dial");
      if (number != null)
      {
        contentValues.put(CallLog.Calls.NUMBER, number);
      }
      else
      {
        // The native call log uses the number column, which isn't null, so use an empty string if
        // the number wasn't found, and set presentation to indicate that the number is
        // unavailable.
        contentValues.put(CallLog.Calls.NUMBER, "");
        // Marks the empty number as unknown, so the row is not shown as a dialable number.
        contentValues.put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_UNKNOWN);
      }
      contentValues.put(CallLog.Calls.DATE,
                        (Long) values.get("datetime"));
      // Unboxing "duration" throws NullPointerException if the key is missing.
      contentValues.put(CallLog.Calls.DURATION,
                        NativeCallLogUtils.durationAccessionToAndroid(
                                                        ((Long) values.get("duration")).longValue()));
      contentValues.put(CallLog.Calls.TYPE, androidNativeCallType);
      // NEW set to 1 marks the inserted call as not yet seen in the system log.
      contentValues.put(CallLog.Calls.NEW, 1);


      mContext.getContentResolver()
              .insert(CallLog.Calls.CONTENT_URI,
                      contentValues);
    }

    // Runs even when the type could not be converted and nothing was inserted.
    callListChanged();
  }

  private void callListChanged()
  {
    Intent callListRefreshIntent = new Intent("com.cysadex.cp.Gamma.CALL_LIST_CHANGED");
    // A local broadcast reaches only receivers registered in this app's process.
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(callListRefreshIntent);
  }

  @Override
  public void dumpCallList(long mailboxID)
  {
    // Integer.MAX_VALUE makes the sort clause "date DESC LIMIT 2147483647", which reads the whole
    // log with escaping turned on.
    List<CallListEntry> dbList = getCallListFromDb(Integer.MAX_VALUE, true);
    sLog.i("********************* DUMP CALL LOG BEGIN **********************");
    // Locale.ENGLISH keeps the digits in the timestamps ASCII whatever the device locale is.
    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    sLog.i("Database Call Log (", dbList.size(), " entries)");
    for (CallListEntry callListEntry : dbList)
    {
      sLog.i("  ", callListEntry, "  ", timeFormat.format(callListEntry.date));
    }

    List<CallListEntry> cachedList = getCachedCallList(mailboxID);
    if (cachedList != null)
    {
      sLog.i("Cached Call Log (", cachedList.size(), " entries)");
      for (CallListEntry callListEntry : cachedList)
      {
        sLog.i("  ", callListEntry, "  ", timeFormat.format(callListEntry.date));
      }
    }
    else
    {
      sLog.i("Cached Call Log is null");
    }

    long mostRecentStartTime = mContext.getDb().getMostRecentCallListStartTime(mailboxID);
    ContentValues mailboxSettings = mContext.getDb().getMailboxDataContentValues(mailboxID);
    // getAsLong returns null when the key is absent, and unboxing it into a long then throws
    // NullPointerException.
    long lastClearedTime =
      mailboxSettings.getAsLong("last_call_list_clear");

    sLog.i("Most recent start time: ", mostRecentStartTime, ", ",
           timeFormat.format(mostRecentStartTime));
    sLog.i("Last delete time:       ", lastClearedTime, ", ",
           timeFormat.format(lastClearedTime));
    sLog.i("Subscriber timezone:    ",
           mailboxSettings.getAsString("timezone"));

    sLog.i("********************* DUMP CALL LOG END ************************");
  }

  @Override
  public void fetchCallListFromServer(long mailboxId)
  {
    /*
     * There isn't any mailbox meta data in the native call log, so there's
     * nothing to fetch.
     */
  }

  /**
   * Turns any change the resolver reports on the system call log into the same CALL_LIST_CHANGED
   * broadcast; deliverSelfNotifications returning false opts out of notifications this observer
   * causes itself.
   */
  private class CallLogContentObserver extends ContentObserver
  {
    public CallLogContentObserver(Handler h)
    {
      super(h);
    }

    @Override
    public boolean deliverSelfNotifications()
    {
      return false;
    }

    @Override
    public void onChange(boolean selfChange)
    {
      callListChanged();
    }
  }
}
