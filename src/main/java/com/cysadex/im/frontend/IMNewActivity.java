/*
 * Hosts a compose screen that pairs a recipient-picker fragment with a TextSender fragment and
 * fills both from the launching intent. onCreate follows one of three entry paths. A share-menu
 * ACTION_SEND has its stream and text repackaged into a replacement intent. A data URI such as an
 * sms link is first checked off the UI thread for an existing undeleted conversation, which is
 * opened if found. A plain launch goes straight on. Every path that stays on this screen ends in
 * completeCreate, which reads getIntent() and so relies on setIntent having been called first. A
 * local LOGOUT receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.cysadex.im.frontend;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.AttachmentType;
import com.cysadex.im.IMLogoutReceiver;
import com.cysadex.im.IMProcessor;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidDisplayResult;
import com.cysadex.im.mms.AttachmentParcel;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;

import org.koin.java.KoinJavaComponent;

/**
 * Activity which allows a user to select a message recipient and chat with them.
 */
public class IMNewActivity extends LoggedInActivity implements IMChooserParent {

    /**
     * Request code sent with the default-SMS prompt in onStart and matched in onActivityResult to
     * know when that prompt has returned.
     */
    private static final int DEFAULT_SMS_REQ = 1;
    /**
     * Regex that splits a URI's scheme-specific part into address and body at either "?body=" or
     * ";body=", so "5551234?body=hi" yields "5551234" and "hi".
     */
    public static final String SMS_URI_BODY_SEPARATOR = "[?;]body=";
    private static final Logger sLog = new Logger(IMNewActivity.class);
    private IMSystem mIMSystem;
    private IMLogoutReceiver mIMLogoutReceiver;
    /**
     * Resolved from Koin when the activity is constructed; used to format a recipient's display
     * name when that contact is opened.
     */
    private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    /**
     * Filled by ButterKnife.bind in onCreate and null before that call.
     */
    @BindView(R.id.im_new_message_toolbar) Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.im_new);

        // Binding must follow setContentView so the toolbar exists in the view tree, and precede
        // setupToolbar, which dereferences it.
        ButterKnife.bind(this);
        setupToolbar();

        mIMSystem = IMSystemHolder.getIMSystem(this);

        OrientationUtils.maybeForcePortrait(this);
        mIMLogoutReceiver = new IMLogoutReceiver(this);
        // Registered on every creation, including recreation; onDestroy unregisters it.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mIMLogoutReceiver, new IntentFilter("com.cysadex.cp.Gamma.im.action.LOGOUT"));

        // Only a fresh creation processes the intent; on recreation none of the branches below
        // run, so completeCreate is not called again.
        if (savedInstanceState == null) {
            String intentAction = intent.getAction();
            Uri dataUri = intent.getData();
            String rawMessage = intent.getStringExtra(Intent.EXTRA_TEXT);

            // The share intent is replaced by handleMediaSendIntent before completeCreate reads
            // getIntent().
            if (Intent.ACTION_SEND.equals(intentAction)) { // share menu
                sLog.i("action equals ACTION_SEND");
                handleMediaSendIntent(intent);
                completeCreate();

            } else if (dataUri != null) { // click contact or sms link
                String uriPart = dataUri.getSchemeSpecificPart();

                // Without a body parameter the split yields one element, so uriPart stays whole
                // and the message stays as EXTRA_TEXT.
                String[] parts = uriPart.split(SMS_URI_BODY_SEPARATOR);
                if (parts.length > 1) {
                    uriPart = parts[0];
                    rawMessage = parts[1];
                }

                // Only logged: the whole part, separators included, is still turned into a single
                // address.
                if (uriPart.contains(";") || uriPart.contains(",")) {
                    sLog.w("URI contains multiple recipients - only one currently supported");
                }

                // Copied into finals so the anonymous task can reach them, and also handed to it
                // as execute parameters 0 and 1.
                final String imAddress = mIMSystem.formImAddressFromURIPart(uriPart);
                final String message = rawMessage;

                // If there is already a IM conversation with this person, then open it.
                new AsyncTask<String, Void, Object[]>() {
                    // Runs off the UI thread: address to JID, JID to conversation id, then a query
                    // of that conversation's chat URI for rows not marked deleted. It returns the
                    // JID array, conversation id and message when at least one row exists, and
                    // null when none exists or the query yields no cursor.
                    @Override
                    protected Object[] doInBackground(String... params) {
                        String address = params[0];
                        String message = params[1];
                        String jid = mIMSystem.imAddressToJid(address);
                        String jids[] = new String[1];
                        jids[0] = jid;

                        // Get the conversationId for this JID.
                        String conversationId = mIMSystem.conversationIdForJid(jid);
                        Uri chatUri = IMUtils.getChatUriForConversation(conversationId);

                        // try-with-resources closes the cursor on each return path below.
                        try(Cursor c = ManagedCursor.query(getContentResolver(),
                      chatUri, new String[] { "_id" }, "deleted=0" , null, null)) {
                            if (c == null) {
                                return null;
                            }
                            boolean present = c.moveToFirst();

                            if (present) {
                                return new Object[] { jids, conversationId, message };
                            } else {
                                return null;
                            }
                        }
                    }

                    // Back on the UI thread, a null result builds the new-message screen.
                    // Otherwise the existing conversation is opened with the conversation id and
                    // message, and this activity finishes without ever calling completeCreate.
                    @Override
                    protected void onPostExecute(Object[] results) {
                        if (results == null || results[0] == null) {
                            // There wasn't a conversation yet
                            completeCreate();
                            return;
                        }
                        // There was an existing conversation - launch into the conversation.
                        IMHelper.showConversationWithConversationId(IMNewActivity.this, null,
                                                                    (String)results[1], (String)results[2]);
                        finish();
                    }
                }.execute(new String[] { imAddress, message, null, null, null });
            } else {
                // Plain launch with no share action and no data URI: nothing to parse.
                completeCreate();
            }
        }
    }

    /**
     * The back arrow goes through onBackPressed, while the menu home item below finishes directly.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        toolbar.setTitleTextAppearance(this, R.style.toolbar_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener((View view) -> {
            onBackPressed();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
        // A non-null intent means a request to become the default SMS app is needed; this is
        // checked on every onStart, so the prompt returns each time the screen starts while the
        // condition holds.
        Intent becomeDefaultSmsAppIntent = brandingUtils.needToBecomeDefaultSmsApp();
        if (becomeDefaultSmsAppIntent != null) {
            startActivityForResult(becomeDefaultSmsAppIntent, DEFAULT_SMS_REQ);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the resultCode, the service is told to toggle SMS SIP capability and the check
        // is repeated. If the request is still needed, the user is sent to the main UI's contacts
        // tab and this screen closes.
        if (requestCode == DEFAULT_SMS_REQ) {
            startService(new Intent(this, AccessionService.class).setAction("com.cysadex.cp.Gamma.TOGGLE_SMS_SIP_CAPABILITY"));
            BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
            if (brandingUtils.needToBecomeDefaultSmsApp() != null) {
                // We're not the default SMS application on this phone, so go back to the primary UI
                startActivity(new Intent(this, PrimaryUIManager.getMainUIClass(this))
                        .putExtra("com.cysadex.cp.Gamma.TabId", TabEnum.CONTACTS));
                finish();
            }
        }
    }

    /**
     * If the Intent has ACTION_SEND, we have come from the share menu from another app.
     * Put the attached image and message in extras, and put them in the appropriate
     * fragments when we're moving to the fragments in completeCreate.
     */
    private void handleMediaSendIntent(Intent intent) {
        // EXTRA_STREAM is null for text-only shares, in which case mimeType is null and only the
        // text is carried over.
        Uri mmsAttachmentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String mimeType;
        String rawMimeType = intent.getType();
        if (mmsAttachmentUri != null) {
            // We may need to put the message up with the attached image, so we
            // need its mimetype, worked out from the URI where possible
            mimeType = AttachmentType.mimeTypeFromUri(this, mmsAttachmentUri, rawMimeType);

            // We need to check now (before we get any further into this) whether
            // the picked attachment is too large to go out in a MMS: if it is,
            // inform the user that the attachment will not be sent, and
            // unset the attachment.
            AttachmentType type = AttachmentType.fromMimeType(mimeType);
            long attachmentSize = IMProcessor.getAttachmentSize(this, mmsAttachmentUri);
            sLog.i("attachment size: ", attachmentSize);
            // Picks a limit per type. Video and audio share one byte limit. NONE and UNKNOWN drop
            // the attachment and set maxSize to the size so no toast fires. IMAGE uses
            // Long.MAX_VALUE, so size never rejects it here. Any other type keeps maxSize 0, so
            // any positive size counts as too large. For example, a video one byte over the limit
            // shows the video toast and is dropped.
            int largeAttachmentErrorMessage = 0;
            long maxSize = 0;
            switch (type) {
                case VIDEO:
                    maxSize = BrandingUtils.MMS_AUDIO_VIDEO_ATTACHMENT_SIZE_LIMIT_BYTES;
                    sLog.i("maxSize: ", maxSize);
                    largeAttachmentErrorMessage = R.string.mms_video_attachment_too_large_to_send;
                    break;
                case AUDIO:
                    maxSize = BrandingUtils.MMS_AUDIO_VIDEO_ATTACHMENT_SIZE_LIMIT_BYTES;
                    largeAttachmentErrorMessage = R.string.mms_audio_attachment_too_large_to_send;
                    break;
                case NONE:
                case UNKNOWN:
                    mmsAttachmentUri = null;
                    maxSize = attachmentSize;
                    break;
                case IMAGE:
                    maxSize = Long.MAX_VALUE;
                    break;
                default:
                    break;
            }

            // The null check keeps the NONE/UNKNOWN case, already cleared above, from showing a
            // toast.
            if ((mmsAttachmentUri != null) && (attachmentSize > maxSize)) {
                ToastDisplayer toastDisplayer = new ToastDisplayer(this);
                toastDisplayer.showToastTop(largeAttachmentErrorMessage, Toast.LENGTH_LONG);

                mmsAttachmentUri = null;
            }
            // Called whenever a stream was supplied, even if the attachment was just dropped.
            TextSender.maybeShowGifWillBeSentAsImageToast(mimeType, this);
        } else {
            mimeType = null;
        }

        // The fresh intent carries only the text and the optional attachment. With no data URI or
        // recipients extra, completeCreate takes its else branch and leaves the recipients empty.
        Intent sharedIntent = new Intent();
        sharedIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
        if (mmsAttachmentUri != null) {
            sLog.i("handleMediaSendIntent with url ", " mimeType ", mimeType, " was ", rawMimeType);
            AttachmentParcel mmsAttachment = new AttachmentParcel(mmsAttachmentUri.toString(),
                      mimeType,
                      IMProvider.filenameFromUri(getContentResolver(), mmsAttachmentUri));
            // This key must match the one completeCreate reads back.
            sharedIntent.putExtra("mms attachment extra", mmsAttachment);
        }
        setIntent(sharedIntent);
    }

    /**
     * Looks up both fragments by layout id and links them, then seeds recipients and text from the
     * current intent; the casts expect both fragments to be in the im_new layout.
     */
    private void completeCreate() {
        TextSender textSender = (TextSender)getSupportFragmentManager().findFragmentById(R.id.text_chat);
        View integratedAttachmentPicker = textSender.getView().findViewById(R.id.integrated_attachment_picker);
        integratedAttachmentPicker.setVisibility(View.GONE);

        IMNewMsgFragment imNewMsgFragment = (IMNewMsgFragment)getSupportFragmentManager().findFragmentById(R.id.im_new_msg);
        // The TextSender receives the picker's throttled recipient-text changes from here on.
        imNewMsgFragment.setRecipientTextChangeListener(textSender);

        Intent intent = getIntent();
        Uri dataUri = intent.getData();
        String rawMessage = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (dataUri != null) { // click contact or sms link
            String uriPart = dataUri.getSchemeSpecificPart();

            // Same body parsing as onCreate, repeated because onCreate keeps no copy of its parsed
            // values.
            String[] parts = uriPart.split(SMS_URI_BODY_SEPARATOR);
            if (parts.length > 1) {
                uriPart = parts[0];
                rawMessage = parts[1];
            }
            String imAddress = mIMSystem.formImAddressFromURIPart(uriPart);

            // Existing addresses are cleared so the link's address becomes the only recipient,
            // then focus moves to the text entry.
            imNewMsgFragment.clearAddresses();
            imNewMsgFragment.useThisImAddress( imAddress);
            textSender.requestFocus();

        }  else {
            // We may have been given a list of recipients
            // with which to "pre-fill" the recipients field
            ArrayList<IMRecipient> recipients =
                    intent.getParcelableArrayListExtra("recipients");
            if (recipients != null) {
                imNewMsgFragment.useTheseRecipients(recipients);
                // With clear_draft set, text and attachment are reset first; the block below may
                // then apply new text.
                boolean clearDraft = intent.getBooleanExtra("clear_draft", false);
                if (clearDraft) {
                    textSender.useThisTextAndAttachment(null, null, null, null);
                }
            }
        }

        AttachmentParcel mmsAttachment = (AttachmentParcel) intent.getParcelableExtra("mms attachment extra");
        // Text comes from EXTRA_TEXT or a link body, the attachment from a share; if either is
        // present both are applied, so a body-only link sets the text with a null attachment.
        if ((rawMessage != null) || (mmsAttachment != null)) {
            textSender.useThisTextAndAttachment(rawMessage, mmsAttachment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the screen directly instead of going through onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            sLog.user("Home selected");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends each recipient kind to its own viewer: SMS numbers to the contacts helper, group
     * contacts to the group view, and anything else to an IM contact built from its formatted
     * name, address and contact id. An AccountException is only logged, so the press then has no
     * visible effect.
     */
    @Override
    public void onViewContactPressed(IMRecipient recipient) {
        sLog.user("view contact pressed: ", recipient);
        try {
            if (recipient.isSms()) {
                contactsInterface.getHelper().handleViewContactPressed(this,
                        mailboxId,
                        recipient.getNumber(),
                        accountInterface);
            } else if (recipient.isGroupContact()) {
                GroupContactHelper groupContactHelper = new GroupContactHelper(this);
                groupContactHelper.startViewGroupContactActivity(recipient.getContactId(this),
                        true);
            } else {
                JidDisplayResult entry = new JidDisplayResult(recipient.getNameForDisplay(mFormatter),
                        recipient.getAddress(),
                        recipient.getContactId(this));
                IMHelper.viewContact(this, entry, true, false, false);
            }
        } catch (AccountException e) {
            sLog.i("Account error");
        }
    }

    @Override
    public void onAddContactPressed(String address) {
        try {
            // Opens the add-to-contact flow for the raw address, passing -1 and null for the extra
            // arguments; account failures are only logged.
            contactsInterface.getHelper().handleAddToContactPressed(this, mailboxId, address, -1, null, accountInterface);
        } catch (AccountException e) {
            sLog.i("Account error");
        }
    }

    /**
     * Delegates to the picker fragment and returns true when it is absent, so the caller can carry
     * on.
     */
    public boolean tidyContactsWhenSendPressed() {
        IMNewMsgFragment fragment = (IMNewMsgFragment)getSupportFragmentManager().findFragmentById(R.id.im_new_msg);
        if (fragment != null) {
          return fragment.tidyContactsWhenSendPressed();
        }
        return true;
    }


    /**
     * Treats a gap of more than 100 px between the window root and the activity root as the
     * keyboard being shown. For example, 1920 minus 1100 gives 820, so the attachment picker is
     * hidden and the attachment area scrolled to the bottom.
     */
    final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = () -> {
        // If the keyboard is visible, hide the attachment chooser
        View rootView = findViewById(R.id.im_new_activity_root);
        int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
        if (heightDiff > 100) {
            TextSender sender = (TextSender)getSupportFragmentManager().findFragmentById(R.id.text_chat);
            View integratedAttachmentPicker = sender.getView().findViewById(R.id.integrated_attachment_picker);
            integratedAttachmentPicker.setVisibility(View.GONE);
            sender.scrollAttachmentToBottom();
        }
    };

    private void setUpViewTreeObserver() {
        View activityRootView = findViewById(R.id.im_new_activity_root);
        // Attaches mLayoutListener so it runs on every global layout pass of the activity root.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    protected void onDestroy() {
        // The null check skips unregistering when no receiver was ever created.
        if (mIMLogoutReceiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mIMLogoutReceiver);
        }
        super.onDestroy();
    }
}
