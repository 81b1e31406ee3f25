/*
 * Builds a contact with a CommPortal uid, names, five phone slots, two email slots, an SMS field
 * and home and work addresses, from one of three sources: a server JSON object, a device
 * raw-contact row plus its data rows, or a list of ContactData edits. The cursor constructors and
 * fromData route each data row by MIME type into the fields. Phones and emails pick a slot by
 * type, and the preferred one is recorded by slot name ("Home", "Email1" and so on).
 * getPreferredPhone and getPreferredEmail blank a preferred name whose slot is empty, and the JSON
 * constructor applies them once at build time. toFullString renders the fields for logging,
 * passing most of them through LogHasher.
 */
package com.cysadex.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.frontend.ContactData;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Represents a CommPortal contact.  Can be instantiated from local
 * contacts, remote contacts (JSON) or device contact data (ContactData).
 */
public class CPContact extends Contact
{
  /**
   * Server-side id, read from the JSON "UID" key, from the raw contact's "sourceid" column, or
   * looked up by fromData; fromData leaves it as an empty string for a contact with no raw contact
   * id.
   */
  private final String mUID;
  private String mNickname;
  private String mJobTitle;
  private String mOrganization;
  private String mHomePhone;
  private String mWorkPhone;
  private String mCellPhone;
  private String mFax;
  private String mOtherPhone;
  /**
   * Holds a slot name, not a number: one of "Home", "Cell", "Work", "Fax" or "Other" as set by
   * this class, or whatever the JSON "PreferredPhone" gave; empty when no phone is marked.
   */
  private String mPreferredPhone;
  private String mEmail1;
  private String mEmail2;
  /**
   * Slot name "Email1" or "Email2", or empty; callers resolve it to an address through getEmail1
   * or getEmail2.
   */
  private String mPreferredEmail;
  /**
   * Filled from the Note data row on the device side and from the "SMS" key on the server side;
   * getPotentialChatAddresses also offers it as a chat address.
   */
  private String mSms;
  /**
   * Only the cursor constructor that reads the "deleted" column can set this true, and a deleted
   * contact then carries just its uid and raw contact id.
   */
  private boolean mDeleted;
  private CPContactAddress mHomeAddress;
  private CPContactAddress mWorkAddress;

  private static final Logger sLog = new Logger(CPContact.class);

  // Contact interface

  public String getUID()
  {
    return mUID;
  }

  public String getNickname()
  {
    return mNickname;
  }

  public String getJobTitle()
  {
    return mJobTitle;
  }

  public String getOrganization()
  {
    return mOrganization;
  }

  public String getHomePhone()
  {
    return mHomePhone;
  }

  public String getWorkPhone() 
  {
    return mWorkPhone;
  }

  public String getCellPhone()
  {
    return mCellPhone;
  }

  public String getFax()
  {
    return mFax;
  }

  public String getOtherPhone()
  {
    return mOtherPhone;
  }

  public String getPreferredPhone() 
  {
    sLog.d("getPreferredPhone");
    // Each check compares the stored name against its own slot, and a match with an empty number
    // blanks the result. For example, "Work" with mWorkPhone "" returns "", while "Work" with a
    // number returns "Work". At most one check can match, so their order does not matter, and
    // names outside the five slots pass through unchanged.
    String phone = mPreferredPhone;
    if (("Work".equals(phone)) && (Strings.isEmpty(getWorkPhone())))
    {
      sLog.d("no work phone number - can't be preferred");
      phone = "";
    }

    if (("Home".equals(mPreferredPhone)) &&
        (Strings.isEmpty(getHomePhone())))
    {
      sLog.d("no home phone number - can't be preferred");
      phone = "";
    }

    if (("Cell".equals(mPreferredPhone)) &&
        (Strings.isEmpty(getCellPhone())))
    {
      sLog.d("no mobile phone number - can't be preferred");
      phone = "";
    }

    if (("Fax".equals(mPreferredPhone)) &&
        (Strings.isEmpty(getFax())))
    {
      sLog.d("no fax phone number - can't be preferred");
      phone = "";      
    }
    
    if (("Other".equals(mPreferredPhone)) &&
        (Strings.isEmpty(getOtherPhone())))
    {
      sLog.d("no other phone number - can't be preferred");
      phone = "";
    }

    return phone;
  }

