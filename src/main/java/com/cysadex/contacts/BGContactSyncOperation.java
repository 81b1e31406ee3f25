/*
 * Supplies the BG line steps for ContactSyncOperation: which stored rows belong to BG lines, how a
 * row set becomes a BGContact, which contact to skip, and how to add a contact to the IM roster.
 * Rows are chosen by their sync1 column matching BGContact.SYNC1. The contact whose work number,
 * in CommPortal form, equals the mailbox number is excluded. Roster adds are requests sent to
 * AccessionService, and they happen only if the roster setting read at construction was on.
 */
package com.cysadex.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;

import org.koin.java.KoinJavaComponent;

/**
 * Synchronizes BG line contacts.
 */
public class BGContactSyncOperation extends ContactSyncOperation {
    private final EngineContextInterface mContext;
    private static final Logger sLog = new Logger(BGContactSyncOperation.class);

    private final boolean mIncludeInRoster;
    private final CommPortalPhoneNumberUtil mFormatter;

    public static final String BG_LINE_GROUP = "bglines";

    /**
     * We always include BG Lines, but the user can configure whether to add
     * them to the IM roster.
     *
     * @param context The AccessionService
     *
     * @param bgLines The BG line contacts.
     *
     * @param me Our own number (to exclude).
     */
    public BGContactSyncOperation(EngineContextInterface context, Contact[] bgLines, String me) {
        super(R.string.contacts_bg_line, BG_LINE_GROUP, false, bgLines, me);
        mContext = context;
        // The setting is read once, so changing it affects only later operations.
        mIncludeInRoster = IMHelper.includeBGContactsInIMRoster(mContext);
        mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    String getSelection() {
        // The ? placeholder is bound to the value from getSelectionArgs, giving sync1 = "BGLine".
        return "sync1 = ?";
    }

    @Override
    String[] getSelectionArgs() {
        return new String[] { BGContact.SYNC1 };
    }

    @Override
    Contact createContact(Long rawContactId, String uid, Cursor data) {
        // uid is not used; BGContact takes the name and the work and other numbers from the cursor
        // rows.
        return new BGContact(rawContactId, data);
    }

    @Override
    boolean excludeContact(Contact contact) {
        /* Clean the contact's number so that it can be compared with the
           user's own mailbox number.
         */
        String contactNumber = contact.getWorkPhone();
        // Both sides are in CommPortal form, so two spellings of the same number compare equal.
        contactNumber = mFormatter.formatNumberToSendToCommPortal(contactNumber);
        return mMailboxNumber.equals(contactNumber);
    }

    @Override
    void maybeAddToImRoster(Contact contact) {
        if (mIncludeInRoster) {
            String contactNumber = contact.getWorkPhone();
            // The jid is just the formatted work number, with no domain part.
            final String jid = mFormatter.formatNumberToSendToCommPortal(contactNumber);
            sLog.i("Ensuring ", jid, " is an IM contact ", contact.getFamilyName(), ", ",
                    contact.getGivenName(), " : ", contact.getFullName());

            // With a null Handler, onReceiveResult runs on whichever thread sends the result.
            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // resultCode must be a ChatConnectionResult ordinal; only failures are logged.
                    ChatConnectionResult result = ChatConnectionResult.values()[resultCode];
                    if (!result.isSuccess()) {
                        sLog.w("Failed to add contact ", jid, " to roster ", result);
                    }
                }
            };

            // The add is asynchronous, so this method returns before the roster is updated.
            mContext.startService(new Intent(mContext, AccessionService.class)
                    .setAction("com.cysadex.cp.Gamma.im.action.ADD_TO_ROSTER")
                    .putExtra("receiver", receiver)
                    .putExtra("remote jid", jid)
                    .putExtra("nickname", contact.getFullName()));
        }
    }
}
