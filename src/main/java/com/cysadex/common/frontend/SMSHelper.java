package com.cysadex.common.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.vm.frontend.ForwardReplyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Helper class for sending SMS messages, either through the integrated IM
 * conversation view or through an external SMS application.
 */
public class SMSHelper {
    /**
     * The context is kept for the object's lifetime; every check below reads the integrated-SMS
     * setting from it again.
     */
    private final Context mContext;

    // Packages that answer SMS intents but must never be offered as SMS clients.
    private static final HashSet<String> sSmsFalsePackageNames =
        new HashSet<String>(Collections.singletonList(
                          // Whatsapp is an IM application that won't work with SMS messages
                          "com.whatsapp"));

    private static final Logger sLog = new Logger(SMSHelper.class);
    private final CommPortalPhoneNumberUtil mFormatter;

    public SMSHelper(Context ctx) {
        mContext = ctx;
        mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
    }

    /**
     * Get list of SMS capable apps
     *
     * @param intent The intent to send to be matched against candidate apps.
     * @return       List of the candidate apps.
     */
    public List<ResolveInfo> getSmsApplications(Intent intent) {
        // If integration is enabled, we don't use external clients.
        List<ResolveInfo> smsAppList = Collections.emptyList();
        // While integrated SMS is on, this returns an immutable empty list, so callers see no
        // external clients and never reach the chooser.
        if (!IMHelper.isIntegratedSmsEnabled(mContext)) {
            List<ResolveInfo> resolveInfoList =
                                mContext.getPackageManager().queryIntentActivities(intent, 0);

            // Drops the packages in sSmsFalsePackageNames, which resolve SMS intents but cannot
            // send SMS.
            smsAppList = ApplicationChoosingHelper.removeFalseApplications(resolveInfoList, sSmsFalsePackageNames);
        }
        return smsAppList;
    }

    /**
     * Open a client-side to send SMS message to the number using
     * given client SMS application, or IM conversation view with the number.
     *
     * @param lookupKey     Android contact ID of the contact; used to attempt
     *                      to display the contact's name when viewing the
     *                      conversation. Can be 0 if no contact.
     * @param number        Phone number of the person to send the message to.
     */
    public void sendSms(long lookupKey, String number) {
        if (IMHelper.isIntegratedSmsEnabled(mContext)) {
            sLog.user("Open IM conversation view to send SMS to ", number);

            ArrayList<IMRecipient> smsSendRecipients = new ArrayList<IMRecipient>();
            // Don't specify a VoipNumber for the IMRecipient, since the entry
            // in the UI was merely a number.
            CommPortalPhoneNumberUtil formatter =
                KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

            IMRecipient smsRecipient = IMRecipient.fromSms(null, number, formatter);
            smsSendRecipients.add(smsRecipient);

            // A lookupKey of 0 means there is no contact, so the conversation is keyed on the
            // number instead.
            if (lookupKey != 0) {
                IMHelper.showConversationWithContact(mContext, lookupKey, smsSendRecipients, null);
            } else {
                // The conversation ID is built from the recipient's number as IMRecipient holds
                // it, not from the raw argument.
                String conversation = IMHelper.conversationIdForSmsNumber(mContext, smsSendRecipients.get(0).getNumber());
                IMHelper.showConversationNoContact(mContext, smsSendRecipients, conversation);
            }

        } else {
            sLog.d("Send SMS to ", number);
            Intent smsIntent = createSmsIntent(number);

            List<ResolveInfo> smsApplicationsList = getSmsApplications(smsIntent);
            // With no usable client we show an error instead of opening an empty chooser.
            if (smsApplicationsList.isEmpty()) {
                sLog.d("No SMS applications");
                ApplicationChoosingHelper.showErrorMessage(mContext, mContext.getString(R.string.no_client_title),
                        mContext.getString(R.string.no_sms_client_message));

            } else {
                // Maps the display form to the raw number, for example a stored number and its
                // formatted display form. This map always holds a single entry.
                HashMap<String,String> possibleDestinations = new HashMap<>();
                String displayNumber = mFormatter.formatNumberToDisplay(number);
                possibleDestinations.put(displayNumber, number);

                ForwardReplyHelper helper = new ForwardReplyHelper(mContext, mContext.getString(R.string.send_sms), null, null, null,
                                            smsIntent, smsApplicationsList, possibleDestinations, null, "Contact SMSd");
                helper.chooseApplication();
            }
        }
    }

    public boolean supportsSms() {
        // In the external case a blank "sms:" intent is used only to test whether any client
        // resolves it.
        return IMHelper.isIntegratedSmsEnabled(mContext) ?
                // Send & receive SMS is supported if we should be signed into the CPCS IM.
                IMHelper.shouldBeSignedIn(mContext) :
                // Otherwise SMS is supported if an external SMS application is available.
                 !getSmsApplications(createSmsIntent("")).isEmpty();
    }

    /**
     * Ensures that the SMS button is only enabled for valid phone numbers.
     * Numbers containing '#' are not treated as SMS-capable.
     */
    public boolean shouldEnableSmsButtonForNumber(String smsNumber) {
        // The null check comes first so that contains() is never called on null.
        return (smsNumber != null) &&
                supportsSms() &&
                !smsNumber.contains("#");
    }

    /*
     * Creates an Intent that can be used to launch Android's default client-side
     * SMS application to message someone. Returns null if an IM conversation
     * view would be used instead.
     */
    public Intent createSmsIntent(String recipientNumber) {
        // This returns null whenever integrated SMS is on, so callers must check the setting or
        // the result. Both callers here only call it when the setting is off.
        if (!IMHelper.isIntegratedSmsEnabled(mContext)) {
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            // The number is added to the URI without encoding.
            smsIntent.setData(Uri.parse("sms:" + recipientNumber));
            return smsIntent;
        }
        return null;
    }
}
