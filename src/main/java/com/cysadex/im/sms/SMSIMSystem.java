/*
 * Adapts the base IM system to SMS and MMS, where each remote party is a phone number placed into
 * a JID by a branded string template together with the IM domain. retrieveCredentials reads that
 * domain from the SIP store's PPS data and asks AccessionService to complete the login. Until it
 * has run, JIDs are built with an empty domain. Conversation IDs are split on commas back into
 * numbers, which are then turned into JIDs or recipients.
 */
package com.cysadex.im.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;

import com.cysadex.call.SipStore;
import com.cysadex.common.ResourceVariants;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.BaseIMSystem;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.im.frontend.InvalidRecipientReason;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the behaviour of the IM system for SMS numbers.
 * JIDs are formed from the remote SMS number and the IM domain.
 */
public class SMSIMSystem extends BaseIMSystem
{
  private static final Logger sLog = new Logger(SMSIMSystem.class);

  private String mImDomain;

  /**
   * Text of up to 5000 characters can be sent, and from 4990 characters upward the number of
   * characters remaining is shown.
   */
  private static final int MESSAGE_LIMIT = 5000;
  private static final int MESSAGE_WARNING_LIMIT = 4990;

  public SMSIMSystem(Context context)
  {
    super(context);
    ResourceVariants.initializeResourceVariantsForSMSAndMMS();

    // We will never have the option to sign out in this system
    IMHelper.setSignedOutState(context,
                               false);
  }

  @Override
  public boolean haveIMAddress()
  {
    return true;
  }

  @Override
  public boolean showIMAddress()
  {
    return false;
  }

  @Override
  public boolean allowsSignout()
  {
    return false;
  }

  @Override
  public boolean supportsForwarding()
  {
    return true;
  }

  @Override
  public boolean supportsChatStates()
  {
    return false;
  }

  @Override
  public boolean shouldAutoAcceptRosterEntries()
  {
    return true;
  }

  @Override
  public void retrieveCredentials(Bundle extras,
                                  Handler xmppHandler)
  {
    // Both the SIP store and its PPS data must exist. Each missing piece is logged on its own
    // before the single early return below.
    SipStore sip_store = SipStore.getInstance(mContext);
    PPSData ppsData = null;

    if (sip_store != null)
    {
      ppsData = sip_store.getPPSData();

      if (ppsData == null)
      {
        sLog.e("Cannot retrieve credentials as PPSData is null");
      }
    }
    else
    {
      sLog.e("Cannot retrieve credentials as SipStore is null");
    }

    if ((sip_store == null) || (ppsData == null))
    {
      return;
    }

    // The domain is stored before the emptiness check, so an empty domain still reaches later
    // numberToJid calls.
    mImDomain = ppsData.mImDomain;

    if (Strings.isEmpty(mImDomain))
    {
      sLog.i("Unknown IM domain");
      return;
    }

    // For example, CP username 5551234 and domain d give the username 5551234@d.
    String username = sip_store.getCPUsername() + "@" + mImDomain;
    String password = sip_store.getCPPassword();

    initPhoneNumberUtil();

    // The login request is sent only when the formatter is non-null after initPhoneNumberUtil has
    // run.
    if (mFormatter != null)
    {
      // Ask the AccessionService to complete the login with these credentials.
      mContext.startService(new Intent(mContext,
                                       AccessionService.class)
                                         .setAction("com.cysadex.cp.Gamma.im.action.COMPLETE_LOGIN")
                                         .putExtra("user_name",
                                                   username)
                                         .putExtra("password",
                                                   password));
    }
  }

  @Override
  public List<JidRosterEntry> getJidRosterEntries(String contacts)
  {
    initPhoneNumberUtil();

    ArrayList<JidRosterEntry> rosterEntries = new ArrayList<>();

    // Contacts arrive as one comma-separated string. The entries are not trimmed, and an empty
    // string yields a single entry with an empty number.
    String[] numbers = contacts.split(",");
    for (String number : numbers)
    {
      rosterEntries.add(JidRosterEntry.fromNumber(mContext,
                                                  number,
                                                  numberToJid(number),
                                                  mFormatter));
    }

    sLog.d("Found ", rosterEntries.size(), " contacts for: ", contacts);

    return rosterEntries;
  }

  @Override
  public String formImAddressFromURIPart(String uriPart)
  {
    return PhoneNumberUtils.extractNetworkPortion(uriPart);
  }

