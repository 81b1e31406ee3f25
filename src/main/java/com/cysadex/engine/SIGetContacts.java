/*
 * Handles the server's contacts response by recording the update time, turning each JSON entry
 * into a CPContact and handing the whole batch to the ContactManager for syncing. The update time
 * is stored before parsing, so it is recorded even if later parsing throws. The count of received
 * contacts is also saved as an int setting. AccountException at either the time-storing or the
 * sync step is logged and not rethrown.
 */
package com.cysadex.engine;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.contacts.CPContact;
import com.cysadex.contacts.CPContactSyncOperation;
import com.cysadex.contacts.ContactManager;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * JSON Service Indication for downloading the contacts.
 */
class SIGetContacts extends ServiceIndication {
  /**
   * Name of the array member in the contacts JSON structure.
   */
  public static final String SI_NAME_CONTACT = "Contact";

  private static final Logger sLog = new Logger(SIGetContacts.class);

  SIGetContacts(EngineContextInterface context, long id, String num) {
    super("Contacts", context, id, num);
  }

  @Override
  public void processGetData(JSONObject rspData,
                             JSONObject fullRsp,
                             boolean createNew) throws JSONException {
    sLog.d("Extracting contacts from JSON");
    // Remember the time we updated the contacts
    try {
      WorkRequestManager workRequestManager = mContext.getMailboxManager().findWorkRequestManager(mMailboxId);
      sLog.d("remember contacts update time");
      workRequestManager.storeLastCpContactsUpdateTime();
    } catch (AccountException e) {
      sLog.w("Failed store last contact update time ", e);
    }

    CommPortalPhoneNumberUtil phoneNumberUtil = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
    JSONArray contactArray = rspData.getJSONArray(SI_NAME_CONTACT);
    final int numContacts = contactArray.length();

    // An empty response yields a zero-length array that is still passed on to the sync operation.
    CPContact[] contacts = new CPContact[numContacts];
    sLog.server("contacts received from server: ", numContacts);
    for (int i = 0; i < numContacts; ++i) {
      JSONObject contactJSON = contactArray.getJSONObject(i);
      // Each entry is overwritten with JSONObject.NULL once read, so after this loop rspData no
      // longer holds the contact objects.
      contactArray.put(i, JSONObject.NULL);
      sLog.v("get data: ", contactJSON);
      contacts[i] = new CPContact(contactJSON, phoneNumberUtil);
    }
    Constants.putInt(mContext, "com.cysadex.cp.Gamma.NumberCpContacts", numContacts);


    CPContactSyncOperation operation;
    // If the operation cannot be built or the sync fails with an AccountException, the parsed
    // contacts are dropped for this response.
    try {
      operation = new CPContactSyncOperation(mContext, contacts, mMailboxId, mMailboxNumber);
      KoinJavaComponent.get(ContactManager.class).syncContacts(mContext, operation);
    } catch (AccountException e) {
      sLog.e("Account exception attempting to sync contacts ", e);
    }
  }
}
