package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Pair;

import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.frontend.ApplicationChoosingHelper;
import com.cysadex.common.frontend.EmailHelper;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactNameNumber;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.vm.common.ContactNameLookup.ContactInfo;
import com.cysadex.vm.interfaces.MessagesColumns;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Provides ways to help the user reply to and forward messages
 */
public class MessagesHelper
{
    private final SMSHelper mSmsHelper;
    private final Context mContext;
    private final ContactDisplayUtils mContactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
    private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    private static final Logger sLog = new Logger(MessagesHelper.class);

    // A MessagesHelper needs a Context to bring up the menus and toasts, and to help with sending the messages.
    public MessagesHelper(Context context)
    {
        mContext = context;
        mSmsHelper = new SMSHelper(mContext);
    }

    public void createReplyMenu(String callerNumber,
                                                  final int messageType,
                                                  final AnalyticsParams analyticsParams,
                                                  boolean isSmsSupported,
                                                  boolean isEmailSupported)
    {

        final ContactNumberUtils contactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
        Long contactId = null;

        final List<ContactNameNumber> names = contactNumberUtils.namesFromNumber(callerNumber);
        if (!names.isEmpty())
        {
            contactId = names.get(0).getContactId();
        }

        if (isSmsSupported && IMHelper.isIntegratedSmsEnabled(mContext))
        {
            mSmsHelper.sendSms(contactId != null ? contactId : 0, callerNumber);
            return;
        }

        // Title of the dialog box which we'll use to show the user a list to
        // choose from
        String title = mContext.getString(R.string.details_popup_menu_reply_via);

        // Create an email message we can use to get a list of email apps, and
        // also an SMS message we can use to get a list of SMS apps.
        PackageManager packageManager = mContext.getPackageManager();

        // Find out what the email applications are
        final Intent emailMessage = new Intent(Intent.ACTION_SEND);

        HashMap<String, String> emailAddresses = new HashMap<String, String>();

        HashMap<String, String> defaultNumbers = new HashMap<String, String>();

        // Search contacts to see if there's a name associated with the number
        if (!names.isEmpty())
        {
            sLog.d("Got some contact names for reply menu");

            // We have at least one contact associated with the number. Just use the first.
            String lookupKey = names.get(0).getContactLookupKey();
            if (lookupKey != null)
            {
                final Uri contactUri =
                        ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                emailAddresses = mContactDisplayUtils.getEmailAddressesToDisplay(contactUri);

                // We may need a phone number later if the user chooses a telephony app to send their message.
                defaultNumbers = mContactDisplayUtils.getPhoneNumbersToDisplay(contactUri);
            }
        }
        else
        {
            sLog.d("No contacts for reply menu - just use number");

            // Search contacts found nothing, so format the number and add it to the list of possible numbers that
            // can be sent messages.
            defaultNumbers.put(mFormatter.formatNumberToDisplay(callerNumber), callerNumber);
        }

        // Get the list of email applications that can reply to the message
        List<ResolveInfo> emailApps;
        if (emailAddresses != null && !emailAddresses.isEmpty() && isEmailSupported)
        {
            emailMessage.putExtra(Intent.EXTRA_EMAIL, emailAddresses.values().toArray(new String[emailAddresses.size()]));
            emailMessage.putExtra(Intent.EXTRA_SUBJECT, getReplyEmailSubject(messageType));
            emailApps = EmailHelper.getEmailApplications(packageManager);
        }
        else
        {
            emailApps = Collections.emptyList();
        }

        Intent smsMessage = mSmsHelper.createSmsIntent(callerNumber);
        List<ResolveInfo> smsApps;
        if (isSmsSupported)
        {
            smsApps = mSmsHelper.getSmsApplications(smsMessage);
        }
        else
        {
            smsApps = Collections.emptyList();
        }

        // Create and run a ForwardReplyHelper for this message.
        new ForwardReplyHelper(mContext,
                               title,
                               emailMessage,
                               emailApps,
                               emailAddresses,
                               smsMessage,
                               smsApps,
                               defaultNumbers,
                               analyticsParams,
                               "VM replied").chooseApplication();
    }

