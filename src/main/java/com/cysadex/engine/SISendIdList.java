package com.cysadex.engine;

import android.database.Cursor;

import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * For any SI classes that compile a list of IDs for various actions, the data to be sent
 * in the SI is always going to be one or more IDs from an SQL cursor. The variations between
 * different SIs of this nature include exactly which IDs are put into that cursor, and whether 
 * or not the functionality is supported on the server (done with an overridden isSupportedByServer function).
 */
public abstract class SISendIdList extends ServiceIndicationToSend {
  private static final Logger sLog = new Logger(SISendIdList.class);

  /**
   * A comma separated list of IDs as a formatted string, intended to be appended
   * to the json array that forms the SI content: e.g. ["321", "123", "456"] (array
   * formatted box is not included in this string).
   */
  private String mMsgIds;

  SISendIdList(DatatypesToSend dataBaseName) {
    super(dataBaseName);
  }

  SISendIdList(DatatypesToSend dataBaseId, String postData) {
    super(dataBaseId, postData);
  }

  /**
   * When overriding this function be sure to always close the cursor. (Use {@link CloseableUtils}).
   * <br><br>
   *
   * Functionality: IDs are converted into a JSONArray to be sent to the server. Overrides of this
   * function can parse the cursor to retrieve the appropriate IDs needed for the action.
   */
  void addWork(Cursor cursor, ArrayList<ServiceIndicationToSend> sis) {
    // The finally block always closes the cursor, even when the server does not support this or
    // the cursor is empty, so callers must not use it afterwards.
    try {
      if (!isSupportedByServer()) { //Quit if not supported
        // Clearing to null drops IDs from an earlier call, so isWorkToDo reports false.
        mMsgIds = null;
        return;
      }
      StringBuilder msgIdBuilder = new StringBuilder(); 
      
      boolean loggingVerbose = sLog.isLoggingVerbose();
      if(loggingVerbose) {
        sLog.v("Columns: ", Arrays.toString(cursor.getColumnNames()));
        sLog.v("Acting on ", cursor.getCount(), " messages");
      }
      
      // For all messages in the cursor
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        //We assume the cursor is already formed correctly - the ID we require will be in column 0.
        String messageCPID = cursor.getString(0);
        
        if(loggingVerbose) {
          sLog.v("Acting on message CPID: ", messageCPID);
        }
    
        // Add to the list of messages to act on
        msgIdBuilder.append("\"").append(messageCPID).append("\"");
        
        // Separate the entries with commas.
        if (!cursor.isLast()) {
          msgIdBuilder.append(",");
        }
        
        cursor.moveToNext();
      }

      // If we haven't found any message to act on, we're done
      if (msgIdBuilder.length() == 0) {
        mMsgIds = null;
      } else {
        mMsgIds = msgIdBuilder.toString(); 
      
        sLog.d(getName(), " for IDs ", mMsgIds);
        // The SI queues itself only when there is at least one ID.
        sis.add(this);
      }
    } finally {
      CloseableUtils.safeClose(cursor);    
    }
  }

  /**
   * Whether this SI actually has to do anything or not.
   */
  protected boolean isWorkToDo() {
    sLog.d("isWorkToDo");
    return (mMsgIds != null && mMsgIds.length() != 0);
  }

  @Override
  protected String getInnerPostData() {
    // The brackets are added here: "321","123" is sent as ["321","123"].
    return "[" + mMsgIds + "]";
  }
}
