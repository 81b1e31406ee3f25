/*
 * Builds a delete request naming each given contact by UID, in the form
 * {"_Action":"delete","Contact":[{"UID":"..."},...]}. getContacts hands back the same list that
 * was passed in.
 */
package com.cysadex.engine;

import com.cysadex.contacts.CPContact;
import com.cysadex.log.Logger;

import java.util.ArrayList;

public class SISendDeletedContacts extends SISendContacts {
  private final ArrayList<CPContact> mDeletedContacts;
  private static final Logger sLog = new Logger(SISendDeletedContacts.class);

  public SISendDeletedContacts(ArrayList<CPContact> deletedContacts) {
    mDeletedContacts = deletedContacts;
  }

  @Override
  protected String getInnerPostData() throws VVMException {
    sLog.d("getInnerPostData");
    StringBuilder sb = new StringBuilder();
    sb.append("{\"_Action\":\"delete\",");
    sb.append("\"").append("Contact").append("\":[");

    for (CPContact contact : mDeletedContacts) {
      // Each contact adds one UID object followed by a comma.
      sb.append("{\"UID\":\"").append(contact.getUID()).append("\"},");
    }
    sb.append("]}");

    String data = sb.toString();
    sLog.w("delete data: ", data);
    return data;
  }

  @Override
  public ArrayList<CPContact> getContacts() {
    return mDeletedContacts;
  }
}
