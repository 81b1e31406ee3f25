package com.cysadex.engine;

import com.cysadex.contacts.CPContact;

import java.util.ArrayList;

/**
 * Abstract Service Indication class for any of the SI classes that deal with contacts.
 * Enables all such SIs to provide a getContacts() function.
 */
public abstract class SISendContacts extends ServiceIndicationToSend {

  /**
   * Every contact SI posts under the CONTACTS datatype, and only classes in this package can
   * extend it.
   */
  SISendContacts() {
    super(DatatypesToSend.CONTACTS);
  }

  public abstract ArrayList<CPContact> getContacts();
}