  public String getEmail1()
  {
    return mEmail1;
  }

  public String getEmail2()
  {
    return mEmail2;
  }

  public String getPreferredEmail()
  {
    sLog.d("getPreferredEmail");
    // Same scheme as getPreferredPhone: "Email2" with mEmail2 empty returns "", and any other name
    // is returned as stored.
    String email = mPreferredEmail;
    if (("Email1".equals(email)) &&
        (Strings.isEmpty(getEmail1())))
    {
      sLog.d("no email1 - can't be preferred");
      email = "";
    }

    if (("Email2".equals(mPreferredEmail)) &&
        (Strings.isEmpty(getEmail2())))
    {
      sLog.d("no email2 - can't be preferred");
      email = "";
    }

    return email;
  }

  public String getSms()
  {
    return mSms;
  }

  public boolean isDeleted()
  {
    return mDeleted;
  }

  public CPContactAddress getHomeAddress() 
  {
    return mHomeAddress;
  }

  public CPContactAddress getWorkAddress() 
  {
    return mWorkAddress;
  }

  public byte[] getPhoto() 
  {
    return null;  // no photo associated with CommPortal contacts
  }

  public String getSync1() 
  {
    return null;
  }

  // Implementation

  public CPContact(String uid,
                   String givenName, String familyName, String nickname,
                   String jobTitle, String organization,
                   String homePhone, String workPhone,
                   String cellPhone, String fax,
                   String otherPhone, String preferredPhone,
                   String email1, String email2, String preferredEmail,
                   String sms, Long rawContactId,
                   CPContactAddress homeAddress, CPContactAddress workAddress)
  {
    // Stores every argument as given, with no number formatting and no preferred-slot check;
    // mDeleted keeps its default of false. fromData builds through this constructor.
    mUID = uid;
    mGivenName = givenName;
    mFamilyName = familyName;
    mNickname = nickname;
    mJobTitle = jobTitle;
    mOrganization = organization;
    mHomePhone = homePhone;
    mWorkPhone = workPhone;
    mCellPhone = cellPhone;
    mFax = fax;
    mOtherPhone = otherPhone;
    mPreferredPhone = preferredPhone;
    mEmail1 = email1;
    mEmail2 = email2;
    mPreferredEmail = preferredEmail;
    mSms = sms;
    mRawContactId = rawContactId;
    mHomeAddress = homeAddress;
    mWorkAddress = workAddress;
  }

