/*
 * Specialises ContactSyncOperation for chat contacts. It passes the chat label, the chatcontacts
 * group and a false flag to the base class, builds IMContact objects from cursor rows, and limits
 * queries to rows whose sync1 column equals IMContact.
 */
package com.cysadex.contacts;

import android.content.Context;
import android.database.Cursor;

import com.cysadex.cp.Gamma.R;

public class IMContactSyncOperation extends ContactSyncOperation
{
  private final Context mContext;
  private final static String IM_CONTACTS_GROUP = "chatcontacts";

  public IMContactSyncOperation(Context context,
                                Contact[] contacts,
                                String defaultAccount)
  {
    super(R.string.contacts_chat,
          IM_CONTACTS_GROUP,
          false,
          contacts,
          defaultAccount);
    mContext = context;
  }

  @Override
  public Context getContext()
  {
    return mContext;
  }

  @Override
  Contact createContact(Long rawContactId, String uid, Cursor cursor)
  {
    return new IMContact(rawContactId,
                         uid,
                         cursor);
  }

  @Override
  String getSelection()
  {
    // The single placeholder pairs with the one-element array from getSelectionArgs, so changing
    // either one needs the other to match.
    return "sync1 = ?";
  }

  @Override
  String[] getSelectionArgs()
  {
    return new String[] { "IMContact" };
  }
}
