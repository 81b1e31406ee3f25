package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysadex.call.SipStore;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.Utils;
import com.cysadex.contacts.frontend.ContactDetailsActivity;
import com.cysadex.contacts.frontend.ContactEditActivity;
import com.cysadex.contacts.frontend.ContactsHelper;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.global.App;
import com.cysadex.im.ContactDisplayResult;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.sms.SMSIMSystem;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Provide some static help functions for IM UI.
 */
public class IMHelper 
{
    private static final Logger sLog = new Logger(IMHelper.class);
    
    private static final boolean DEFAULT_INTEGRATED_SMS_ENABLED = true;
    private static final boolean DEFAULT_GROUP_IM_ENABLED = true;    

    private static boolean sEnabled;
    private static boolean sGroupIMEnabled = DEFAULT_GROUP_IM_ENABLED;
    private static boolean sIntegratedSmsEnabled = DEFAULT_INTEGRATED_SMS_ENABLED;
    private static boolean sDetermined;

    private IMHelper()
    {
    }

    public static void addIMContact(Context context, String remoteJid)
    {
        Intent i = new Intent(context, ContactEditActivity.class);
        
        i.putExtra("extra is chat contact", true);
        
        // The JID is optional. Without it, the edit screen opens with no remote address preset.
        if (remoteJid != null)
        {
            i.putExtra("remote jid", remoteJid);
        }
        
        // The current mailbox ID comes from the shared preferences, the same as in
        // viewContactCreateIntent.
        i.putExtra("com.cysadex.cp.Gamma.MailboxId", MailboxId.getFromSharedPrefs(context));
        
        context.startActivity(i);
    }

    /**
     * Shows the chat activity based on a local contact id
     */
    public static void showConversationWithContact(Context context, long contactId, String jid)
    {
        // The contact ID is cast to an int to match the extra type that showConversation writes.
        context.startActivity(new Intent(context, IMActivity.class)
                .putExtra("conversation_summary_type",
                        IMConversationType.ONE_TO_ONE_WITH_CONTACT)
                .putExtra("contact_id",
                        (int)contactId)
                .putExtra("edited jid",
                        jid));
    }
    
    /**
     * Shows the chat activity based on a local contact id
     */
    public static void showConversationWithContact(Context context, long contactId,
                                                   ArrayList<IMRecipient> recipients,
                                                   String fileUri)
    {
        showConversation(context,
                         IMConversationType.ONE_TO_ONE_WITH_CONTACT,
                         contactId, recipients, null, fileUri);
    }
    
    /**
     * Shows the chat activity in a one-to-one conversation but without
     * a contact id. The remote participant of the given recipients
     * list must be supplied.
     */
    public static void showConversationNoContact(Context context,
                                                 ArrayList<IMRecipient> recipients, String conversationId)
    {
        showConversation(context,
                         IMConversationType.ONE_TO_ONE_NO_CONTACT,
                         null, recipients, conversationId, null);
    }

    /**
     * Shows the chat activity in a one-to-one conversation but without
     * a contact id. The conversation id must be supplied.
     */
    public static void showConversationWithConversationId(Context context,
                                                 ArrayList<IMRecipient> recipients, String conversationId, String fileUri)
    {
        showConversation(context,
                         IMConversationType.ONE_TO_ONE_NO_CONTACT,
                         null, recipients, conversationId, fileUri);
    }
    
    /**
     * Shows the chat activity in a group MMS conversation
     */
    public static void showConversationForGroupMms(Context context,
                                                   ArrayList<IMRecipient> recipients, String conversationId)
    {
        showConversation(context,
                         IMConversationType.GROUP_MMS,
                         null, recipients, conversationId, null);
    }
    
    /**
     * Shows the chat activity in a group chat conversation
     */
    public static void showConversationForGroupChat(Context context,
                                                    ArrayList<IMRecipient> recipients, String conversationId)
    {
        showConversation(context,
                         IMConversationType.GROUP_CHAT,
                         null, recipients, conversationId, null);
    }
    
