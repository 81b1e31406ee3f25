package com.cysadex.contacts.frontend;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.Comparator;

/**
 * Orders contact details for display and editing: phone numbers, then email addresses, then chat
 * addresses, then anything else. Within one mimetype CommPortal details come first, then the
 * types in the order of the arrays below (unlisted types last), then by value.
 *
 * The arrays also give ContactPriorityUtils.getPriorityData the order in which it picks the number
 * to call or text, or the address to email.
 */
public class ContactDataComparator implements Comparator<ContactData>
{
  public static final int[] ORDERED_PHONE_TYPES = { Phone.TYPE_WORK,
                                                    Phone.TYPE_MOBILE,
                                                    Phone.TYPE_HOME,
                                                    Phone.TYPE_OTHER,
                                                    Phone.TYPE_FAX_WORK,
                                                    Phone.TYPE_FAX_HOME };

  public static final int[] ORDERED_SMS_TYPES = { Phone.TYPE_MOBILE,
                                                  Phone.TYPE_WORK_MOBILE,
                                                  Phone.TYPE_WORK,
                                                  Phone.TYPE_HOME,
                                                  Phone.TYPE_OTHER };

  public static final int[] ORDERED_EMAIL_TYPES = { Email.TYPE_WORK,
                                                    Email.TYPE_HOME,
                                                    Email.TYPE_OTHER };

  private static final String CHAT_MIMETYPE = "vnd.com.cysadex.accession.android/im";

  @Override
  public int compare(ContactData lhs, ContactData rhs)
  {
    int result = Integer.compare(mimetypeRank(lhs.getMimetype()), mimetypeRank(rhs.getMimetype()));

    if (result == 0 && lhs.getMimetype() != null && rhs.getMimetype() != null)
    {
      result = lhs.getMimetype().compareTo(rhs.getMimetype());
    }

    if (result == 0)
    {
      // CommPortal details sort before others.
      result = Boolean.compare(rhs.isCommPortal(), lhs.isCommPortal());
    }

    if (result == 0)
    {
      int[] orderedTypes = Email.CONTENT_ITEM_TYPE.equals(lhs.getMimetype()) ?
        ORDERED_EMAIL_TYPES : ORDERED_PHONE_TYPES;
      result = Integer.compare(typeRank(orderedTypes, lhs.getType()),
                               typeRank(orderedTypes, rhs.getType()));
    }

    if (result == 0)
    {
      String lhsValue = lhs.getValue() == null ? "" : lhs.getValue();
      String rhsValue = rhs.getValue() == null ? "" : rhs.getValue();
      result = lhsValue.compareTo(rhsValue);
    }

    return result;
  }

  private static int mimetypeRank(String mimetype)
  {
    int rank;
    if (Phone.CONTENT_ITEM_TYPE.equals(mimetype))
    {
      rank = 0;
    }
    else if (Email.CONTENT_ITEM_TYPE.equals(mimetype))
    {
      rank = 1;
    }
    else if (CHAT_MIMETYPE.equals(mimetype))
    {
      rank = 2;
    }
    else
    {
      rank = 3;
    }
    return rank;
  }

  private static int typeRank(int[] orderedTypes, int type)
  {
    for (int i = 0; i < orderedTypes.length; i++)
    {
      if (orderedTypes[i] == type)
      {
        return i;
      }
    }
    return orderedTypes.length;
  }
}