    public void replyWithChat(Cursor messageCursor)
    {
        ContactInfo senderContact =
                ((Pair<ContactInfo, List<ContactInfo>>)((AugmentedCursor)messageCursor).getDefaultAugment()).first;

        if (!Strings.isEmpty(senderContact.chatAddress))
        {
            ArrayList<IMRecipient> rcpts = new ArrayList<IMRecipient>();

            IMRecipient recipient = IMRecipient.fromJid(null, senderContact.chatAddress);
            rcpts.add(recipient);

            // Find the contact id if this recipient exists in contacts
            long contactId = rcpts.get(0).getContactId(mContext);
            if (contactId != 0)
            {
                IMHelper.showConversationWithContact(mContext, contactId, null, null);
            }
            else
            {
                IMHelper.showConversationNoContact(mContext, null, senderContact.chatAddress);
            }
        }
    }

    public void replyWithIntegratedChat(Cursor messageCursor)
    {
        ContactInfo senderContact =
                (ContactInfo) ((AugmentedCursor) messageCursor).getDefaultAugment();

        if (!Strings.isEmpty(senderContact.chatAddress))
        {
            ArrayList<IMRecipient> rcpts = new ArrayList<IMRecipient>();

            IMRecipient recipient = IMRecipient.fromJid(senderContact.name, senderContact.chatAddress);
            rcpts.add(recipient);

            // Find the contact id if this recipient exists in contacts
            long contactId = rcpts.get(0).getContactId(mContext);
            if (contactId != 0)
            {
                IMHelper.showConversationWithContact(mContext, contactId, rcpts, null);
            }
            else
            {
                IMHelper.showConversationNoContact(mContext, rcpts, senderContact.chatAddress);
            }
        }
        else if (senderContact.number != null)
        {
            ArrayList<IMRecipient> rcpts = new ArrayList<IMRecipient>();

            IMRecipient recipient = IMRecipient.fromSms(null, senderContact.number, KoinJavaComponent.get(CommPortalPhoneNumberUtil.class));

            rcpts.add(recipient);

            // Find the contact id if this recipient exists in contacts
            long contactId = rcpts.get(0).getContactId(mContext);
            if (contactId != 0)
            {
                IMHelper.showConversationWithContact(mContext, contactId, rcpts, null);
            }
            else
            {
                IMHelper.showConversationNoContact(mContext, rcpts, IMHelper.conversationIdForSmsNumber(mContext,
                                                                                                        rcpts.get(0).getNumber()));
            }
        }
    }

    /**
     * Creates and displays a menu to the user listing the email and SMS
     * applications which can potentially be used to forward a message
     *
     * @param voicemailUri The URIs of the attachments that are being forwarded.
     */
    public void createForwardMenu(Uri[] voicemailUri,
                                  String transcription,
                                  int messageType,
                                  String voicemailNumber,
                                  String voicemailName,
                                  AnalyticsParams analyticsParams)
    {
        sLog.d("createForwardMenu");

        // Title of the dialog box which we'll use to show the user a list to
        // choose from
        String title = mContext.getString(R.string.details_popup_menu_forward_via);

        // Create empty SMS to find out which apps can send SMSes.
        Intent smsMessage = mSmsHelper.createSmsIntent("");
        List<ResolveInfo> smsApps = Collections.emptyList();
        if (transcription != null && smsMessage != null)
        {
            sLog.d("Adding transcript to the SMS intent");
            smsMessage.putExtra("sms_body", transcription);
            smsApps = mSmsHelper.getSmsApplications(smsMessage);
        }

        List<ResolveInfo> emailApps =
                EmailHelper.getEmailApplications(mContext.getPackageManager());
        if (emailApps.isEmpty() && smsApps.isEmpty())
        {
            // No Email nor SMS applications => present an error message to the user
            ApplicationChoosingHelper.showErrorMessage(mContext,
                    mContext.getString(R.string.details_forward_no_app_title),
                    mContext.getString(R.string.details_forward_no_app_message));
        }
        else
        {
            final Intent emailMessage = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailMessage.putExtra(Intent.EXTRA_SUBJECT,
                    getForwardEmailSubject(messageType, voicemailNumber, voicemailName));

            // Add a stream to the email
            ArrayList<Uri> uriList = new ArrayList<Uri>(Arrays.asList(voicemailUri));
            emailMessage.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

            if (transcription != null)
            {
                sLog.d("add transcript");
                emailMessage.putExtra(Intent.EXTRA_TEXT, transcription);
            }

            // Create and run a ForwardReplyHelper for this message.
            new ForwardReplyHelper(mContext,
                   title,
                   emailMessage,
                   emailApps,
                   null,
                   smsMessage,
                   smsApps,
                   null,
                   analyticsParams,
                   "VM forward").chooseApplication();
        }
    }

