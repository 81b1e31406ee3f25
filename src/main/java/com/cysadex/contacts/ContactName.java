package com.cysadex.contacts;

/**
 * The name of a contact, with the id of the contact it belongs to and whether that contact is a
 * CommPortal contact. Sorted by ContactNameComparator.
 */
public class ContactName
{
  private final String mName;
  private final Long mContactId;
  private final boolean mIsCommPortal;

  public ContactName(String name, Long contactId, boolean isCommPortal)
  {
    mName = name;
    mContactId = contactId;
    mIsCommPortal = isCommPortal;
  }

  public String getName()
  {
    return mName;
  }

  /**
   * @return the contact's id, or null where the name does not come from the contacts database
   * (for example a large BG contact).
   */
  public Long getContactId()
  {
    return mContactId;
  }

  public boolean isCommPortal()
  {
    return mIsCommPortal;
  }
}
