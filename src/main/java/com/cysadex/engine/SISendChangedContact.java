/*
 * Builds the JSON body that posts one contact's fields to the server, and reports that single
 * contact through getContacts. getInnerPostData starts a fresh builder in mBuilder, then calls
 * appendField and appendAddress in a fixed order, each writing straight into that builder. The
 * helpers therefore only work while getInnerPostData is running. Phone numbers are reformatted by
 * a CommPortalPhoneNumberUtil fetched from Koin before they are written.
 */
package com.cysadex.engine;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.contacts.CPContact;
import com.cysadex.contacts.CPContactAddress;
import com.cysadex.log.Logger;

import java.util.ArrayList;

import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/*
 * Specific SI class for POSTing contact changes to the server.
 */
public class SISendChangedContact extends SISendContacts {
  private static final Logger sLog = new Logger(SISendChangedContact.class);

  private final CPContact mContact;
  /**
   * Shared by getInnerPostData and both append helpers; it is replaced on every call.
   */
  private StringBuilder mBuilder;

  public SISendChangedContact(CPContact contact) {
    mContact = contact;
  }

  @Override
  protected String getInnerPostData() throws VVMException {
    sLog.d("getInnerPostData");
    // A new builder per call keeps a second call from adding to the first call's output.
    mBuilder = new StringBuilder();
    mBuilder.append("{")
    .append("\"").append("Contact").append("\":[{");

    // Appends
    appendField("UID", mContact.getUID());
    appendField("GivenName", mContact.getGivenName());
    appendField("FamilyName", mContact.getFamilyName());
    appendField("Nickname", mContact.getNickname());
    CommPortalPhoneNumberUtil util = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
    appendField("OtherPhone", util.formatNumberToSendToCommPortal(mContact.getOtherPhone()));
    appendField("HomePhone", util.formatNumberToSendToCommPortal(mContact.getHomePhone()));
    appendField("CellPhone", util.formatNumberToSendToCommPortal(mContact.getCellPhone()));
    appendField("WorkPhone", util.formatNumberToSendToCommPortal(mContact.getWorkPhone()));
    appendField("Fax", util.formatNumberToSendToCommPortal(mContact.getFax()));
    appendField("PreferredPhone", mContact.getPreferredPhone());
    appendField("Email1", mContact.getEmail1());
    appendField("Email2", mContact.getEmail2());
    appendField("PreferredEmail", mContact.getPreferredEmail());
    appendField("Organization", mContact.getOrganization());
    appendField("JobTitle", mContact.getJobTitle());
    appendAddress("HomeAddress", mContact.getHomeAddress());
    appendAddress("WorkAddress", mContact.getWorkAddress());
    appendField("SMS", mContact.getSms());

    // Closing braces and brackets
    mBuilder.append("}]}");
    sLog.server("POSTing contact: ", mContact.toFullString());
    return mBuilder.toString();
  }

  /**
   * A null address still writes the tag with all five subfields as empty strings.
   */
  private void appendAddress(String addressTag, CPContactAddress address) {
    sLog.d("appendAddress");
    boolean addressIsEmpty = (address == null);

    mBuilder.append("\"");
    mBuilder.append(addressTag);
    mBuilder.append("\":{");
    appendField("Street",     addressIsEmpty ? "" : address.getStreet());
    appendField("PostalCode", addressIsEmpty ? "" : address.getPostalCode());
    appendField("Region",     addressIsEmpty ? "" : address.getRegion());  // Region is used for County
    appendField("Locality",   addressIsEmpty ? "" : address.getLocality());
    appendField("Country", addressIsEmpty ? "" : address.getCountry());
    mBuilder.append("},");
  }

  private void appendField(String tag, String text) {
    sLog.d("appendField");
    mBuilder.append("\"");
    mBuilder.append(tag);
    mBuilder.append("\":\"");
    if (text == null) {
      text = "";
    }
    // Escape the value as a JSON string, without the surrounding quotes
    String quoted = JSONObject.quote(text);
    mBuilder.append(quoted, 1, quoted.length() - 1);
    mBuilder.append("\",");
  }

  @Override
  public ArrayList<CPContact> getContacts() {
    // Returns a new one-element list on each call.
    ArrayList<CPContact> list = new ArrayList<>();
    list.add(mContact);
    return list;
  }
}