    /**
     * Shows the chat activity for a given conversation type, with the specified
     * additional parameters
     */
    private static void showConversation(Context context, 
                                         IMConversationType type,
                                         Long contactId,
                                         ArrayList<IMRecipient> recipients,
                                         String conversationId,
                                         String fileUri)
    {
        Intent i = new Intent(context, IMActivity.class)
            .putExtra("conversation_summary_type", type)
            .putExtra(Intent.EXTRA_TEXT, fileUri);
        // The contact ID is sent as an int extra, the same type the first
        // showConversationWithContact overload uses, so both paths set the same extra type.
        if (null != contactId)
        {
            i.putExtra("contact_id",
                       contactId.intValue());
        }
        if (null != conversationId)
        {
            i.putExtra("conversation id",
                       conversationId);
        }
        if (null != recipients)
        {
            i.putParcelableArrayListExtra("recipients",
                                          recipients);
        }
        context.startActivity(i);
    }

    /**
     * Shows a conversation to the user, or a toast if we can't
     */
    public static void maybeShowConversation(Context context,
                                             boolean settingUp,
                                             IMConversationType type, Long contactId,
                                             ArrayList<IMRecipient> recipients,
                                             String conversationId,
                                             Activity currentActivity)
    {
        // Setting-up state is checked before the missing contact ID, so its toast takes priority.
        if (settingUp)
        {
            sLog.user("Contact ", contactId, " not in state to chat");
            Toast.makeText(context, context.getString(R.string.im_wrong_state_to_chat), Toast.LENGTH_LONG).show();
        }
        else if ((contactId == null) && (type == IMConversationType.ONE_TO_ONE_WITH_CONTACT))
        {
            sLog.user("Cannot open chat, contacts still syncing");
            Toast.makeText(context, context.getString(R.string.im_contacts_not_synced), Toast.LENGTH_LONG).show();
        }
        else
        {
            sLog.user("Chat with contact: ", contactId, ", conversationId: ", conversationId, ", recipients: ", recipients);

            // But don't include the conversation ID if we have a contact ID. It's used for non-contact SMS exchanges.
            showConversation(context, type, contactId, recipients, ((contactId == null) || (contactId == 0)) ? conversationId : null, null);

            // The current activity is finished only after the new conversation has been started,
            // and only on this path. When a toast is shown, it stays open.
            if (currentActivity != null)
            {
                currentActivity.finish();
            }
        }
    }
    
    public static void setSignedOutState(Context context, boolean userSignedOut)
    {
        // This is the flag that shouldBeSignedIn reads, so setting it true stops sign-in until it
        // is cleared.
        Constants.putBoolean(context, "signed out", userSignedOut);
    }
    
    /**
     * Determine whether or not we should be signed in, based on:
     * 1. Are the user and mailbox logged in?
     * 2. Do we allow IM or SMS?
     * 3. Is the user logged out?
     * 4. Do we have chat credentials?
     */
    public static boolean shouldBeSignedIn(Context context)
    {
        return shouldBeSignedIn(context, true);
    }

    /**
     * Determine whether or not we should be signed in, based on:
     * 1. Are the user and mailbox logged in?
     * 2. Do we allow IM or SMS?
     * 3. Is the user logged out?
     * 4. Do we have chat credentials?
     */
    public static boolean shouldBeSignedIn(Context context, boolean append)
    {
        boolean shouldBeSignedIn = true;
        StringBuilder reason = new StringBuilder("Should not be signed in because ");

        // Make sure the app is logged in
        if ((shouldBeSignedIn) && (!MailboxId.loggedIn(context)))
        {
            shouldBeSignedIn = false;
            reason.append("app not logged in");
        }

        // Check if we need to enable or disable IM.
        if ((shouldBeSignedIn) && (!IMHelper.isIMEnabled(context)))
        {
            shouldBeSignedIn = false;
            reason.append("IM not enabled");
        }

        // Check if we've been told to sign out.
        if ((shouldBeSignedIn) && (Constants.getBoolean(context, "signed out", false)))
        {
            shouldBeSignedIn = false;
            reason.append("user has signed out");
        }

        // Check if we even have an IM address
        if ((shouldBeSignedIn) && (!IMSystemHolder.getIMSystem(context).haveIMAddress()))
        {
            shouldBeSignedIn = false;
            reason.append("no IM address");
        }

        // Only include the reason if we're not signed in and letting people know.
        if ((append) && (!shouldBeSignedIn))
        {
            sLog.i(reason);
        }

        return shouldBeSignedIn;
    }
    
