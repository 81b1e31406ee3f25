package com.cysadex.im;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.SmsHeader;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.MultimediaMessagePdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.google.android.mms.util_alt.SqliteWrapper;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.cysadex.call.RegistrationStateListener;
import com.cysadex.call.SipRegistrationInterface;
import com.cysadex.call.SipStore;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.RecentUsage;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInHelper;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.im.mms.MmsUtils;
import com.cysadex.im.sms.SMSIMSystem;
import com.cysadex.im.sms.SmsReceiver;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.koin.java.KoinJavaComponent;

/**
 * This is the IMProcessor for SMS messages.
 * I.e. it handles sending and receiving SMS messages and MMS messages.
 */
public class SmsImProcessor extends IMProcessor
                            implements ServiceConnection, RegistrationStateListener {
    private static final Logger sLog = new Logger(SmsImProcessor.class);

    private final AtomicInteger mMessageReference = new AtomicInteger();

    private final TrackedMessage[] mMessageReferenceToTrackedMessage = new TrackedMessage[256];

    private final AtomicInteger mConcatenatedMessageReference = new AtomicInteger();

    private static final int USER_DATA_HEADER_INDICATOR_BIT = 0x40;

    // A character that can't be encoded in the GSM 7-bit alphabet.  Appending it to a message part
    // forces the PDU to be built as UCS-2; its encoded bytes are stripped off again afterwards.
    private static final String NON_GSM_7BIT_CHAR = "\u2122";

    private final AtomicInteger mPendingIntentRequestCode = new AtomicInteger();

    private final AtomicInteger mMmsPendingIntentRequestCode = new AtomicInteger();

    private boolean mSipServiceBound;

    private RegistrationState mRegistrationState;

    private SipRegistrationInterface mSipRegistrationInterface;

    private LocalBinderInterface mLocalBinderInterface;

    // The SMSC PSI that SMS sent over SIP are addressed to.
    private final String mSmscPsi;

    // The SMSC address used when building the PDUs of SMS sent over SIP.
    private final String mSmscAddress;

    private static final String RP_ACK_MESSAGE_ID = "ACK";
    private static final String INCOMING_MMS = "incomingMms";


    /**
     * Creates an instance of the SmsImProcessor.
     * The SmsImProcessor is expected to handle sending and receiving SMS messages as well as any
     * other methods in the IMProcessor interface.
     */
    public SmsImProcessor(EngineContextInterface eci,
                          IMSystem imSystem) {
        super(eci, imSystem);
        mSmscAddress = KoinJavaComponent.get(BrandingUtils.class).getSmscAddress();
        mSmscPsi = KoinJavaComponent.get(BrandingUtils.class).getSmscPsi();
        mSipServiceBound = mContext.getApplicationContext().bindService(
                new Intent(mContext, AccessionService.class), this, Context.BIND_AUTO_CREATE);

        // Register the runtime MMS receiver, which will then spawn all the MMS
        // receive logic.
        eci.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sLog.d("Received ACTION_MMS_RECEIVED intent");
                String contentUri = intent.getStringExtra("MmsContentUri");
                handleReceivedMms(getResultCode(), contentUri);
            }
        }, new IntentFilter("com.cysadex.cp.Gamma.im.action.MMS_RECEIVED"));
      
        ContentValues values = new ContentValues(1);
        values.put("delivery_report",
                   IMDBDefinition.ItemTable.DeliveryReport.REMOTE_SERVER_TIMEOUT.getValue());
        updateUnackedMessages(values);
    }

    // Translate the contents of the downloaded MMS into the app's chat tables
    private void handleReceivedMms(int resultCode, String contentUri) {
        // The downloaded MMS PDU is read from "contentUri"; it holds the sender, the
        // recipients and the parts we need to display.

        String from = "";
        Uri mmsData = null;
        StringBuilder bodyBuilder = new StringBuilder();
        List<String> to = new ArrayList<String>();
        List<byte[]> attachments = new ArrayList<byte[]>();
        List<String> mimeTypes = new ArrayList<String>();
        boolean valid = false;

        if (resultCode == Activity.RESULT_OK) {
            try (InputStream is = mContext.getContentResolver().openInputStream(Uri.parse(contentUri))) {
                sLog.d("MMS contentUri: ", contentUri);
                byte[] bytes = MmsUtils.getBytesFromInputStream(is);
                PduParser parser = new PduParser(bytes);
                GenericPdu pdu = parser.parse();
                from = pdu.getFrom().getString();
                sLog.d("From: ", from);
                if (pdu instanceof RetrieveConf) {
                    // Persist the message to the native MMS inbox.  A failure here is logged
                    // and the message is still added to our own tables.
                    try {
                        mmsData = PduPersister.getPduPersister(mContext).persist(pdu, Uri.parse("content://mms/inbox"), true, true, null);
                        sLog.d("MMS writen to: ", mmsData);
                    }
                    catch (MmsException ex) {
                        sLog.exception("MmsException writing MMS to storage", ex);
                    }
                    PduBody body = ((MultimediaMessagePdu) pdu).getBody();
                    for (EncodedStringValue recipient : ((MultimediaMessagePdu) pdu).getTo()) {
                        to.add(recipient.getString());
                        sLog.d(recipient.getString());
                    }

                    if (body != null) {
                        int partsNum = body.getPartsNum();

                        // Step through the payloads to get the body we want to
                        // insert into the database.
                        for (int partNum = 0; partNum < partsNum; partNum++) {
                            final PduPart part = body.getPart(partNum);
                            if (part != null && part.getData() != null &&
                                part.getContentType() != null && part.getName() != null) {
                                String partType = new String(part.getContentType());
                                sLog.d("Part Type: " + partType);
                                if (partType.equals(ContentType.TEXT_PLAIN)) {
                                    bodyBuilder.append(new String(part.getData()));
                                    sLog.d(new String(part.getData()));
                                }
                                else if (ContentType.isTextType(partType) ||
                                    ContentType.isImageType(partType) ||
                                    ContentType.isAudioType(partType) ||
                                    ContentType.isVideoType(partType)) {
                                    attachments.add(part.getData());
                                    mimeTypes.add(partType);
                                }
                            }
                        }

                        // If we're receiving attachments etc, and we've reached our max storage
                        // amount, delete all attachments and simply say that attachments couldn't
                        // be displayed.
                        if (!attachments.isEmpty() &&
                             IMProvider.attachmentStorageIsFull(mContext)) {
                             bodyBuilder.append(
                                 mContext.getString(R.string.attachment_storage_full_for_receive));
                             attachments.clear();
                        }
                        valid = true;
                    }
                    else {
                        sLog.e("MMS received, body was null");
                    }
                }
                else {
                    sLog.e("MMS received, invalid response");
                }
            }
            catch (IOException ex) {
                sLog.e("MMS received, file not found exception", ex);
            }
        }
        else {
            sLog.e("MMS not received, error:", resultCode);
        }

        if (valid) {
            String fromJid = mIMSystem.imAddressToJid(from, true);
            sLog.d("fromJid: ", fromJid);

            ContentResolver cr = mContext.getContentResolver();
            String[] toArray = to.toArray(new String[to.size()]);
            String conversationId =
                IMSystemHolder.getIMSystem(mContext).conversationIdForReceivedMessage(toArray,
                                   from,
                                   SipStore.getInstance(mContext).getCPUsername());
            sLog.d("conversationId: ", conversationId);
            long timestamp = TimeUtils.currentTimeMillis();

            for (int i = 0; i < 1 || i < attachments.size(); i++) {
                Uri chatUri = IMUtils.getChatUriForConversation(conversationId);
                
                // If there was a text part to the message, use it. If not, just set the body
                // to an empty string - null can cause strange display issues in the conversation
                // list.
                String body = bodyBuilder.toString();
                if (i != 0) {
                    body = "";
                }
                
                String remoteId = Long.toString(Math.abs(new Random().nextLong()), 36);
                ContentValues values = createReceivedMessage(timestamp,
                                                             body,
                                                             fromJid,
                                                             conversationId,
                                                             remoteId,
                                                             false,
                                                             false,
                                                             false);
                
                // Only the first message gets the native URI.
                if (i == 0 && mmsData != null) {
                    values.put("native_uri", mmsData.toString());
                }

                Uri uri = cr.insert(chatUri, values);

                // Add the attachment to the database.
                if (!attachments.isEmpty()) {
                    IMProvider.addAttachment(cr,
                            attachments.get(i),
                            uri.getLastPathSegment(),
                            mimeTypes.get(i),
                            ContentUris.parseId(uri));
                }
            }
        }
    }

    /**
     * @return the next message reference to use on a message that we will be sending over an SMSIM —
     * reference numbers cycle between 0 and 255.
     */
    private byte getNextMessageReference() {
        return (byte) (mMessageReference.getAndIncrement() % 256);
    }

    /**
     * @return the next message reference to use when concatenating a message that we are going to
     * send over an SMSIM — when a message is split over multiple parts there is a byte in the UDH
     * which identifies the sequence of parts so that they can be reassembled in the right order at
     * the other end.  These are unrelated to the message references in the SMSIM SIP header.
     */
    private byte getNextConcatenatedMessageReference() {
        return (byte) (mConcatenatedMessageReference.getAndIncrement() % 256);
    }

    @Override
    protected ChatConnectionResult actuallySend(String[]jids, String conversationId,
                                                String body, long outgoingMessageId,
                                                int contentType) {
        // Send the message, optionally over multiple parts.

        ContentResolver cr = mContext.getContentResolver();
        // Record the remote ID and the message's delivery state before sending, so that an error
        // processed during the send isn't overwritten.
        ContentValues values = new ContentValues(2);
        values.put("remote_id", outgoingMessageId);
        values.put("delivery_state", IMDBDefinition.ItemTable.DELIVERY_STATE_UNACKED);
        cr.update(IMUtils.getChatUriForConversation(conversationId, outgoingMessageId), values, null, null);

        RecentUsage.SENT_IMS.add(mContext, conversationId + " #" + outgoingMessageId);
        sLog.i("Send message ", outgoingMessageId, " to ", conversationId);
        Uri nativeUri = null;

        // Content type 3 is a text SMS, 4 is an MMS.
        if (contentType == Constants.SEND_AS_SMS) {
           String number = mIMSystem.jidToNumber(jids[0]);

            // Insert the message into the Sent folder of the native messages app.
            ContentValues cv = new ContentValues(3);
            cv.put(Telephony.Sms.ADDRESS, number);
            cv.put(Telephony.Sms.BODY, body);
            cv.put(Telephony.Sms.READ, 1);
            // Keep the created URI so that the native copy can later be marked as failed or
            // deleted.
            nativeUri = mContext.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, cv);
            sLog.d("Native message URI: ", nativeUri);
            if (nativeUri != null) {
                ContentValues nativeValues = new ContentValues(1);
                nativeValues.put("native_uri", nativeUri.toString());
                cr.update(IMUtils.getChatUriForConversation(conversationId, outgoingMessageId),
                          nativeValues, null, null);
            }

            ensureRegisteredForStateChanges();

            if (mRegistrationState == RegistrationState.ACTIVE) {
                sLog.i("Softphone registered, sending SMS over SIP");
                sendSmsSip(body, outgoingMessageId, number);
            }
            else {
                sLog.i("Softphone not registered, sending SMS natively");
                sendSmsNative(body, outgoingMessageId, number);
            }
        } else if (contentType == Constants.SEND_AS_MMS) {
            sendMms(jids, conversationId, body, outgoingMessageId);
        } else {
            sLog.e("Asked to send an IM type which SmsImProcessor can't handle: " + contentType);
        }

        return ChatConnectionResult.SUCCESS;
    }

    /**
     * Sends an SMS message via the Mc bearer, splitting it into multiple parts when it doesn't fit
     * in one.
     */
    private void sendSmsSip(String body, long outgoingMessageId, String number) {
        // Work out the encoding of the message and how many parts it needs.
        GsmAlphabet.TextEncodingDetails ted =
                GsmAlphabet.countGsmSeptets(body, false);
        if (ted == null) {
            sLog.d("Message can't be encoded as GSM 7bit");
            int[] lengthInfo = SmsMessage.calculateLength(body, false);
            ted = new GsmAlphabet.TextEncodingDetails();
            ted.msgCount = lengthInfo[0];
            ted.codeUnitSize = lengthInfo[3];
        }

        if (ted.msgCount > 1) {
            sLog.i("Message will be sent over ", ted.msgCount, " parts");
            ArrayList<String> messageParts = SmsManager.getDefault().divideMessage(body);
            byte msgRef = getNextConcatenatedMessageReference();
            SmsHeader msgHeader = new SmsHeader();
            // Set the language tables so that readers at the other end can decode the message
            msgHeader.languageTable = ted.languageTable;
            msgHeader.languageShiftTable = ted.languageShiftTable;
            for (int i = 0; i < messageParts.size(); i++) {
                String messagePart = messageParts.get(i);
                byte[] udhAndMessage;
                byte[] fullMessage;
                int numEscapesInPart = 0;
                // For messages that aren't GSM 7-bit, force the PDU to be built as UCS-2.
                if (ted.codeUnitSize != 1) {
                    messagePart += NON_GSM_7BIT_CHAR;
                    numEscapesInPart = 2;
                }
                SmsMessage.SubmitPdu messagePdu =
                    SmsMessage.getSubmitPdu(mSmscAddress, number, messagePart, false);

                // Set bit 6 in the first byte of the outgoing PDU to indicate that a user data
                // header is present.
                messagePdu.encodedMessage[0] |= USER_DATA_HEADER_INDICATOR_BIT;

                // Offset of the user data length byte: the 3rd byte of the PDU is the destination
                // address length in digits, which are packed two to a byte.
                int messageOffsetStart = (int) Math.ceil(messagePdu.encodedMessage[2] / 2.0) + 6;

                // These bytes link multiple parts of the message with one another, using 8-bit
                // reference numbers.
                msgHeader.concatRef = new SmsHeader.ConcatRef();
                msgHeader.concatRef.refNumber = msgRef;
                msgHeader.concatRef.seqNumber = i + 1;
                msgHeader.concatRef.msgCount = messageParts.size();
                msgHeader.concatRef.isEightBits = true;

                udhAndMessage = SmsHeader.toByteArray(msgHeader);

                if (ted.codeUnitSize == 1) {
                    try {
                        fullMessage =
                                GsmAlphabet.stringToGsm7BitPackedWithHeader(messagePart,
                                                                            udhAndMessage,
                                                                            ted.languageTable,
                                                                            ted.languageShiftTable);
                    } catch (EncodeException e) {
                        throw new IllegalStateException("Failed to GSM-encode a message we already" +
                                           " know can be GSM-encoded!", e);
                    }
                } else {
                    // The user data length is in octets: the header length byte, the header
                    // itself and the payload.
                    // The last "numEscapesInPart" bytes are the encoded NON_GSM_7BIT_CHAR, which
                    // we must remove.
                    byte[] userDataPayload =
                            Arrays.copyOfRange(messagePdu.encodedMessage,
                                               messageOffsetStart + 1,
                                               messagePdu.encodedMessage.length -
                                                                            numEscapesInPart);
                    fullMessage = concatenateArrays(new byte[]{(byte) (userDataPayload.length +
                                               udhAndMessage.length + 1), (byte) udhAndMessage.length},
                                                   udhAndMessage,
                                                   userDataPayload);
                }

                // The full message is made up of: the encoded SC address, the PDU up until the
                // user data length, and the user data itself.
                sendSingleSipSms(outgoingMessageId, number, messagePdu.encodedScAddress,
                             (byte) (fullMessage.length + messageOffsetStart),
                             Arrays.copyOfRange(messagePdu.encodedMessage, 0, messageOffsetStart),
                             fullMessage);
            }
        } else {
            sLog.i("Message can be sent in one part");
            SmsMessage.SubmitPdu messagePdu =
                    SmsMessage.getSubmitPdu(mSmscAddress, number, body, false);

            sendSingleSipSms(outgoingMessageId, number, messagePdu.encodedScAddress,
                             (byte) messagePdu.encodedMessage.length,
                             new byte[0], messagePdu.encodedMessage);
        }
    }

    private void sendSingleSipSms(long outgoingMessageId, String number,
            byte[] encodedScAddress, byte messageLength, byte[] prefix, byte[] payload) {
        byte messageReference = getNextMessageReference();

        // The full message is made up of: the message type byte, the message reference byte, an
        // empty originator address, the encoded SC Address, the length of the PDU and then the
        // PDU itself.
        byte[] pdu = concatenateArrays(
                new byte[]{0x00, messageReference, 0x00},
                encodedScAddress,
                new byte[]{messageLength},
                prefix,
                payload);

        int sendResult =
                mContext.getSipManager().sendIM(pdu, String.valueOf(outgoingMessageId),
                        number, mSmscPsi, null);

        // Store the DB message ID so we can correlate responses later
        mMessageReferenceToTrackedMessage[byteToUnsignedInt(messageReference)] =
                new TrackedMessage(outgoingMessageId, number);

        if (sendResult != 0) {
            processErrorMessage(String.valueOf(outgoingMessageId),
                    String.valueOf(outgoingMessageId),
                    mIMSystem.smsNumberToJid(number), "internal-server-error",
                    "PJSIP", mContext.getContentResolver());
        }
    }

    /**
     * Sends an SMS message via the native SMS bearer.
     */
    private void sendSmsNative(String body, long outgoingMessageId, String number) {
        // Pass intents through for tracking, associating sent messages with our local
        // record.
        ArrayList<String> messageParts = SmsManager.getDefault().divideMessage(body);
        sLog.i("Message will be sent over ", messageParts.size(), " part(s)");

        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageParts.size());
        for (int i = 0; i < messageParts.size(); i++) {
            sentIntents.add(PendingIntent.getBroadcast(
                mContext,
                mPendingIntentRequestCode.incrementAndGet(),
                new Intent(mContext, SmsReceiver.class).
                setAction("com.cysadex.cp.Gamma.im.action.ON_NATIVE_SENT").
                putExtra("sms from", number).
                putExtra("message id", String.valueOf(outgoingMessageId)),
                PendingIntent.FLAG_ONE_SHOT));
        }
        SmsManager.getDefault().sendMultipartTextMessage(number, null, messageParts, sentIntents, null);
    }

    /**
     * Sends an MMS message via the native MMS APIs.
     */
    private void sendMms(String [] jids, String conversationId, String body, long outgoingMessageId) {
        // Use the android-smsmms library to send MMS messages.
        Settings sendSettings = new Settings();
        sendSettings.setUseSystemSending(true);
        Transaction transaction = new Transaction(mContext, sendSettings);
        String[] threadIdArray = mIMSystem.jidsToNumbers(jids);
        Message message = new Message(body, threadIdArray);
        boolean go = true;
        ContentResolver cr = mContext.getContentResolver();
        AttachmentType attachType = MmsUtils.getAttachmentType(mContext, outgoingMessageId);
        if (attachType != null) {
            if (attachType == AttachmentType.IMAGE) {
                sLog.i("Setting image");
                Uri uri = null;
                Uri externalUri =
                    IMUtils.getAttachmentUriForIm(outgoingMessageId);
                try (Cursor c = ManagedCursor.query(cr, externalUri,
                        new String[] {"_id"})) {
                    if (c != null && c.moveToFirst()) {
                        int id = c.getColumnIndex("_id");
                        long attachId = c.getLong(id);
                        // A URI to the actual storage of the attachment.
                        uri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI,
                                                         attachId);
                        sLog.d("attachmentUri: ", uri);
                    }
                    Bitmap attachBitmap = MediaStore.Images.Media.getBitmap(cr,
                                                                             uri);
                    message.setImage(attachBitmap);
                } catch (IOException ex) {
                    sLog.exception("Couldn't get image from URI", ex);
                    go = false;
                }
            }
            else if (attachType == AttachmentType.AUDIO) {
                sLog.i("Adding audio");
                message.addAudio(MmsUtils.getAttachmentBytes(mContext, outgoingMessageId));
            }
            else if (attachType == AttachmentType.VIDEO) {
                sLog.i("Adding video");
                message.addVideo(MmsUtils.getAttachmentBytes(mContext, outgoingMessageId));
            }
            else {
                sLog.e("Attempted to send unsupported attachment type: ", attachType);
                go = false;
            }
        }
        if (go) {
            sLog.d("Sending MMS");
            transaction.setExplicitBroadcastForSentMms(new Intent("com.klinker.android.messaging.MMS_SENT").setClass(mContext, com.cysadex.im.mms.CustomMmsSentReceiver.class)
                .putExtra("conversation id", conversationId).putExtra("message id", outgoingMessageId)).sendNewMessage(message, 0L);
        }
    }

    @Override
    void onSipResponse(String number, String messageId, int responseCode,
            String reason) {
        sLog.i("Got response to SIP MESSAGE: ", number, " / ", messageId, ": ", responseCode, " ", reason);

        // Ignore responses to the RP-ACKs we send for messages that the remote party sent to us.
        if (RP_ACK_MESSAGE_ID.equals(messageId)) {
            sLog.i("Message is a response to our own RP-ACK");
        }
        else if (responseCode >= 300) {
            processErrorMessage(messageId, messageId, mIMSystem.smsNumberToJid(number),
                        "error", "PJSIP",
                        mContext.getContentResolver());
        }
    }

    @Override
    void onNativeResponse(String number, String messageId, int resultCode) {
        sLog.i("Got submit report for native SMS: ", number, " / ", messageId, ": ", resultCode);
        if (resultCode == Activity.RESULT_OK) {
            sLog.i("Report is an ACK");
            setMessageDeliveryStatus(
                    messageId, mIMSystem.smsNumberToJid(number), IMDBDefinition.ItemTable.DELIVERY_STATE_DELIVERED);
        }
        else {
            processErrorMessage(messageId, messageId, mIMSystem.smsNumberToJid(number),
                                "error", "Native",
                                mContext.getContentResolver());
        }
    }

    @Override
    void onMmsResponse(String contentUri, String filePath, String conversationId, long messageId, int resultCode) {
        sLog.d("onMmsResponse params: ", contentUri, ", ", filePath, ", ", conversationId, ", ", messageId, ", ", resultCode);
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = Uri.parse(contentUri);
        File mmsFile = new File(filePath);
        mmsFile.delete(); // this file is no longer needed.

        if (resultCode == Activity.RESULT_OK) {
            // Mark the message as sent in the native store and in our own table.
            sLog.d("MMS has finished sending, marking it as so in the database");
            ContentValues values = new ContentValues(1);
            values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_SENT);
            SqliteWrapper.update(mContext, cr, uri, values, null, null);
            
            ContentValues values2 = new ContentValues(2);
            values2.put("delivery_state", IMDBDefinition.ItemTable.DELIVERY_STATE_DELIVERED);
            values2.put("native_uri", contentUri);
            cr.update(IMUtils.getChatUriForConversation(conversationId, messageId), values2, null, null);
        }
        else {
            if (resultCode == SmsManager.MMS_ERROR_NO_DATA_NETWORK ||
                resultCode == SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS) {
                // Tell the user that sending MMS needs the cellular network.
                ToastDisplayer toaster = new ToastDisplayer(mContext);
                toaster.showToast(
                    mContext.getString(R.string.mms_cellular_network_required),
                    Toast.LENGTH_LONG);
            }

            // Move the message to the failed folder of the native store.
            ContentValues values = new ContentValues(1);
            values.put(Telephony.Mms.MESSAGE_BOX,
                              Telephony.Mms.MESSAGE_BOX_FAILED);
            SqliteWrapper.update(mContext, cr, uri, values, null, null);
            
            // Also update the chat message table with the native URI of the message
            ContentValues values2 = new ContentValues(1);
            values2.put("native_uri", contentUri);
            cr.update(IMUtils.getChatUriForConversation(conversationId, messageId), values2, null, null);

            processErrorMessage(String.valueOf(messageId), String.valueOf(messageId), null,
                    "error", "native", cr, conversationId);
        }
    }

    @Override
    void onIncomingSipMessage(byte[] data, String aor, String cpUserName) {
        if (!SmsAppUtils.isDefaultMessagingApp(mContext)) {
            // We're not the default messaging app, so ask AccessionService to toggle the
            // SMS over SIP capability.
            Intent tsc = new Intent(mContext, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.TOGGLE_SMS_SIP_CAPABILITY");
            mContext.startService(tsc);
        } else {
            int rpDataType = data.length > 0 ? (data[0] & 0b111) : -1;
            switch (rpDataType) {
            case 0x01:
                // An RP-DATA message.  This is an actual incoming SMS.
                parseIncomingSipSms(data, aor, cpUserName);
                break;
            case 0x03:
                // An RP-ACK, confirming that one of our messages has been received.
                {
                    byte messageReference = data[1];
                    TrackedMessage trackedMessage =
                            mMessageReferenceToTrackedMessage[byteToUnsignedInt(messageReference)];
                    if (trackedMessage != null) {
                        sLog.i("Received ACK for message ", trackedMessage.mMessageId,
                            " to ", trackedMessage.mFromNumber);
                        // The second byte of data is the message reference.  We look up the
                        // internal message and update its delivery state.
                        mMessageReferenceToTrackedMessage[byteToUnsignedInt(messageReference)] = null;
                        setMessageDeliveryStatus(
                            String.valueOf(trackedMessage.mMessageId),
                            mIMSystem.smsNumberToJid(trackedMessage.mFromNumber),
                            IMDBDefinition.ItemTable.DELIVERY_STATE_DELIVERED);
                    }
                    else {
                        sLog.i("Discarding RP-ACK for unknown Message Reference: ", messageReference);
                    }
                }
                break;
            case 0x05:
                // An RP-ERROR, reporting that one of our messages couldn't be received.
                {
                    byte messageReference = data[1];
                    TrackedMessage trackedMessage =
                            mMessageReferenceToTrackedMessage[byteToUnsignedInt(messageReference)];
                    if (trackedMessage != null) {
                        mMessageReferenceToTrackedMessage[byteToUnsignedInt(messageReference)] = null;
                        byte cause = data[3];
                        sLog.e("Received RP-ERROR for message ", trackedMessage.mMessageId,
                                " to ", trackedMessage.mFromNumber, ": ", cause);
                        processErrorMessage(String.valueOf(trackedMessage.mMessageId),
                            String.valueOf(trackedMessage.mMessageId),
                            mIMSystem.smsNumberToJid(trackedMessage.mFromNumber), "error",
                            "PJSIP", mContext.getContentResolver());
                    }
                    else {
                        sLog.i("Discarding RP-ERROR for unknown Message Reference: ", messageReference);
                    }
                }
                break;
            default:
                sLog.e("Ignoring incoming SIP MESSAGE with unknown type: ", rpDataType);
                break;
            }
        }
    }

    @Override
    void onIncomingNativeSms(SmsMessage[] smsMessages) {
        // Extract a map of the message strings from their senders.
        Map<String, String> sms = new HashMap<String, String>(1);
        for (SmsMessage smsMessage : smsMessages) {
            if (smsMessage.isStatusReportMessage()) {
                // Status reports are ignored.
                sLog.e("Discarding inbound SMS-STATUS-REPORT with status: " + smsMessage.getStatus());
                continue;
            }
            String sender = smsMessage.getOriginatingAddress();
            if (!sms.containsKey(sender)) {
                sms.put(sender, smsMessage.getMessageBody());
            }
            else {
                sms.put(sender, sms.get(sender) + smsMessage.getDisplayMessageBody());
            }
        }
        for (Map.Entry<String, String> parsedMessage : sms.entrySet()) {
            receiveMessage(parsedMessage.getKey() + "/" + Long.toString(Math.abs(new Random().nextLong()), 36),
                    parsedMessage.getValue(), mIMSystem.smsNumberToJid(parsedMessage.getKey()), false, true, true);
        }
    }

    /**
     * Parses an RP-DATA type message as sent by the SMSIM protocol in a MESSAGE request.
     * @param data the bytes of the RP-DATA message
     * @param sipFrom The From: header from the MESSAGE sent by the remote party
     * @param sipTo The To: header from the MESSAGE sent by the remote party
     */
    private void parseIncomingSipSms(byte[] data, String sipFrom, String sipTo) {
        // The RP-DATA message starts with the message type and the message reference, followed by
        // the length-prefixed originator address, the destination address length byte and the
        // length of the TPDU, then the TPDU itself.
        byte pduLength = (byte) (data[2] + 1);
        int pduOffset = pduLength + 4;

        // Here we concatenate the encoded address with the message, ignoring the length
        // field between them.
        byte[] fullMessage = new byte[pduLength + byteToUnsignedInt(data[pduOffset - 1])];
        System.arraycopy(data, 2, fullMessage, 0, pduLength);
        System.arraycopy(data, pduOffset, fullMessage, pduLength,
                         fullMessage.length - pduLength);

        SmsMessage smsMessage;
        if (Build.VERSION.SDK_INT >= 23) {
            smsMessage = SmsMessage.createFromPdu(fullMessage, SmsMessage.FORMAT_3GPP);
        } else {
            smsMessage = SmsMessage.createFromPdu(fullMessage);
        }
        String parsedMessage = smsMessage.getDisplayMessageBody();
        String sender = smsMessage.getOriginatingAddress();
        int rpDataReference = data[1];

        // The parts of a concatenated message can share the same rpDataReference, so the
        // timestamp is added to make the ID unique.
        String fullID = sender + "/" + rpDataReference + "/" + smsMessage.getTimestampMillis();
        SmsHeader userDataHeader = null;

        if ((data[pduOffset] & USER_DATA_HEADER_INDICATOR_BIT) != 0) {
            sLog.d("User data header present");
            // Skip the TPDU fields that come before the user data header; the byte just before
            // the header holds its length.
            int udhOffset = pduOffset
                            + (int) Math.ceil((double) data[pduOffset + 1] / 2) + 11 + 3;
            userDataHeader =
                    SmsHeader.fromByteArray(Arrays.copyOfRange(data, udhOffset,
                                    udhOffset + byteToUnsignedInt(data[udhOffset - 1])));
            sLog.d("Parsed header: ", userDataHeader);
        }

        if (userDataHeader != null && userDataHeader.concatRef != null &&
                        userDataHeader.concatRef.msgCount > 1) {
            SmsHeader.ConcatRef concatRef = userDataHeader.concatRef;
            sLog.i("This is part ", concatRef.seqNumber, " of ", concatRef.msgCount,
                   " of a multi-part message with reference ", concatRef.refNumber);

            if (!(concatRef.seqNumber > concatRef.msgCount ||
                  concatRef.msgCount < 1 ||
                  concatRef.seqNumber < 1)) {
                Uri smsUri =
                        IMUtils.getMessageFragmentUri(mIMSystem.smsNumberToJid(sender));
                ContentResolver resolver = mContext.getContentResolver();
                String[] messageParts = new String[concatRef.msgCount];
                // Put the message we've just received somewhere we can find it later.
                messageParts[concatRef.seqNumber -1] = parsedMessage;

                String selection = "multipart_id = ?" +
                         " AND " +
                        "timestamp" + " < ?" +
                        " AND " +
                        "timestamp" + " > ?";
                String[] selectionArgs = {
                        Integer.toString(concatRef.refNumber),
                        // in order to find fragments we set a timestamp filter
                        Long.toString(smsMessage.getTimestampMillis() + TimeUnit.DAYS.toMillis(1)),
                        Long.toString(smsMessage.getTimestampMillis() - TimeUnit.DAYS.toMillis(1))};

                // Find all the parts we've got with the same reference number.  If we've got all
                // of them then we can combine them and insert a single row into the chat-thread
                // table.
                boolean foundFirstFragment = true;
                int partsReceived = 1;
                try (Cursor parts = ManagedCursor.query(resolver,
                        smsUri,
                        new String[]{"part",
                                     "body",
                                     "item_id",
                                     "timestamp"
                        },
                        selection, selectionArgs, null)) {
                    if (parts != null) {
                        // stop at the first row that isn't valid
                        while (parts.moveToNext() && parts.getInt(0) <= concatRef.msgCount) {
                            messageParts[parts.getInt(0) - 1] = parts.getString(1);
                            fullID = parts.getString(2);
                            partsReceived++;
                            foundFirstFragment = false;
                        }
                    }
                }

                String body = combinePartsWithEllipsis(messageParts);
                if (partsReceived == concatRef.msgCount) {
                    int rowsDeleted = resolver.delete(
                        smsUri, "multipart_id = ?",
                        new String[]{Integer.toString(concatRef.refNumber)});
                    sLog.i("Deleted ", rowsDeleted, " with MP ID: ", concatRef.refNumber, " for JID: ", sender);
                } else {
                    // If this isn't the last part, we store it in the fragment table using the
                    // refNumber as a key, the same number will be present in all messages that
                    // constitute a multi-part Message.
                    addFragmentedMessage(mIMSystem.smsNumberToJid(sender), resolver, fullID,
                                         Integer.toString(concatRef.refNumber),
                                         concatRef.seqNumber, parsedMessage,
                                          smsMessage.getTimestampMillis());
                }

                receiveMessage(fullID, body, mIMSystem.smsNumberToJid(sender), true,
                        foundFirstFragment, partsReceived == concatRef.msgCount);
            }
            else {
                sLog.e("Badly-formatted multi-part message: ", concatRef);
            }
        }
        else {
            receiveMessage(fullID, parsedMessage, mIMSystem.smsNumberToJid(sender), false, true, true);
        }
        sendAck((byte) rpDataReference, sipFrom, sipTo, sender);
    }

    @Override
    public void onIncomingMms(Intent intent) {

        // Read the information from the MMS received notification, so that we
        // can use that information to connect to the site to download the
        // message payload with the MMS API.
        byte[] pushData = intent.getByteArrayExtra("data");
        PduParser parser = new PduParser(pushData);
        NotificationInd notification = (NotificationInd)parser.parse();
        String contentLocation = new String(notification.getContentLocation());
        sLog.d("Received MMS notification: ", contentLocation);

        String storeName = "download." +
                Math.abs(new Random().nextLong()) + ".dat";
        sLog.d("File name: ", storeName);

        // We're specifying a contentUri for the downloaded MMS payload,
        // so that we don't have to know where it is stored in order to
        // get to it.
        Uri contentUri = (new Uri.Builder())
            .authority("com.cysadex.cp.Gamma.im")
            .path(INCOMING_MMS + "/" + storeName)
            .scheme(ContentResolver.SCHEME_CONTENT)
            .build();
        sLog.d("contentUri: ", contentUri);

        // Register the intent to be fired on completion of the MMS download.
        int pendingIntentType = 0;

        // The message payload is downloaded into "contentUri" from the site referenced by
        // "contentLocation", after which the MMS received broadcast is fired.
        PendingIntent pendingActionMmsRecd = PendingIntent.getBroadcast(
            mContext, mMmsPendingIntentRequestCode.incrementAndGet(),
            (new Intent("com.cysadex.cp.Gamma.im.action.MMS_RECEIVED")).
                putExtra("MmsContentUri", contentUri.toString()),
            pendingIntentType);
        
        sLog.i("Downloading MMS from ", contentLocation);
        SmsManager.getDefault().downloadMultimediaMessage(mContext, contentLocation,
                                                          contentUri, null, pendingActionMmsRecd);
    }

    /**
     * Writes the received message to the database and optionally sends a notification to the user.
     */
    private void receiveMessage(String fullId, String parsedMessage, String sMSJid,
            boolean isSegment, boolean isParent, boolean isCompleted) {
        makeReceivedAnalytic(parsedMessage);
        final ContentResolver cr = mContext.getContentResolver();
        final String conversationId = mIMSystem.conversationIdForJid(sMSJid);

        long timestamp = TimeUtils.currentTimeMillis();
        ContentValues values = createReceivedMessage(timestamp,
                parsedMessage,
                sMSJid,
                conversationId,
                fullId,
                false,
                false,
                true);

        if (isCompleted) {
            ContentValues nativeValues = new ContentValues(2);
            nativeValues.put(Telephony.Sms.ADDRESS, mIMSystem.jidToNumber(sMSJid));
            nativeValues.put(Telephony.Sms.BODY, parsedMessage);
            Uri uri = cr.insert(Telephony.Sms.Inbox.CONTENT_URI, nativeValues);
            if (uri != null) {
                values.put("native_uri", uri.toString());
            }
        }

        Uri chatUri = IMUtils.getChatUriForConversation(conversationId);
        if(!isDuplicateItem(cr, chatUri, fullId, conversationId) || isSegment) {
            // If this message is a segment of a fragmented message but not the
            // first, just update the row instead of inserting.
            if (!isSegment || isParent) {
                cr.insert(chatUri, values);
            }
            else {
                cr.update(chatUri, values, "remote_id" + "= ?",
                          new String[] {fullId});
            }
        }
        if (isCompleted) {
            handleMessageNotify(sMSJid, conversationId);
        }
    }

    /**
     * Sends an RP-ACK in reponse to a received RP-DATA.
     * @param messageReference
     * @param from The From: header in the received SIP MESSAGE
     * @param to The To: header in the received SIP MESSAGE
     * @param sender The sender's phone number
     */
    private void sendAck(byte messageReference, String from, String to, String sender) {
        // The RP-ACK is made up of: the message type, the message reference of the received
        // RP-DATA, and the RP-User-Data element.
        byte[] response = new byte[] { 0x02, messageReference, 0x41, 0x02, 0x00, 0x00 };
        int responseResult = mContext.getSipManager().sendIM(response,
                                                             "ACK",
                                                             sender,
                                                             from, to);
        if (responseResult != 0) {
            sLog.e("Failed to send RP-ACK in response to a received SMS/SIP: ", responseResult);
        }
    }

    @Override
    protected void processErrorMessage(String id, String remoteId, String jid, String errorType, String errorSrc, ContentResolver cr) {
        // If the failed message has a copy in the native SMS database, set an error on it there
        // too so that it gets flagged as an error to the user.

        try (Cursor cursor = ManagedCursor.query(cr,
                IMUtils.getChatUri(jid),
                new String[] { "native_uri" },
                "dir = 1 AND remote_id = ?", new String[] { remoteId }, null)) {
            if (cursor != null && cursor.moveToNext()) {
                String nativeUri = cursor.getString(0);
                if (!Strings.isEmpty(nativeUri)) {
                    sLog.d("Marking error for SMS in native store: ", nativeUri);
                    ContentValues cv = new ContentValues(2);
                    cv.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
                    cv.put(Telephony.Sms.ERROR_CODE, 1);
                    cr.update(Uri.parse(nativeUri), cv, null, null);
                }
            }
        }
        super.processErrorMessage(id, remoteId, jid, errorType, errorSrc, cr);
    }

    @Override
    public void deleteMessage(String conversationId, long messageId, long recentStatusTime) {
        Uri messageRowUri =
                ContentUris.withAppendedId(
                        Uri.withAppendedPath(IMProvider.CONVERSATION_CONTENT_URI,
                                conversationId),
                        messageId);
        // Also delete the message's copy in the native store.
        try (Cursor cursor = ManagedCursor.query(mContext.getContentResolver(),
                messageRowUri, new String[] { "native_uri" })) {
            if (cursor != null && cursor.moveToNext()) {
                String nativeUri = cursor.getString(0);
                if (!Strings.isEmpty(nativeUri)) {
                    sLog.i("Deleting SMS from native store: ", nativeUri);
                    mContext.getContentResolver().delete(Uri.parse(nativeUri), null, null);
                }
            }
        }
        super.deleteMessage(conversationId, messageId, recentStatusTime);
    }

    @Override
    public void deleteConversation(String[] jids) {
        // SMS and MMS messages exist both in our store and in the native store.
        // So to delete them, we must delete them from the native store as well.
        SMSIMSystem smsimSystem = (SMSIMSystem) mIMSystem;
        String conversationId = smsimSystem.conversationIdFromList(Arrays.asList(jids));
        Uri chatUri = IMUtils.getChatUriForConversation(conversationId);
        try (Cursor cursor = ManagedCursor.query(mContext.getContentResolver(),
                chatUri, new String[] { "native_uri" }, "deleted = 0", null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String nativeUri = cursor.getString(0);
                if (!Strings.isEmpty(nativeUri)) {
                    sLog.i("Deleting message from native store: ", nativeUri);
                    mContext.getContentResolver().delete(Uri.parse(nativeUri), null, null);
                }
            }
        }
        super.deleteConversation(jids);
    }

    private static byte[] concatenateArrays(byte[]... byteArrays) {
        int length = 0;
        for (byte[] byteArray : byteArrays) {
            length += byteArray.length;
        }

        byte[] result = new byte[length];

        int offset = 0;
        for (byte[] byteArray : byteArrays) {
            System.arraycopy(byteArray, 0, result, offset, byteArray.length);
            offset += byteArray.length;
        }
        return result;
    }

    @Override
    void onIMLogout(boolean manualLogout, boolean deregister) {
        super.onIMLogout(manualLogout, deregister);

        if (mSipServiceBound) {
            sLog.d("Disconnecting from SipService");
            mSipServiceBound = false;
            mContext.getApplicationContext().unbindService(this);
            onServiceDisconnected(null);
        }
    }

    @Override
    public void onStateChange(RegistrationState state) {
        sLog.i("Registration state now ", state);

        // When we re-register, send any messages that got queued while we were out of registration.
        if (mRegistrationState != RegistrationState.ACTIVE &&
            state == RegistrationState.ACTIVE) {
            sendQueuedMessages();
        }

        mRegistrationState = state;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        sLog.d("SipService unbound");
        if (mSipRegistrationInterface != null) {
            mSipRegistrationInterface.unregisterRegListener(this);
            mSipRegistrationInterface = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        sLog.d("SipService bound");
        mLocalBinderInterface = (LocalBinderInterface) binder;
        ensureRegisteredForStateChanges();
    }

    private void ensureRegisteredForStateChanges() {
        if (mSipRegistrationInterface == null && mLocalBinderInterface != null) {
            mSipRegistrationInterface = mLocalBinderInterface.getSipRegistrationInterface();
            if (mSipRegistrationInterface != null) {
                mSipRegistrationInterface.registerRegListener(this);
            }
        }
    }

    @Override
    public void ensureConnected(boolean loggingIn, Connectable connectable) {
        connectable.call(ChatConnectionResult.SUCCESS);
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public void onConnectivityChange() { }

    @Override
    public void acknowledgeRosterRequests() { }

    @Override
    public void onCompleteLogin(Bundle args, Connectable toCall) {
        LoggedInHelper.toggleEnableSmsOverSip(mContext, true);
    }

    @Override
    public void changeAvatar(File avatarData) { }

    @Override
    protected boolean isDNDActive() {
        return false;
    }

    @Override
    ChatConnectionResult chatStateChanged(String clientJid, String[] recipientJids, int state) {
        // SMS never send any chat state changed messages. This is just a stub.
        return ChatConnectionResult.SUCCESS;
    }

    @Override
    public ChatConnectionResult sendRosterResponse(Bundle args) {
        return ChatConnectionResult.SUCCESS;
    }

    @Override
    public ChatConnectionResult removeFromRoster(String args) {
        return ChatConnectionResult.SUCCESS;
    }

    @Override
    public ChatConnectionResult addToRoster(Bundle args) {
        return ChatConnectionResult.SUCCESS;
    }

    @Override
    protected boolean messageFromThisUser(String jid) {
        return false;
    }

    @Override
    public void sendPing() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createGroupChat(String conversationId,
            GroupChatConnectable toCall) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setGroupChatSubject(String roomJid, String newSubject, GroupChatConnectable groupChatConnectable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void leaveGroupChat(String jid, GroupChatConnectable connectCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryArchive() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ChatConnectionResult sendFileTransfer(Uri mimeType, String pathname) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ChatConnectionResult acceptFileTransfer(long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ChatConnectionResult resendFileTransfer(String filePath, long id) {
        throw new UnsupportedOperationException();
    }

    private static int byteToUnsignedInt(byte signedByte) {
        return signedByte & 0b11111111;
    }

    @Override
    void handleNonRespondingInvitees(String conversationId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void inviteGroupChatParticipants(String[] jids,
                                            String conversationId,
                                            GroupChatConnectable toCall) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void banGroupChatParticipant(String conversationId,
                                              String jid,
                                              String reason) {
        throw new UnsupportedOperationException();
    }

    /**
     * Used for tracking the internal message that we have sent out when logging and uploading
     * ACK/ERROR messages sent in response to them.
     */
    private static class TrackedMessage {
        private final long mMessageId;
        private final String mFromNumber;

        private TrackedMessage(long messageId, String fromNumber) {
            mMessageId = messageId;
            mFromNumber = fromNumber;
        }
    }
}
