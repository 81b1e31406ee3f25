package com.cysadex.contacts;

/**
 * A contact name found from a phone number, with the type of that number and the lookup key of
 * the contact.
 */
public class ContactNameNumber extends ContactName
{
  private final String mType;
  private final String mContactLookupKey;

  public ContactNameNumber(String name,
                           String type,
                           Long contactId,
                           String contactLookupKey,
                           boolean isCommPortal)
  {
    super(name, contactId, isCommPortal);
    mType = type;
    mContactLookupKey = contactLookupKey;
  }

  /**
   * @return the displayable type of the matched number (e.g. "Mobile"), or null if unknown.
   */
  public String getType()
  {
    return mType;
  }

  public String getContactLookupKey()
  {
    return mContactLookupKey;
  }
}
