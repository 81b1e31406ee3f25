package com.cysadex.vm.common;

import android.content.Context;
import android.database.Cursor;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.contacts.ChatLookupUtils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactNameNumber;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.JidPresence;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.Logger;

import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Looks up the contact name, and related contact details, for the phone number of a message.
 */
public class ContactNameLookup
{
  private static final Logger sLog = new Logger(ContactNameLookup.class);

  private final CommPortalPhoneNumberUtil mFormatter;

  private final Context mContext;
  /**
   * -1 means the index has not been found yet. getColumnIndex also returns -1 for an absent
   * column, so a missing column is looked up again on every call.
   */
  private int mCpContactNameColumn = -1;
  private int mDialNumberColumn = -1;
  private int mDisplayNumberColumn = -1;

  public ContactNameLookup(Context context)
  {
    mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
    mContext = context;
  }

  /**
   * Cache indices of relevant cursor columns.
   *
   * @param cursor cursor we search in for column names.
   */
  private synchronized void cacheColumns(Cursor cursor)
  {
    // The indices are cached per instance from whichever cursor comes first, so every cursor
    // passed to this lookup must have the same column layout.
    if (mDialNumberColumn == -1)
    {
      mDialNumberColumn = cursor.getColumnIndex("dial_number");
    }

    if (mDisplayNumberColumn == -1)
    {
      mDisplayNumberColumn = cursor.getColumnIndex("display_number");
    }

    if (mCpContactNameColumn == -1)
    {
      mCpContactNameColumn = cursor.getColumnIndex("cp_contact_name");
    }
  }

  /***
   * Returns the name of the contact for the message whose row is currently
   * selected. Also see {@link #getContactInfoForMsg}
   */
  public String getContactForMsg(Cursor cursor)
  {
    ContactInfo fields = getContactInfoForMsg(cursor, false, null);
    sLog.d("Contact name: ", fields.name);
    return fields.name;
  }

  public ContactInfo getContactInfoForMsg(Cursor cursor, boolean withPresence,
      HashMap<String, LocalizedPresence> chatPresence)
  {
    ContactInfo fields = new ContactInfo();

    cacheColumns(cursor);

    String dialNumber = cursor.getString(mDialNumberColumn);

    // Try to get the contact name from the native database
    sLog.d("Trying to get contact name from native contact database");
    List<ContactNameNumber> contacts =
        KoinJavaComponent.get(ContactNumberUtils.class).namesFromNumber(dialNumber);

    fields.name = KoinJavaComponent.get(ContactDisplayUtils.class).getContactNameDisplayString(contacts);
    // Assume a contact exists. This is cleared when nothing matches or the single match has no
    // contact id. Several matches leave it true.
    fields.haveContact = true;

    // The type is only shown when the match is unambiguous.
    if (contacts.size() == 1)
    {
      sLog.d("Only one matching contact so display type");
      fields.type = contacts.get(0).getType();

      if (contacts.get(0).getContactId() == null)
      {
        fields.haveContact = false;
      }

    }
    else if (contacts.isEmpty())
    {
      fields.haveContact = false;
    }

    if (withPresence)
    {
      List<JidPresence> presences =
          KoinJavaComponent.get(ChatLookupUtils.class).presenceFromNumber(dialNumber, chatPresence);

      // Presence is only set for exactly one chat match. Zero or several matches leave presence
      // and chatAddress null.
      if (presences.size() == 1)
      {
        fields.presence = presences.get(0).presence;
        fields.chatAddress = presences.get(0).jid;
      }
    }

    // If we haven't got a contact name from the native contacts, try to get it from
    // the CP database
    if (fields.name == null)
    {
      // The cursor may not have a cp_contact_name column. In that case the name stays null and
      // falls through to the number.
      if (mCpContactNameColumn != -1)
      {
        fields.name = cursor.getString(mCpContactNameColumn);
      }
    }

    // Work out what number to show for this contact
    if (dialNumber != null)
    {
      // Set this here to get all message info at once
      fields.number = cursor.getString(mDisplayNumberColumn);
    }

    // If we can't find a contact name, but we have a number, use the number
    // instead, otherwise use "Unknown Contact".
    if ((fields.name == null) && (fields.number != null))
    {
      // The name is chosen in this order: native contact name, then CP contact name, then the
      // formatted display number, then the unknown-contact string.
      fields.name = mFormatter.formatNumberToDisplay(fields.number);
      fields.numberUsedForName = true;
    }

    if (fields.name == null)
    {
      fields.name = mContext.getString(R.string.unknown_contact);
    }

    return fields;
  }

  public static class ContactInfo
  {
    public String name;
    public boolean numberUsedForName;
    public String number;
    public String type;
    public boolean haveContact;
    public String chatAddress;
    public LocalizedPresence presence;
  }
}
