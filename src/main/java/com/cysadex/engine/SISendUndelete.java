package com.cysadex.engine;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class SISendUndelete extends SISendIdList
{
  public SISendUndelete()
  {
    // The "folder=Trash" argument is passed as it stands to SISendIdList.
    super(DatatypesToSend.ALL_MESSAGES_TO_UNDELETE, "folder=Trash");
  }

  private static final Logger sLog = new Logger(SISendUndelete.class);

  /**
   * Process an error response text from the server. If the error shows that the message no longer exists,
   * broadcast that restoring it failed.
   */
  static void processErrorResponse(Context context, JSONObject error)
  {
    sLog.d("Processing undelete error response");
    try
    {
      // Parse the error response from the server to get the error type
      String errorType = error.getJSONArray("data").getJSONObject(0).getJSONArray("updateErrors").getJSONObject(0).getString("type");

      // Other error types are ignored without a log or a broadcast.
      if ("noSuchObject".equals(errorType))
      {
        sLog.i("Error restoring message as it no longer exists");
        // The string resource id goes with the intent so the receiver can show the message.
        Intent intent = new Intent("com.cysadex.cp.Gamma.RESTORE_MESSAGE_FAILED").putExtra("resid", R.string.restore_message_failed);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
    }
    catch (JSONException e)
    {
      sLog.w("Unexpected error processing restore message error response");
    }
  }
}