  public CPContact(JSONObject contactJSON, CommPortalPhoneNumberUtil phoneUtil) 
  {
    // optString yields "" for a missing key, so absent fields become empty strings rather than
    // null.
    mUID = contactJSON.optString("UID");
    mGivenName = contactJSON.optString("GivenName");
    mFamilyName = contactJSON.optString("FamilyName");
    mNickname = contactJSON.optString("Nickname");
    mJobTitle = contactJSON.optString("JobTitle");
    mOrganization = contactJSON.optString("Organization");
    // Only phone numbers are normalized through phoneUtil before being stored; the other text
    // fields are kept exactly as sent.
    mHomePhone = phoneUtil.formatNumberToStore(contactJSON.optString("HomePhone"));
    mWorkPhone = phoneUtil.formatNumberToStore(contactJSON.optString("WorkPhone"));
    mCellPhone = phoneUtil.formatNumberToStore(contactJSON.optString("CellPhone"));
    mFax = phoneUtil.formatNumberToStore(contactJSON.optString("Fax"));
    mOtherPhone = phoneUtil.formatNumberToStore(contactJSON.optString("OtherPhone"));
    mPreferredPhone = contactJSON.optString("PreferredPhone");
    mEmail1 = contactJSON.optString("Email1");
    mEmail2 = contactJSON.optString("Email2");
    mPreferredEmail = contactJSON.optString("PreferredEmail");
    mSms = contactJSON.optString("SMS");
    mDeleted = false;

    JSONObject homeAddr = contactJSON.optJSONObject("HomeAddress");
    JSONObject workAddr = contactJSON.optJSONObject("WorkAddress");
    // A missing address object leaves the slot null, and fromJson can also return null if building
    // the address fails.
    mHomeAddress = (homeAddr != null) ? CPContactAddress.fromJson(homeAddr) : null;
    mWorkAddress = (workAddr != null) ? CPContactAddress.fromJson(workAddr) : null;

    // Check the contact's preferred phone number and preferred email address
    // are valid now rather than doing it later.
    mPreferredPhone = getPreferredPhone();
    // These calls must run after the phone and email fields are set, because both getters read
    // those slots to decide whether the stored name is still valid.
    mPreferredEmail = getPreferredEmail();
  }

