/*
 * Base for configuration indications. It holds the SyncPINAndPassword flag, which starts from the
 * stored setting and takes the server's value when a response supplies one. Each processGetData
 * writes the flag back through Constants, so subclasses call super.processGetData first and then
 * handle their own fields.
 */
package com.cysadex.engine;

import android.content.Context;

import com.cysadex.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/* This class stores configuration settings from a configuration
 * service indication
 */
abstract class SIConfiguration extends ServiceIndication
{
  private final Context mContext;
  boolean mSyncPINAndPassword;

  SIConfiguration(String name,
                  EngineContextInterface engineContext,
                  long mailboxId,
                  String email)
  {
    super(name, engineContext, mailboxId, email);
    mContext = engineContext;

    // Default to the stored value
    mSyncPINAndPassword = Constants.getBoolean
                                          (engineContext,
                                           "com.cysadex.cp.Gamma.SyncPINAndPassword",
                                           false);
  }

  @Override
  public void processGetData(JSONObject responseData, JSONObject headers, boolean cfs)
    throws JSONException, VVMNotAllowedException
  {
    // A response without the key keeps the stored value.
    mSyncPINAndPassword = responseData.optBoolean("SyncPINAndPassword", mSyncPINAndPassword);

    // The flag is saved even when it has not changed, so the stored setting matches the field
    // after every response.
    Constants.putBoolean(mContext,
                         "com.cysadex.cp.Gamma.SyncPINAndPassword",
                         mSyncPINAndPassword);
  }
}
