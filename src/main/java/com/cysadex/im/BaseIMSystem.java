package com.cysadex.im;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cysadex.call.SipStore;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.ResourceVariants;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.im.frontend.IMViewParticipantsFragment;
import com.cysadex.im.frontend.InvalidRecipientReason;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StaticPasswordFuture;
import org.jivesoftware.smack.XMPPException;
import org.koin.java.KoinJavaComponent;

/**
 * Base implementation of the {@link IMSystem} API, implementing a Jabber/XMPP system. This system
 * uses XMPP addresses in the form {@code <username>@<domain>} to address Jabber users.
 */
public class BaseIMSystem implements IMSystem {
    private static final Logger sLog = new Logger(BaseIMSystem.class);
    protected final Context mContext;
    private final String mAtSmsServiceNameDot;
    /**
     * Number of characters before the number placeholder in the template. jidToNumber skips this
     * many characters. For "%1$s@s.%2$s" it is 0.
     */
    private final int mSmsPrefixLength;
    protected CommPortalPhoneNumberUtil mFormatter;
    private String mImDomain;

    private boolean isAddressBasedOnPhoneNumber() {
        return IMHelper.isCommPortalProvisioningMethod(mContext);
    }

    protected BaseIMSystem(Context context) {
        sLog.i("Constructor");
        mContext = context;

        initPhoneNumberUtil();
    
        mSmsPrefixLength = mContext.getString(R.string.BRAND_SMS_IM_REMOTE_TEMPLATE).indexOf("%1$s");
        mAtSmsServiceNameDot = mContext.getString(R.string.BRAND_SMS_IM_REMOTE_TEMPLATE).replace("%1$s", "").replace("%2$s", "");
        
        // Integrated SMS uses its own resource variants.
        if (IMHelper.isIntegratedSmsEnabled(mContext)) {
            ResourceVariants.initializeResourceVariantsForIntegratedSms();
        }
    }

    /**
     * Callers run this before each use of mFormatter, so the formatter is fetched at most once and
     * is never used while null.
     */
    protected void initPhoneNumberUtil() {
        if (mFormatter == null) {
            Constants.contains(mContext, "com.cysadex.cp.Gamma.RegionCode");
            mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
        }
    }

    /**
     * Fetches the stored (or provisioned) IM credentials and, if the user has not signed out,
     * starts a login with them.
     *
     * @param data
     *         extra data to assist authentication
     * @param handler
     *         Handler on which the login result is delivered
     */
    @Override
    public void retrieveCredentials(Bundle data, Handler handler) {
        sLog.i("retrieveCredentials ", data);

        String imAddress = Constants.getString(mContext, "im_address", "");
        String password = Constants.getString(mContext, "im_password", "");
        // Defaults to signed out, so with no stored flag there is no automatic login.
        boolean loggedOut = Constants.getBoolean(mContext, "signed out", true);

        // With this provisioning, the SIP store's credentials replace the stored ones. This is
        // also the only place mImDomain is set.
        if(isAddressBasedOnPhoneNumber()) {
            SipStore sipStore = SipStore.getInstance(mContext);
            PPSData ppsData = sipStore.getPPSData();
            imAddress = sipStore.getCPUsername() + "@" + ppsData.mImDomain;
            password = sipStore.getCPPassword();
            mImDomain = ppsData.mImDomain;
            Constants.putString(mContext, "im_password", password);
            Constants.putString(mContext, "im_address", imAddress);

            // If the IM_LOGIN_ADDRESS was updated via PPS, the user counts as logged in.
            loggedOut = false;
        }

        // Login starts only if there is an address and either no recorded sign-out or a
        // user-driven request flagged in data.
        if(Strings.isEmpty(imAddress)) {
            sLog.i("No IM address set");
        }

        else if(!loggedOut || (data != null && data.getBoolean("user driven login"))) {
            sLog.i("Starting login as ", imAddress);
            ResultReceiver receiver = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // resultCode is a ChatConnectionResult ordinal. The sender must use ordinal(),
                    // and an out-of-range code throws ArrayIndexOutOfBoundsException.
                    ChatConnectionResult result = ChatConnectionResult.values()[resultCode];
                    // There is nothing to do on completion.
                    sLog.i("Sign in returned ", result);
                }
            };