  @Override
  public String imAddressToJid(String imAddress)
  {
    initPhoneNumberUtil();
    // The address goes through the formatter's E.164 formatting before the template is applied, so
    // the JID carries the formatted number.
    String formattedNumber = mFormatter.formatNumberAsE164(imAddress);
    return numberToJid(formattedNumber);
  }

  @Override
  public String imAddressToJid(String imAddress,
                               boolean isSMS)
  {
    initPhoneNumberUtil();
    String formattedNumber = mFormatter.formatNumberAsE164(imAddress);
    return numberToJid(formattedNumber, isSMS);
  }

  @Override
  public String convertJidToJid(String jid, boolean isSms)
  {
    // We want to return an sms or mms JID depending on the isSms flag
    String imAddress = jidToNumber(jid);
    // The JID is reduced to its number and then rebuilt with the template that isSms selects.
    return imAddressToJid(imAddress, isSms);
  }

  @Override
  public boolean validateLoginAddress(String loginAddress)
  {
    return IMUtils.isValidSmsNumber(mContext, loginAddress);
  }

  @Override
  public boolean validateImRecipient(IMRecipient imRecipient)
  {
    if (!imRecipient.isSms())
    {
      // Callers must pass only SMS recipients; any other kind fails immediately.
      throw new AssertionError("Not SMS");
    }

    return IMUtils.isValidSmsNumber(mContext, imRecipient.getNumber());
  }

  @Override
  public InvalidRecipientReason getInvalidRecipientReason()
  {
    return InvalidRecipientReason.INVALID_NUMBER;
  }

  @Override
  public void onChatsResume()
  {
    // Nothing to do for SMS
  }

  private String numberToJid(String number)
  {
    // A null domain, as happens before credentials are retrieved, is filled in as an empty string.
    return mContext.getString(R.string.BRAND_SMS_IM_REMOTE_TEMPLATE,
                              number,
                              (mImDomain != null) ? mImDomain : "");
  }

  private String numberToJid(String number,
                             boolean isSms)
  {
    int resourceId;

    if (isSms)
    {
      resourceId = R.string.BRAND_MMS_IM_REMOTE_TEMPLATE;
    }
    else
    {
      resourceId = R.string.BRAND_SMS_IM_REMOTE_TEMPLATE;
    }

    return mContext.getString(resourceId,
                              number,
                              (mImDomain != null) ? mImDomain : "");
  }

  @Override
  public String conversationIdForJids(String[] addresses)
  {
    // A null array gives a null ID rather than an empty one.
    if (addresses == null)
    {
      return null;
    }

    // Convert JIDs to numbers and form a conversation ID
    List<String> sanitizedNumbers = new ArrayList<String>();

    for (String address : addresses)
    {
      sanitizedNumbers.add(jidToNumber(address));
    }

    return conversationIdFromList(sanitizedNumbers);
  }

  @Override
  public String[] jidsForConversationId(String conversationId)
  {
    // Convert numbers to JIDs
    String[] numbers = conversationId.split(",");
    String[] jids = new String[numbers.length];

    for (int     i = 0;
         i < numbers.length;
         i++)
    {
      // Each number is turned into a JID with the single-argument template.
      jids[i] = numberToJid(numbers[i]);
    }

    return jids;
  }

  @Override
  public IMRecipient[] recipientsForConversationId(String conversationId)
  {
    // Convert numbers to IMRecipients
    String[] numbers = conversationId.split(",");
    IMRecipient[] imRecipients = new IMRecipient[numbers.length];

    initPhoneNumberUtil();
    int index = 0;

    for (String number : numbers)
    {
      // Each recipient is built from the raw number, with a null first argument and the formatter
      // prepared just above.
      imRecipients[index++] = IMRecipient.fromSms(null, number, mFormatter);
    }

    return imRecipients;
  }

  @Override
  public String textToLengthIndication(String text)
  {
    int textLength = text.length();

    // For example, 4995 characters return "5", 4990 return "10", and 5003 return "-3". Below 4990
    // the empty string means no indication is shown.
    if (textLength >= MESSAGE_WARNING_LIMIT)
    {
      // Show the number of characters remaining
      return MESSAGE_LIMIT - textLength + "";
    }

    return "";
  }

  @Override
  public boolean canSendText(String text)
  {
    int textLength = text.length();

    // Empty text and anything over 5000 characters are rejected, while exactly 5000 is allowed.
    return (textLength != 0 && textLength <= MESSAGE_LIMIT);
  }

  @Override
  public String jidToImAddress(String jid)
  {
    return jidToNumber(jid);
  }
}