    /**
     * Derived from the IMAllowed, GroupIMAllowed and Integrated SMS settings. 
     * Determine whether IM is enabled
     *
     * This is set when we get a login event.
     * @param context
     * @return Whether IM is enabled
     */
    public static boolean isIMEnabled(Context context)
    {
        // Make sure you only do one of these at a time!
        synchronized (IMSystemHolder.class)
        {
            AccountManagementInterface ami = App.getAccountInterface();
            long mailboxID = MailboxId.getFromSharedPrefs(context);
    
            // Every call takes the IMSystemHolder.class lock for the whole check, so the cached
            // flags are never read while another thread is halfway through setting them.
            if (!sDetermined)
            {
                // IM is branded out in this build
                sEnabled = false;
                if (!sEnabled)
                {
                    sLog.i("IM is branded out");
                    sGroupIMEnabled = false;
                    sIntegratedSmsEnabled = false;
                    sDetermined = true;
                }
                else if ((ami == null) ||
                    (mailboxID == -1))
                {
                    if (!Constants.contains(context, "isIMAllowed"))
                    {
                        // We haven't determined this before, no account/mailbox and no value in the config file,
                        // so enable IM and group IM by default
                        sLog.e("Cannot determine whether IM allowed for mailboxID ", mailboxID);
                        sGroupIMEnabled = DEFAULT_GROUP_IM_ENABLED;
                        sIntegratedSmsEnabled = DEFAULT_INTEGRATED_SMS_ENABLED;
                        // This returns true without setting sDetermined, so the next call tries
                        // again rather than keeping the default.
                        return true;
                    }
                    else
                    {
                        sEnabled = Constants.getBoolean(context, "isIMAllowed", true);
                        // Group IM is only on when IM itself is on, even if the stored group
                        // setting says true.
                        sGroupIMEnabled = sEnabled && Constants.getBoolean(context, "isGroupIMAllowed", true);
                        sLog.i("Got IMEnabled setting ", sEnabled ? "enabled" : "disabled", " from sharedPrefs - assume this is boot time");
                        sLog.i("Got GroupIMEnabled setting ", sGroupIMEnabled ? "enabled" : "disabled", " from sharedPrefs - assume this is boot time");
                        sLog.i("Got Integrated SMS Enabled setting ", sIntegratedSmsEnabled ? "enabled" : "disabled",
                                " from sharedPrefs - assume this is boot time");
                    }
                }
                else
                {
                    try
                    {
                        sEnabled = ami.isIMAllowed(mailboxID);
                        sGroupIMEnabled = ami.isGroupIMAllowed(mailboxID);
                        sIntegratedSmsEnabled = ami.isIntegratedSmsAllowed(mailboxID);

                        sLog.i("IM is ", sEnabled ? "enabled" : "disabled", " based on account settings");
                        sLog.i("GroupIM is ", sGroupIMEnabled ? "enabled" : "disabled", " based on account settings");
                        sLog.i("Integrated SMS is ", sIntegratedSmsEnabled ? "enabled" : "disabled" , " based on account settings and SIP PS data");

                        // sDetermined is set only after all three account reads succeed. On
                        // AccountException, the flags read so far stay in memory but are not
                        // saved, and the next call tries again.
                        sDetermined = true;
                    }
                    catch (AccountException e)
                    {
                        sLog.e("Failed to check ", mailboxID, " ", e);
                    }

                    if (sDetermined)
                    {
                        IMSystemHolder.getIMSystem(context);

                        sLog.i("Determined IM for ", mailboxID, " as ", sEnabled, " GroupIM as ", sGroupIMEnabled);
                        // Saving the results lets a later call with no account or mailbox reuse
                        // them through the shared preferences branch.
                        Constants.putBoolean(context, "isIMAllowed", sEnabled);
                        Constants.putBoolean(context, "isGroupIMAllowed", sGroupIMEnabled);
                        Constants.putBoolean(context, "isIntegratedSmsAllowed", sIntegratedSmsEnabled);
                    }
                }
                
                /*
                 * If we have determined a result above from the settings then
                 * use this to set the resource variants for Integrated SMS.
                 */

                if (sDetermined && !(IMSystemHolder.getIMSystem(context) instanceof SMSIMSystem))
                {
                    if (sIntegratedSmsEnabled)
                    {
                        sLog.i("Initialize resource variants for integrated SMS");
                        ResourceVariants.initializeResourceVariantsForIntegratedSms();
                    }
                    else
                    {
                        sLog.i("No resources variants required");
                        ResourceVariants.clearResourceVariants();
                    }
                }
            }
    
            return sEnabled;
        }
    }
    
