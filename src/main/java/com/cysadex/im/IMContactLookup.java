package com.cysadex.im;

import android.content.Context;
import android.os.AsyncTask;

import com.cysadex.contacts.AbstractContactDetails;
import com.cysadex.contacts.ChatAddressUtils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactName;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Look up for the contact details of an IM-only contact.  This involves checking the database
 * for the contact's chat address.
 *
 * If a chat address is given, a contact's name will be set, in order of priority, to:
 * 1. The name from the database (if it is found)
 * 2. The supplied name (if there is one)
 * 3. The contact's chat address
 * Otherwise the name is set to null.
 */
public class IMContactLookup extends AsyncTask<String, Void, AbstractContactDetails>
{
  private static final Logger sLog = new Logger(IMContactLookup.class);
  private final Context mContext;
  /**
   * Filled in place and returned, so the caller's object is what changes.
   */
  private final AbstractContactDetails mResult;
  private final ContactDisplayUtils mContactDisplayUtils;

  public IMContactLookup(Context context, AbstractContactDetails result)
  {
    sLog.d("ContactLookup");
    mContext = context;
    mResult = result;
    mContactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
  }

  /**
   * This function executes the contact lookup on the thread it is called on.
   *
   * This should only be used when a contact's details are needed immediately, eg when launching
   * a new chat screen.
   *
   * It is recommended that executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) be used
   * instead of this method whenever possible
   */
  public void executeSynchronously(String chatAddress)
  {
    // Both steps run on the calling thread, including the database lookup.
    doInBackground(chatAddress);
    onPostExecute(mResult);
  }

  @Override
  protected AbstractContactDetails doInBackground(String... params)
  {
    sLog.d("doInBackground");
    // params[0] is required; an empty array throws ArrayIndexOutOfBoundsException. params[1] is an
    // optional fallback name.
    String chatAddress = params[0];
    String nameToUse;
    if (params.length > 1) {
      nameToUse = params[1];
    } else {
      nameToUse = null;
    }

    if (!Strings.isEmpty(chatAddress)) {
      ChatAddressUtils chatAddressUtils = KoinJavaComponent.get(ChatAddressUtils.class);

      List<ContactName> contactNameList = chatAddressUtils.namesFromChatAddress(chatAddress);
      // The id comes from the first match only, while the name is built from the whole list. With
      // no match, mId keeps its previous value.
      if (!contactNameList.isEmpty()) {
        mResult.mId = contactNameList.get(0).getContactId();
      }
      mResult.mName = mContactDisplayUtils.getContactNameDisplayString(contactNameList);

      // An empty display name counts as not found, even if a matching contact id was set above.
      if (Strings.isEmpty(mResult.mName)) {
        sLog.d("Didn't find contact for chatAddress ", chatAddress, " in database");
        if (!Strings.isEmpty(nameToUse)) {
          sLog.d("Using default name");
          mResult.mName = nameToUse;
        }
        else {
          sLog.d("Using chat address");
          mResult.mName = chatAddress;
        }
      }
    }
    else {
      // For a null or empty address only the name is cleared; mId is left as it was.
      mResult.mName = null;
    }

    return mResult;
  }

  @Override
  protected void onPostExecute(AbstractContactDetails details)
  {
    sLog.d("onPostExecute");
    // When run as an AsyncTask this is called on the main thread.
    details.updateContactDetails(mContext);
  }
}