    /**
     * Get the value of the email subject to use based on the supplied params
     */
    private String getForwardEmailSubject(int messageType,
                                          String voicemailNumber,
                                          String voicemailName)
    {
        sLog.d("getForwardEmailSubject");

        String subject = null;

        if (messageType == MessagesColumns.TYPE_VM)
        {
            sLog.d("voicemail");
            subject = MessageFormat.format(mContext.getString(R.string.voicemail_forward_email_subject),
                                      voicemailName);
        }
        else if (messageType == MessagesColumns.TYPE_VIDEO)
        {
            sLog.d("video");
            subject = MessageFormat.format(mContext.getString(R.string.videomail_forward_email_subject),
                                      voicemailName);
        }
        else if (messageType == MessagesColumns.TYPE_FAX)
        {
            sLog.d("fax");
            subject = MessageFormat.format(mContext.getString(R.string.fax_forward_email_subject),
                                           voicemailName);
        }
        else if (messageType == MessagesColumns.TYPE_REMINDER)
        {
            sLog.d("reminder");
            subject = MessageFormat.format(mContext.getString(R.string.missed_reminder_forward_email_subject),
                                           voicemailNumber);
        }

        sLog.d("Forward subject set to be ", subject);

        return subject;
    }


    public boolean isEmailReplyMechanismAvailable(String number, Activity parentActivity)
    {
        HashMap<String, String> emailAddresses = new HashMap<String, String>();
        final ContactNumberUtils contactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
        Uri contactUri = contactNumberUtils.uriFromNumber(number);
        if (contactUri != null)
        {
            emailAddresses = mContactDisplayUtils.getEmailAddressesToDisplay(contactUri);
        }
        return (!emailAddresses.isEmpty());
    }

    public boolean isChatReplyMechanismAvailable(Cursor messageCursor)
    {
        ContactInfo senderContact =
                ((Pair<ContactInfo, List<ContactInfo>>)((AugmentedCursor) messageCursor).getDefaultAugment()).first;
        return (!Strings.isEmpty(senderContact.chatAddress)
                && senderContact.presence != null
                && senderContact.presence.isImCapable());
    }

    public boolean isSmsReplyMechanismAvailable()
    {
        return !IMHelper.isIntegratedSmsEnabled(mContext) && mSmsHelper.supportsSms();
    }

    /**
     * Get the value of the email subject to use based on the supplied params
     */
    private String getReplyEmailSubject(int messageType)
    {
        sLog.d("getReplyEmailSubject");

        String subject = null;

        if (messageType == MessagesColumns.TYPE_VM)
        {
            sLog.d("voicemail");
            subject = mContext.getString(R.string.voicemail_reply_email_subject);
        }
        else if (messageType == MessagesColumns.TYPE_VIDEO)
        {
            sLog.d("video");
            subject = mContext.getString(R.string.videomail_reply_email_subject);
        }
        else if (messageType == MessagesColumns.TYPE_FAX)
        {
            sLog.d("fax");
            subject = mContext.getString(R.string.fax_reply_email_subject);
        }

        return subject;
    }

}