    /**
     * Resets IMEnabled knowledge so that it is determined again on next use
     */
    public static void resetIMEnabled()
    {
        // Make sure you only do one of these at a time!
        synchronized (IMSystemHolder.class)
        {
            // Only the flag is cleared. The cached values are still returned by nothing until
            // isIMEnabled runs again, because every reader checks sDetermined first.
            sDetermined = false;
        }
    }
    
    /**
     * Derived from the IMAllowed, GroupIMAllowed and Integrated SMS settings.
     * Determine whether group IM is enabled
     *
     * This is set when we get a login event.
     * @param context
     * @return Whether group IM is enabled
     */
    public static boolean isGroupIMEnabled(Context context)
    {
        // Make sure you only do one of these at a time!
        synchronized (IMSystemHolder.class)
        {
            // If the isIMEnabled() function has not yet been called, then group IM enablement
            // hasn't been determined, so determine it now
            if (!sDetermined)
            {
                isIMEnabled(context);
            }
            return sGroupIMEnabled;
        }
    }

    /**
     * Derived from the IMAllowed, GroupIMAllowed and Integrated SMS settings.
     * Determine whether local Integrated SMS is enabled
     *
     * This is set when we get a login event or read SIP PS data.
     * @param context
     * @return Whether Integrated SMS is enabled
     */
    public static boolean isIntegratedSmsEnabled(Context context)
    {
        // Make sure you only do one of these at a time!
        synchronized (IMSystemHolder.class)
        {
            // If the isIMEnabled() function has not yet been called, then
            // integrated SMS enablement
            // hasn't been determined, so determine it now
            if (!sDetermined)
            {
                isIMEnabled(context);
            }

            return sIntegratedSmsEnabled;
        }
    }

    /**
     * Resolves whether integrated SMS feature is enabled or not. 
     * It takes the sign-in status of the user into consideration 
     * as well.
     * @param context 
     */
    public static synchronized boolean isIntegratedSmsEnabledAndSignedIn(Context context){
        // The enabled check runs first, and shouldBeSignedIn is only called, and only logs its
        // reason, when integrated SMS is enabled.
        return isIntegratedSmsEnabled(context) && shouldBeSignedIn(context);
    }

    /**
     * @return true if processing of local Integrated SMS is enabled
     */
    public static synchronized boolean isSmsEnabled(Context context)
    {
        return IMHelper.isIntegratedSmsEnabled(context);
    }
    
