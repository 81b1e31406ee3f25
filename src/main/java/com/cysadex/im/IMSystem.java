package com.cysadex.im;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.cysadex.common.ToastDisplayer;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.im.frontend.InvalidRecipientReason;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;

/**
 * The rules of one IM system: how it logs in, how addresses, JIDs, phone numbers and conversation
 * ids map to each other, and which features it offers.
 */
public interface IMSystem {
    // Login and connection
    void retrieveCredentials(Bundle data, Handler handler);

    ConnectionConfiguration createConnectionConfiguration(Bundle data);

    void login(Connection connection, String version, Bundle data) throws XMPPException;

    boolean shouldAutoAcceptRosterEntries();

    boolean supportsChatStates();

    // Text entry and screens
    String textToLengthIndication(String text);

    boolean canSendText(String text);

    void onChatsResume();

    /**
     * Tells the user of something that happened in the conversation they are looking at.
     */
    default void showNotification(Activity activity, String message) {
        new ToastDisplayer(activity).showToast(message, Toast.LENGTH_LONG);
    }

    // Addresses
    boolean isJidForSmsNumber(String jid);

    SimpleContactEntry jidToContactDisplayName(String jid);

    boolean validateLoginAddress(String imLoginAddress);

    String imAddressToJid(String address);

    String imAddressToJid(String address, boolean isGroupChatRoom);

    String jidToImAddress(String jid);

    String convertJidToJid(String jid, boolean isGroupChatRoom);

    String jidToNumber(String jid);

    String smsNumberToJid(String number);

    String[] jidsToNumbers(String[] jids);

    // Recipients
    boolean validateImRecipient(IMRecipient recipient);

    InvalidRecipientReason getInvalidRecipientReason();

    Map<String, String> findPhoneNumbersForJidRosterEntries(List<JidRosterEntry> recipients);

    String formImAddressFromURIPart(String base);

    // Conversation ids
    String conversationIdForJids(String[] participants);

    String conversationIdForJid(String jid);

    String conversationIdForReceivedMessage(String[] participants, String from, String forThisParticipant);

    boolean isConversationIdForSms(String conversationId);

    String[] jidsForConversationId(String conversationId);

    IMRecipient[] recipientsForConversationId(String conversationId);

    String conversationIdForSmsNumber(String number);

    // Features
    boolean haveIMAddress();

    boolean supportsForwarding();

    boolean showIMAddress();

    boolean allowsSignout();

    // Roster
    List<JidRosterEntry> getJidRosterEntries(String jidOrRoomNumber);

    List<JidRosterEntry> getGroupParticipantsEntries(String jidOrRoomNumber);
}