            // Login runs in AccessionService, and its result is delivered to the receiver on the
            // given handler.
            mContext.startService(new Intent(mContext, AccessionService.class)
                    .setAction("com.cysadex.cp.Gamma.im.action.COMPLETE_LOGIN")
                    .putExtra("receiver", receiver)
                    .putExtra("user_name", imAddress)
                    .putExtra("password", password));
        } else {
            sLog.i("User previously signed out");
        }
    }

    /**
     * Tells if the configuration has enough information to construct a {@link ConnectionConfiguration}, returns
     * one if ready to create a connection.
     */
    @Override
    public ConnectionConfiguration createConnectionConfiguration(Bundle data) {
        sLog.i("createConnectionConfiguration ", data.keySet());

        ConnectionConfiguration connectionConfiguration = null;
        // data must be non-null and hold a non-null "user_name". An address without '@' yields a
        // null configuration.
        String userName = data.getString("user_name");
        int index = userName.lastIndexOf('@');
        if (index != -1) {
            String domain = userName.substring(index + 1).toLowerCase(Locale.US);
            // Create a connection configuration with a 10 second connection timeout.
            long time = System.currentTimeMillis();
            try {
                // Any failure here is logged and leaves the configuration null, so null means
                // there is no usable configuration.
                connectionConfiguration = new AndroidConnectionConfiguration(domain, 10000);
                sLog.i("Resolved DNS for ", domain , " in ", (System.currentTimeMillis() - time), " of timeout ", 10000, " with result ", connectionConfiguration.getHostAddresses());
            }
            catch (Exception e) {
                sLog.exception("Smack reported error after " + (System.currentTimeMillis() - time) +" of timeout " + 10000 + " for domain " + domain, e);
            }
        }
        return connectionConfiguration;
    }

    /**
     * Logs into the given connection using the given configuration.
     *
     * This version of the function need only be overridden where signing in is complicated.
     */
    @Override
    public void login(Connection connection, String version, Bundle data) throws XMPPException {
        String userName = data.getString("user_name");
        String barename = userName.substring(0, userName.lastIndexOf('@'));
        StaticPasswordFuture password = new StaticPasswordFuture(data.getString("password"));

        sLog.i("login username: ", userName);

        // The resource names the app and its version.
        connection.login(barename,
                         password,
                         "AccMobAnd-" + version);
        sLog.i("Successfully logged in");
    }

    /**
     * @return true if the implementation permits auto-accepting roster entries created by others.
     */
    @Override
    public boolean shouldAutoAcceptRosterEntries() {
        sLog.d("shouldAutoAcceptRosterEntries");
        return false;
    }

    /**
     * @return True if the implementation supports Chat State Notifications
     */
    @Override
    public boolean supportsChatStates() {
        sLog.d("supportsChatStates");
        return true;
    }

    /**
     * @return a pre-message declaring the length of the text (empty if not supported). 'text' may include
     * XML markup.
     */
    @Override
    public String textToLengthIndication(String text) {
        sLog.v("textToLengthIndication ", text.length());
        return "";
    }

    /**
     * @return true if the given text (which may include XML markup) is ready to send.
     */
    @Override
    public boolean canSendText(String text) {
        sLog.v("canSendText with length ", text.length());
        return !Strings.isEmpty(text);
    }

    /**
     * Called every time chats are brought to foreground.
     */
    @Override
    public void onChatsResume() {
        sLog.d("onChatsResume");
    }

    @Override
    public boolean isJidForSmsNumber(String jid) {
        // This is a plain substring match, so the marker must never occur inside an ordinary XMPP
        // JID.
        return jid.contains(mAtSmsServiceNameDot);
    }

    @Override
    @NonNull
    public SimpleContactEntry jidToContactDisplayName(String jid) {
        String bareJid;
        // This will either be set by looking up an SMS, JID, or group chat.
        SimpleContactEntry contact;
        if (isJidForSmsNumber(jid)) {
            initPhoneNumberUtil();
            contact = SimpleContactEntry.fromNumber(mContext, jidToNumber(jid), mFormatter);
        } else {
            Uri rosterUri = IMUtils.getRosterUri(jid);
            contact = null;
            try (Cursor cursor = ManagedCursor.query(mContext.getContentResolver(), rosterUri, SimpleContactEntry.RosterQuery.PROJECTION)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String rosterJid = cursor.getString(SimpleContactEntry.RosterQuery.COL_INDEX_REMOTE_JID);
                    String rosterName = cursor.getString(SimpleContactEntry.RosterQuery.COL_INDEX_NAME);
                    contact = SimpleContactEntry.fromRosterEntry(mContext, rosterJid, rosterName);
                }
            }
        }

        if (contact == null) {
            // If the JID is not in the roster try and find the current name for in the group chats database
            // as it may be a change of name for someone who has messaged via group chat.
            bareJid = IMUtils.bareJid(jid);
            String name = null;
            try (Cursor cursor = ManagedCursor.query(mContext.getContentResolver(), IMUtils.getChatUriForConversation(bareJid), new String[]{"nick"}, "type = ? AND remote_jid = ?", new String[]{Integer.toString(IMDBDefinition.ItemTable.TYPE_ROSTER_REQUEST), bareJid}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex("nick"));
                }
            }

            // Falls back to the bare JID, so the entry returned is never null.
            if (name == null) {
                name = bareJid;
            }
            return new SimpleContactEntry(name, 0L);
        }

        return contact;
    }

    @Override
    public boolean validateLoginAddress(String imLoginAddress) {
        return IMUtils.isValidXmppAddress(imLoginAddress);
    }

    @Override
    public String imAddressToJid(String address) {
        return address;
    }

    @Override
    public String imAddressToJid(String address, boolean isGroupChatRoom) {
        return imAddressToJid(address);
    }

    @Override
    public String jidToImAddress(String jid) {
        return jid;
    }

    @Override
    public String convertJidToJid(String jid, boolean isGroupChatRoom) {
        return jid;
    }

    @Override
    public boolean validateImRecipient(IMRecipient recipient) {
        // SMS recipients are checked as numbers and group contacts always pass. Every other
        // recipient must be a valid XMPP address.
        if (recipient.isSms()) {
            return IMUtils.isValidSmsNumber(mContext, recipient.getNumber());
        } else if (recipient.isGroupContact()) {
            return true;
        } else {
            return IMUtils.isValidXmppAddress(recipient.getAddress());
        }
    }

    @Override
    public InvalidRecipientReason getInvalidRecipientReason() {
        return InvalidRecipientReason.INVALID_ADDRESS;
    }

    @Override
    public Map<String, String> findPhoneNumbersForJidRosterEntries(List<JidRosterEntry> recipients) {
        Map<String, String> numbers = new HashMap<>();

        if (recipients != null) {
            // Find the phone numbers for each of the recipients.
            for (JidRosterEntry entry : recipients) {
                // Later recipients overwrite earlier entries that have the same key.
                numbers.putAll(KoinJavaComponent.<ContactDisplayUtils>get(ContactDisplayUtils.class).getPhoneNumbersToDisplay(entry.getContactId()));
            }
        }

        return numbers;
    }

    @Override
    public String formImAddressFromURIPart(String base) {
        return base;
    }

    @Override
    public String conversationIdForJids(String[] participants)
    {
        // Only a single participant maps to an ID here. Null, empty or multi-participant input
        // gives null.
        if (participants == null || participants.length != 1) {
            return null;
        }
        // With integrated SMS, an SMS JID maps to its canonical number, so a chat found by JID and
        // one found by number share the same ID.
        if (IMHelper.isIntegratedSmsEnabled(mContext) &&
                isJidForSmsNumber(participants[0]))
        {
            return canonicaliseNumberForConversationId(jidToNumber(participants[0]));
        }
        return participants[0];
    }

    /**
     * Generate a conversation ID for the given XMPP JID
     */
    @Override
    public String conversationIdForJid(String jid) {
        return conversationIdForJids(new String[] { jid });
    }

    @Override
    public String conversationIdForReceivedMessage(String[] participants, String from, String forThisParticipant)
    {
        // Builds a sorted, comma-joined list of canonical participants without the local user,
        // adding the sender if missing. For example, participants {B, U}, sender A and user U give
        // "A,B". If no one else remains, the sender is added even when it is the user, so {U} from
        // U gives "U".
        String normalizedUser = canonicaliseNumberForConversationId(forThisParticipant);
        String normalizedFrom = canonicaliseNumberForConversationId(from);
        List<String> normalizedParticipants = new ArrayList<String>();

        for (String participant : participants) {
            participant = canonicaliseNumberForConversationId(participant);
            if (!participant.equals(normalizedUser)) {
                normalizedParticipants.add(participant);
            }
        }

        // If normalizedParticipants is empty, or already contains the sender, we don't need to add it 
        // again.
        if (normalizedParticipants.isEmpty() ||
            (!normalizedParticipants.contains(normalizedFrom) &&
             !normalizedFrom.equals(normalizedUser)))
        {
            normalizedParticipants.add(normalizedFrom);
        }

        Collections.sort(normalizedParticipants);
        return TextUtils.join(",", normalizedParticipants);
    }

    /**
     * Generate a conversation ID from the given list of participants, canonicalising each one.
     * The list is left unchanged.
     */
    public String conversationIdFromList(List<String> jids)
    {
        // Each value is canonicalised before sorting, so the order matches
        // conversationIdForReceivedMessage, which sorts canonical values.
        List<String> canonical = new ArrayList<String>(jids.size());
        for (String jid : jids) {
            canonical.add(canonicaliseNumberForConversationId(jid));
        }
        Collections.sort(canonical);
        return TextUtils.join(",", canonical);
    }


    /**
     * Converts an SMS jid to normalized phone number.
     */
    @Override
    public String jidToNumber(String jid) {
        // Returns the text between the template prefix and the first '@'. A JID without '@' throws
        // StringIndexOutOfBoundsException.
        return jid.substring(mSmsPrefixLength, jid.indexOf('@'));
    }

    // Numbers shorter than 7 characters are left as they are; longer ones are formatted as E.164.
    public String canonicaliseNumberForConversationId(String number) {
        if (number.length() < 7) {
            return number; //Short code which do not form a valid e.164. And different short codes should translate to different Jids
        } else
            return mFormatter.formatNumberAsE164(number);
    }

    /**
     * Converts PSTN number to canonicalized jid to open a Chat with.
     */
    @Override
    public String smsNumberToJid(String number) {
        // Until retrieveCredentials has set mImDomain, the domain placeholder is filled with an
        // empty string.
        return mContext.getString(R.string.BRAND_SMS_IM_REMOTE_TEMPLATE, canonicaliseNumberForConversationId(number), mImDomain==null ? "" : mImDomain);
    }

    @Override
    public String[] jidsToNumbers(String[] jids) {
        String[] numbers = new String[jids.length];

        for (int i = 0; i < jids.length; i++) numbers[i] = jidToNumber(jids[i]);

        return numbers;
    }

    @Override
    public boolean isConversationIdForSms(String conversationId) {
        // Any ID without '@' counts as SMS. jidsForConversationId therefore tests for group chat
        // rooms before calling this.
        return !conversationId.contains("@");
    }

    /**
     * Finds all JIDs contributing to a given conversation with support for SMS.
     */
    @Override
    public String[] jidsForConversationId(String conversationId) {
        // Group chat rooms are checked first so that a room ID is never treated as an SMS number.
        if (GroupChatManager.isGroupChatRoomId(conversationId)) {
            // The conversation is a group chat.  Find all the JIDs of the participants in the conversation.
            List<String> jids = GroupChatManager.getParticipantTableJids(mContext, conversationId);
            return jids.toArray(new String[jids.size()]);
        } else if (isConversationIdForSms(conversationId)) {
            String [] jids = new String [1];
            jids [0] = smsNumberToJid(conversationId);
            return jids;
        }
        else {
            String [] jids = new String [1];
            jids [0] = conversationId;
            return jids;
        }
    }


    @Override
    public IMRecipient[] recipientsForConversationId(String conversationId) {
        String[] jids = jidsForConversationId(conversationId);
        IMRecipient[] recipients = new IMRecipient[jids.length];

        int i = 0;
        // mFormatter must be set before IMRecipient.fromSms uses it below.
        initPhoneNumberUtil();
        for (String jid : jids) {
            if(IMUtils.isValidSmsNumber(mContext, jid)) {
                // Build the IMRecipient from the number.
                recipients[i] = IMRecipient.fromSms(null, jid, mFormatter);
            } else {
                recipients[i] = IMRecipient.fromJid(null, jid);
            }
            i++;
        }
        return recipients;
    }


    @Override
    public boolean haveIMAddress() {
        // When the address comes from the phone number, the SIP store supplies it, so an address
        // is always assumed to exist.
        if(!isAddressBasedOnPhoneNumber()) {
            return !Strings.isEmpty(Constants.getString(mContext,
                    "im_address", ""));
        } else {
            return true;
        }
    }

    @Override
    public boolean supportsForwarding() {
        return IMHelper.isIntegratedSmsEnabled(mContext);
    }

    @Override
    public boolean showIMAddress() {
        return !isAddressBasedOnPhoneNumber();
    }

    @Override
    public String conversationIdForSmsNumber(String number) {
        // The SMS conversation ID is the canonicalised phone number.
        return canonicaliseNumberForConversationId(number);
    }

    /**
     * Retrieve all the JID rosters for a given conversation identifier.
     *
     * @param jidOrRoomNumber Conversation identifier.
     * @return JidRosterEntry list of all the entries.
     */
    @Override
    public List<JidRosterEntry> getJidRosterEntries(String jidOrRoomNumber) {
        ArrayList<JidRosterEntry> finalEntries = new ArrayList<>();

        // An SMS conversation ID is itself the number, so it gives exactly one entry with no
        // roster lookup.
        if (IMHelper.isIntegratedSmsEnabled(mContext) && isConversationIdForSms(jidOrRoomNumber)) {
            finalEntries.add(JidRosterEntry.fromNumber(mContext, jidOrRoomNumber, jidOrRoomNumber, mFormatter));
        } else {
            Cursor cursor = ManagedCursor.query(mContext.getContentResolver(), IMUtils.getRosterUri(jidOrRoomNumber), JidRosterEntry.RosterQuery.PROJECTION);
            // Every roster row becomes an entry. A null cursor gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                finalEntries.add(JidRosterEntry.fromRosterEntry(mContext, cursor));
            }
            CloseableUtils.safeClose(cursor);
        }

        sLog.d("Found ", finalEntries.size(), " roster entries for: ", jidOrRoomNumber);
        return finalEntries;
    }

    /**
     * Retrieve the group chat table participants for a given conversation identifier.
     *
     * This method will return a roster with all the information we
     * get from the group chat participant view.
     *
     * @param jidOrRoomNumber Conversation identifier.
     * @return JidRosterEntry list of all the participants.
     */
    @Override
    public List<JidRosterEntry> getGroupParticipantsEntries(String jidOrRoomNumber) {
        ArrayList<JidRosterEntry> finalEntries = new ArrayList<JidRosterEntry>();

        if (IMHelper.isIntegratedSmsEnabled(mContext) && isConversationIdForSms(jidOrRoomNumber)) {
            finalEntries.add(JidRosterEntry.fromNumber(mContext, jidOrRoomNumber, jidOrRoomNumber, mFormatter));
        } else {
            // Query all the different participants from the view
            Cursor cursor = ManagedCursor.query(mContext.getContentResolver(), Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_VIEW_CONTENT_URI, jidOrRoomNumber), IMViewParticipantsFragment.ParticipantViewQuery.PROJECTION);
            // One entry per row of the participant view. A null cursor gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                finalEntries.add(JidRosterEntry.fromParticipantEntry(mContext, cursor));
            }
            CloseableUtils.safeClose(cursor);
        }

        sLog.d("Found ", finalEntries.size(), " roster entries for: ", jidOrRoomNumber);
        return finalEntries;
    }

    @Override
    public boolean allowsSignout() {
        return true;
    }
}