    /**
     * Check whether we should start the IMService and do so if appropriate
     * @param context
     */
    public static void maybeStartIMService(Context context)
    {
        // The application context is used for both the check and the intent, so the service is not
        // tied to the calling activity's lifetime.
        if (shouldBeSignedIn(context.getApplicationContext()))
        {
            sLog.i("Signed into chat - start IMService");
            context.startService(
                new Intent(context.getApplicationContext(),
                    AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.im.action.LOGIN"));
       }
       else
       {
           sLog.i("Not starting chat service");
       }
    }
    
    public static boolean isCommPortalProvisioningMethod(Context context) 
    {
        return isCommPortalProvisioningMethod(SipStore.getInstance(context).getPPSData());
    }
    
    public static boolean isCommPortalProvisioningMethod(PPSData ppsData) {
        if (ppsData == null)
        {
        	sLog.w("Checking pps data when it is not available");
        }
        // Putting the constant first means a null provisioning method gives false rather than
        // throwing. Missing PPS data also gives false, after a warning.
        return ((ppsData != null) && "CommPortal".equals(ppsData.mImProvisioningMethod));
    }
    
    public static boolean includeBGContactsInIMRoster(Context context) 
    {
        return shouldBeSignedIn(context) && isCommPortalProvisioningMethod(context);
    }
    
    public static boolean isGroupContactsEnabled(Context context) 
    {
        // Always false, whatever the context.
        return false;
    }
    
    public static void setPresenceIndicator(Activity activity, String remoteJid)
    {
        TextView txt = (TextView)activity.findViewById(R.id.view_contact_presence);
        
        ImageView img = (ImageView)activity.findViewById(R.id.view_contact_presence_indicator);
        
        LocalizedPresence presenceInfo = IMUtils.getPresence(activity, remoteJid);
        
        if (presenceInfo != null)
        {
            sLog.i("Presence status for ", remoteJid, " is ", presenceInfo);
            txt.setText(presenceInfo.status);
            img.setImageResource(presenceInfo.icon);
        }
    }
    
    public static void addContact(ContactsHelper cHelper, 
                                  Activity activity,
                                  long localContactId,
                                  String remoteJid)
    {
        AccountManagementInterface accountManagementInterface =
                App.getAccountInterface();
        try
        {
            // The literal -1 and null are passed through unchanged. An AccountException is logged
            // and the contact is not added.
            cHelper.handleAddToContactPressed(activity,
                                              localContactId,
                                              remoteJid,
                                              -1,
                                              null,
                                              accountManagementInterface);
        }
        catch (AccountException e)
        {
            sLog.i("Account error");
        }
    }
    
    
    /**
     * Opens up the contact details activity from the given context.
     */
    public static void viewContact(Context context,
            long localContactId,
            boolean preventChat,
            boolean inhibitClickHandler, 
            boolean readOnly)
    {
        Intent intent = viewContactCreateIntent(context, preventChat, inhibitClickHandler, readOnly);
        Uri uri = ContentUris.appendId(ContactsContract.Contacts.CONTENT_URI.buildUpon(), localContactId).build();
        intent.putExtra("com.cysadex.cp.Gamma.ContactLookupUri", uri.toString());
        context.startActivity(intent);
    }

    /**
     * Opens up the contact details activity from the given context.
     */
    public static void viewContact(Context context,
            ContactDisplayResult result,
            boolean preventChat,
            boolean inhibitClickHandler, 
            boolean readOnly)
    {
        Intent intent = viewContactCreateIntent(context, preventChat, inhibitClickHandler, readOnly);

        // A result that is not a local contact has no lookup URI, so the details screen gets the
        // JID and display name instead.
        if (result.isContact())
        {
            Uri uri = ContentUris.appendId(ContactsContract.Contacts.CONTENT_URI.buildUpon(), result.getContactId()).build();
            intent.putExtra("com.cysadex.cp.Gamma.ContactLookupUri", uri.toString());
        }
        else
        {
            intent.putExtra("remote jid", result.getJid());
            intent.putExtra("nickname", result.getDisplayName());
        }

        context.startActivity(intent);
    }

    private static Intent viewContactCreateIntent(Context context,
        boolean preventChat,
        boolean inhibitClickHandler, 
        boolean readOnly)
    {
        Intent intent = new Intent(context, ContactDetailsActivity.class);
        intent.putExtra("prevent chat", preventChat);
        intent.putExtra("inhibit_click_handler", inhibitClickHandler);
        intent.putExtra("read only", readOnly);
        intent.putExtra("com.cysadex.cp.Gamma.MailboxId", MailboxId.getFromSharedPrefs(context));
        // setFlags replaces any existing flags. CLEAR_TOP removes activities above an existing
        // ContactDetailsActivity in the task instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    
    /**
     * Given a few integers, return the correct string to display for this file transfer.
     * Status: 0 requested, 2 completed, 3 cancelled, 4 error, 5 rejected.
     */
    public static String fileTransferTextForDisplay(Context context,
                                                    boolean isIncoming, int status, String filename, long size)
    {
        // Every branch below overwrites this value. A status outside 0, 2, 3, 4 and 5 falls back
        // to the plain receiving or sending file string.
        int resourceId = R.string.ft_sending_file;
        if (isIncoming)
        {
            if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED)
            {
                resourceId = R.string.ft_receiving_completed;
            }
            else if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR)
            {
                resourceId = R.string.ft_receiving_error;
            }
            else if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_REQUESTED)
            {
                resourceId = R.string.ft_receiving_requested;
            }
            else if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_REJECTED)
            {
                resourceId = R.string.ft_receiving_rejected;
            }
            else if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_CANCELLED)
            {
                resourceId = R.string.ft_receiving_cancelled;
            }
            else
            {
                resourceId = R.string.ft_receiving_file;
            }
        }
        else
        {
            if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED)
            {
                resourceId = R.string.ft_sending_completed;
            }
            else if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_REQUESTED)
            {
                resourceId = R.string.ft_sending_requested;
            }
            else if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_REJECTED)
            {
                resourceId = R.string.ft_sending_rejected;
            }
            else if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_CANCELLED)
            {
                resourceId = R.string.ft_sending_cancelled;
            }
            else if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR)
            {
                resourceId = R.string.ft_sending_error;
            }
            else
            {
                resourceId = R.string.ft_sending_file;
            }
        }

        // The chosen string is formatted with the file name and then the size text, in that order.
        return context.getString(resourceId, filename, Utils.bytesToString(context, size));
    }

    public static String conversationIdForSmsNumber(Context context, String numberStr)
    {
        // Number-to-ID mapping belongs to the current IM system, so the result depends on which
        // system IMSystemHolder returns.
        return IMSystemHolder.getIMSystem(context).conversationIdForSmsNumber(numberStr);
    }
    
    public static void setGroupChatSubject(Context context, String conversationId, String subject)
    {
        context.startService(
                new Intent(context, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.im.action.SET_GROUP_CHAT_SUBJECT")
                .putExtra("conversation id", conversationId)
                .putExtra("subject", subject));
    }
    
    public static void sendFileTransfer(Context context, Uri fileUri, String remoteJid)
    {
        context.startService(
                new Intent(context, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.im.action.SEND_FILE")
                .putExtra("remote jid", remoteJid)
                .putExtra("file uri", fileUri));

    }
    
    public static void acceptFileTransfer(Context context, long itemId)
    {
        context.startService(
                new Intent(context, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.im.action.RECEIVE_FILE")
                .putExtra("item id", itemId));
    }
    
    public static void resendFileTransfer(Context context, String jid, long itemId)
    {
        context.startService(
                new Intent(context, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.im.action.RESEND_FILE")
                .putExtra("remote jid", jid)
                .putExtra("item id", itemId));
    }

    public static ArrayList<IMRecipient> getRecipientsFromSharedPrefs(Context context, String key)
    {
        String fromSharedPrefs = Constants.getString(context, key);
        // This returns null when the key is missing or the string is not a JSON array, and an
        // empty list for "[]".
        ArrayList<IMRecipient> parsedRecipients = null;
        
        if (fromSharedPrefs != null)
        {
            try
            {
                sLog.d("parse JSON to get participants");
                JSONArray jsonParticipants = new JSONArray(fromSharedPrefs);
                IMRecipient recipient;
                // The list is sized to the array length, since one recipient is added per element.
                parsedRecipients = new ArrayList<IMRecipient>(jsonParticipants.length());
                
                // If element i is not a JSON object, the catch returns the list holding only
                // elements 0 to i-1, not null.
                for (int i = 0; i < jsonParticipants.length(); i++)
                {
                    recipient = IMRecipient.fromJson(jsonParticipants.getJSONObject(i), false);
                    parsedRecipients.add(recipient);
                }
            }
            catch (JSONException e)
            {
                sLog.e("Corrupted recipients ", fromSharedPrefs);
            }
        }
        return parsedRecipients;
    }
    
    /**
     * This method finishes the passed in activity and removes it from the back
     * stack.
     */
    public static void removeActivityFromBackStack(Activity activity)
    {
        // Finish this activity so that it is not still in the back stack.
        // The result code is set to RESULT_OK so that code that started this
        // activity with startActivityForResult will succeed rather than failing.
        activity.setResult(Activity.RESULT_OK, activity.getIntent());
        activity.finish();
    }

}