  public CPContact(Context ctxt, Cursor contact)
  {
    // Columns are found by name, so the cursor must carry deleted, sourceid and _id. Only the
    // current row is read, and the cursor is not moved.
    int deleted = contact.getColumnIndex("deleted");
    int sourceid = contact.getColumnIndex("sourceid");
    int rawContactId = contact.getColumnIndex("_id");

    mDeleted = (contact.getInt(deleted) == 1);
    mUID = contact.getString(sourceid);
    mRawContactId = contact.getLong(rawContactId);
    // A deleted row skips the data query entirely, so every field other than uid, raw contact id
    // and mDeleted stays null.
    if (!mDeleted)
    {
      sLog.d("Contact is not deleted, finding other data");

      // Get the Data adapter URI
      Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, mRawContactId);
      // Appending "data" to the raw contact URI addresses that contact's data rows. They are
      // queried with ContactsDataQuery.PROJECTION so that the fixed column indexes used in
      // fetchDataFromRawContactId line up.
      Uri dataUri = Uri.withAppendedPath(uri, "data");

      // Fire off the query
      try (Cursor data = ManagedCursor.query(ctxt.getContentResolver(),
                                             dataUri, ContactsDataQuery.PROJECTION))
      {
        // try-with-resources closes the data cursor once the fields are read; a null cursor leaves
        // the data fields null.
        if (data != null)
        {
          fetchDataFromRawContactId(data);
        }
      }
    }
  }

  /**
   * Takes the uid and raw contact id from the caller and reads data rows from a cursor that must
   * follow ContactsDataQuery.PROJECTION; this constructor does not close that cursor.
   */
  public CPContact(Long rawContactId, String uid, Cursor data)
  {
    mRawContactId = rawContactId;
    mUID = uid;

    // Now go fetch the data for this contact
    fetchDataFromRawContactId(data);
  }

  /**
   * Create a CPContact from the data passed in.
   * 
   * @param ctxt          Application context                 
   * @param rawContactId  RawContact id of the contact.  If it's
   *                      a new contact then it can be null
   * @param data          ArrayList of ContactData
   * @return  the CPContact object
   */
  public static CPContact fromData(Context ctxt, Long rawContactId, ArrayList<ContactData> data)
  {
    sLog.d("createCPContactFromData");

    // If there's currently no contact (new contact created) then the
    // source id is empty
    String sourceId = "";

    // If the contact already exists then it will have a raw contact id already
    // so find the sourceid from that.
    // It won't exist if this is a new contact.
    if (rawContactId != null)
    {
      // Looks up the sourceid of the existing raw contact by its _id; if no row comes back,
      // sourceId stays empty.
      Uri uri = ContactsContract.RawContacts.CONTENT_URI;
      String[] projection = new String[] { "sourceid" };
      String selection = "_id = ?";
      String[] selectionArgs = new String[] { rawContactId.toString() };

      try (Cursor contactCursor = ManagedCursor.query(ctxt.getContentResolver(),
                                                      uri, projection,
                                                      selection, selectionArgs,
                                                      null))
      {
        if ((contactCursor != null) && contactCursor.moveToFirst())
        {
          sourceId = contactCursor.getString(0);
        }
        sLog.d("CommPortal id found: ", sourceId);
      }
    }

    CPContactAddress homeAddr = null;
    CPContactAddress workAddr = null;
    // Every field starts as an empty string, so a slot with no matching data row reaches the
    // contact as "" rather than null.
    String givenName = "";
    String familyName = "";
    String nickname = "";
    String jobTitle = "";
    String organization = "";
    String homePhone = "";
    String workPhone = "";
    String cellPhone = "";
    String fax = "";
    String otherPhone = "";
    String preferredPhone = "";
    String email1 = "";
    String email2 = "";
    String preferredEmail = "";
    String sms = "";

    // Go through all of the contact details adding them to the correct fields
    for (ContactData contactData : data)
    {
      // Rows are applied in list order, so a later row of the same kind overwrites an earlier one;
      // for example, two mobile numbers leave only the second in cellPhone.
      sLog.d("process detail ", contactData);

      if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(contactData.getMimetype()))
      {
        int type = contactData.getType();
        String number = contactData.getValue();
        boolean isPrimary = contactData.isDefault();
        sLog.d("adding phone number with type and value: ", type, ", ", number);

        String newPreferredPhone = "";

        switch (type)
        {
        case CommonDataKinds.Phone.TYPE_HOME:
          homePhone = number;
          newPreferredPhone = "Home";
          break;
        case CommonDataKinds.Phone.TYPE_MOBILE:
          cellPhone = number;
          newPreferredPhone = "Cell";
          break;
        case CommonDataKinds.Phone.TYPE_WORK:
          workPhone = number;
          newPreferredPhone = "Work";
          break;
        case CommonDataKinds.Phone.TYPE_FAX_WORK:
        // Work fax and home fax share the single fax slot, so the later of the two wins.
        case CommonDataKinds.Phone.TYPE_FAX_HOME:
          fax = number;
          newPreferredPhone = "Fax";
          break;
        // Every other phone type, such as a pager or main number, lands in otherPhone.
        default:
          otherPhone = number;
          newPreferredPhone = "Other";
          break;
        }

        // Only a default row sets the preferred slot, and non-default rows never clear it, so the
        // last default row in the list wins.
        if (isPrimary)
        {
          preferredPhone = newPreferredPhone;
          sLog.d("preferred phone is ", preferredPhone);
        }
      }
      else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(contactData.getMimetype()))
      {
        int type = contactData.getType();
        String email = contactData.getValue();
        boolean isPrimary = contactData.isDefault();
        sLog.d("adding email with type and value: ", type, ", ", email);

        String newPreferredEmail;

        // A work-typed email goes to Email1, and every other type goes to Email2.
        switch (type)
        {
        case CommonDataKinds.Email.TYPE_WORK:
          email1 = email;
          newPreferredEmail = "Email1";
          break;
        default:
          email2 = email;
          newPreferredEmail = "Email2";
        }

        if (isPrimary)
        {
          preferredEmail = newPreferredEmail;
          sLog.d("preferred email is ", preferredEmail);
        }
      }
      else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(contactData.getMimetype()))
      {
        sLog.d("have structured name");
        givenName = contactData.getGivenName();
        familyName = contactData.getFamilyName();
      }
      else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(contactData.getMimetype()))
      {
        sLog.d("have nickname");
        nickname = contactData.getValue();
      }
      else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(contactData.getMimetype()))
      {
        // The Note row's value is taken as the SMS field.
        sLog.d("have SMS field contents");
        sms = contactData.getValue();
      }
      else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(contactData.getMimetype()))
      {
        sLog.d("have organization");
        // Value 0 of the organization row is taken as the job title and value 1 as the company.
        jobTitle = contactData.getValue(0);
        organization = contactData.getValue(1);
      }
      else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(contactData.getMimetype()))
      {
        int type = contactData.getType();
        sLog.d("have postal address of type: ", type);
        // The argument order maps value 0 to street, 4 to postal code, 1 to region, 2 to locality
        // and 3 to country, following the CPContactAddress constructor's parameters.
        CPContactAddress address = new CPContactAddress(contactData.getValue(0),
                                                        contactData.getValue(4),
                                                        contactData.getValue(1),
                                                        contactData.getValue(2),
                                                        contactData.getValue(3));

        // Only TYPE_HOME becomes the home address; every other type, including TYPE_OTHER, becomes
        // the work address.
        if (type == CommonDataKinds.StructuredPostal.TYPE_HOME)
        {
          homeAddr = address;
        }
        else
        {
          workAddr = address;
        }
      }
    }

    // Numbers are passed on unformatted and the preferred names are not checked here;
    // getPreferredPhone and getPreferredEmail check them when read.
    return new CPContact(sourceId, givenName, familyName, nickname,
                         jobTitle, organization, homePhone, workPhone, cellPhone,
                         fax, otherPhone, preferredPhone, email1, email2, preferredEmail,
                         sms, rawContactId, homeAddr, workAddr);
  }

  // Column indexes below refer to ContactsDataQuery.PROJECTION
  private void fetchDataFromRawContactId(Cursor data)
  {
    // Reading starts from the cursor's current position, so any rows before it are skipped. MIME
    // types not listed here are ignored, and the last row of each kind wins.
    while ((data != null) && data.moveToNext())
    {
      String mimeType = data.getString(ContactsDataQuery.COLUMN_MIMETYPE);

      if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        mGivenName = data.getString(ContactsDataQuery.COLUMN_GIVEN_NAME);
        mFamilyName = data.getString(ContactsDataQuery.COLUMN_FAMILY_NAME);
      }
      else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        mNickname = data.getString(ContactsDataQuery.COLUMN_NICKNAME);
      }
      else if (Note.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        mSms = data.getString(ContactsDataQuery.COLUMN_NOTE_SMS);
      }
      else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        mJobTitle = data.getString(ContactsDataQuery.COLUMN_JOB_TITLE);
        mOrganization = data.getString(ContactsDataQuery.COLUMN_COMPANY);
      }
      else if (Email.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        getEmailData(data);
      }
      else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        getPhoneNumberData(data);
      }
      else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        getAddressData(data);
      }
    }
  }

  private void getAddressData(Cursor data)
  {
    // Only home and work types are kept here and other address types are dropped, whereas fromData
    // maps them to the work slot.
    int addressType = data.getInt(ContactsDataQuery.COLUMN_ADDRESS_TYPE);

    // The region column fills the region slot, and the city column is passed as locality.
    CPContactAddress address = new CPContactAddress(data.getString(ContactsDataQuery.COLUMN_ADDRESS_STREET),
                                                    data.getString(ContactsDataQuery.COLUMN_ADDRESS_POSTCODE),
                                                    data.getString(ContactsDataQuery.COLUMN_ADDRESS_REGION),
                                                    data.getString(ContactsDataQuery.COLUMN_ADDRESS_CITY),
                                                    data.getString(ContactsDataQuery.COLUMN_ADDRESS_COUNTRY));

    if (addressType == StructuredPostal.TYPE_HOME)
    {
      mHomeAddress = address;
    }
    else if (addressType == StructuredPostal.TYPE_WORK)
    {
      mWorkAddress = address;
    }
  }

  private void getPhoneNumberData(Cursor data)
  {
    int phoneType = data.getInt(ContactsDataQuery.COLUMN_PHONE_TYPE);
    String phoneNumber = data.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);
    // The super-primary column decides preference, and a value of 1 marks this number's slot as
    // preferred.
    int isPrimary = data.getInt(ContactsDataQuery.COLUMN_IS_SUPER_PRIMARY);
    String thisPref = "";

    switch (phoneType)
    {
      case Phone.TYPE_HOME:
        mHomePhone = phoneNumber;
        thisPref = "Home";
        break;
      case Phone.TYPE_MOBILE:
        mCellPhone = phoneNumber;
        thisPref = "Cell";
        break;
      case Phone.TYPE_WORK:
        mWorkPhone = phoneNumber;
        thisPref = "Work";
        break;
      case Phone.TYPE_FAX_HOME:
      case Phone.TYPE_FAX_WORK:
        mFax = phoneNumber;
        thisPref = "Fax";
        break;
      default:
        mOtherPhone = phoneNumber;
        thisPref = "Other";
        break;
    }

    if (isPrimary == 1)
    {
      mPreferredPhone = thisPref;
    }
  }

  private void getEmailData(Cursor data)
  {
    // The first email row fills Email1 because mEmail1 starts null on the cursor paths, and every
    // later row overwrites Email2, so with three addresses the third replaces the second. The
    // row's email type is not consulted, unlike in fromData.
    if (mEmail1 == null)
    {
      mEmail1 = data.getString(ContactsDataQuery.COLUMN_EMAIL_ADDRESS);
      if (data.getInt(ContactsDataQuery.COLUMN_IS_SUPER_PRIMARY) == 1)
      {
        mPreferredEmail = "Email1";
      }
    }
    else
    {
      mEmail2 = data.getString(ContactsDataQuery.COLUMN_EMAIL_ADDRESS);
      if (data.getInt(ContactsDataQuery.COLUMN_IS_SUPER_PRIMARY) == 1)
      {
        mPreferredEmail = "Email2";
      }
    }
  }

  /**
   * Return a String rendering of the contact, for use by the contact list
   * (for logging)
   * 
   * @return a String rendering of the contact
   */
  public String toFullString()
  {
    // Names, nickname, job, organization, phones and emails go through LogHasher; the addresses
    // use CPContactAddress.toString, which applies it as well.
    String contactString = "CP contact: " + LogHasher.logHasher(mGivenName + " " + mFamilyName)
                    + "(" + LogHasher.logHasher(mNickname) + ")" + "|" + mUID + "|"
                    + mRawContactId + "|del:" + mDeleted + "|"
                    + LogHasher.logHasher(mJobTitle) + "," + LogHasher.logHasher(mOrganization) + "|"
                    + LogHasher.logHasher(mWorkPhone) + "|" + LogHasher.logHasher(mCellPhone) + "|"
                    + LogHasher.logHasher(mHomePhone)
                    + "|" + LogHasher.logHasher(mOtherPhone) + "|" + LogHasher.logHasher(mFax) + "|" + "prefP:"
                    + mPreferredPhone + "|" + LogHasher.logHasher(mEmail1) + "|" + LogHasher.logHasher(mEmail2)
                    + "|" + "prefE:" + mPreferredEmail + "|" + "addrH:"
                    + mHomeAddress + "|" + "addrW:" + mWorkAddress + "|"
                    + mSms;

    return contactString;
  }

  public Set<String> getPotentialChatAddresses(Context c)
  {
    // Adds the SMS field to the set returned by the superclass, lowercased with Locale.US so that
    // the result does not depend on the device's locale.
    Set<String> chatAddresses = super.getPotentialChatAddresses(c);
    if (!Strings.isEmpty(getSms()))
    {
      chatAddresses.add(getSms().toLowerCase(Locale.US));
    }

    return chatAddresses;
  }

  public String getChatAddress()
  {
    // CommPortal contacts report no chat address of their own.
    return null;
  }

  public boolean isPhotoResolved()
  {
    // There's no photo to resolve for a CP contact.
    return false;
  }
}
