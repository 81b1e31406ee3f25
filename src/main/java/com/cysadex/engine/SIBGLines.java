/*
 * Fetches the business-group subscriber list for a mailbox and syncs it into contacts, but only
 * when the session reports a BG line. After recording the update time, it sends the raw
 * "Subscriber" array down one of two paths, depending on whether the account supports more than
 * 10k lines. On the regular path it builds BGContact objects for ContactManager. On the other path
 * it passes the raw array to LargeBGContactManager. Either way, the path not in use receives empty
 * input.
 */
package com.cysadex.engine;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.contacts.BGContact;
import com.cysadex.contacts.BGContactSyncOperation;
import com.cysadex.contacts.Contact;
import com.cysadex.contacts.ContactManager;
import com.cysadex.contacts.LargeBGContactManager;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * ServiceIndication to get the BG contacts
 */
class SIBGLines extends ServiceIndication
{
    private final SISession mSISession;
    private static final Logger sLog = new Logger(SIBGLines.class);

    SIBGLines(EngineContextInterface context, long mailboxId,
              String mailboxNumber, SISession session)
    {
        super("Msph_BusinessGroup_ChildrenList_Subscriber_AllFragments", context, mailboxId, mailboxNumber);
        mSISession = session;
    }
    @Override
    protected boolean isSupportedByServer()
    {
        // The server is asked for this data only when the session reports a BG line.
        boolean isBgLine = mSISession.isBgLine();
        sLog.d("Is supported? isBgLine: ", isBgLine, " session: ", mSISession);

        return isBgLine;
    }
    @Override
    public void processGetData(JSONObject settings, JSONObject mailboxData, boolean pushSupported) throws JSONException
    {
        sLog.d("Extracting BG contacts from JSON");

        try
        {
            // Remember contacts update time
            WorkRequestManager wrm = mContext.getMailboxManager().findWorkRequestManager(mMailboxId);
            sLog.d("remember contacts update time");
            // The update time is recorded before parsing, so it is stored even if the JSON below
            // turns out to be malformed. An AccountException here is only logged, and contact
            // processing still continues.
            wrm.storeLastBgContactsUpdateTime();
        }
        catch (AccountException e)
        {
            sLog.w("Failed store last contact update time ", e);
        }

        // A missing "Subscriber" key throws JSONException out of this method, so no sync happens
        // on either path.
        JSONArray contactArray = settings.getJSONArray("Subscriber");

        if (!mContext.getAccountManagementInterface().supportOver10kLines(mMailboxId))
        {
            // An empty array is passed to the large-list manager so that it holds nothing while
            // the regular contact sync is in use.
            KoinJavaComponent.get(LargeBGContactManager.class).syncAccessionBGContacts(mContext, new JSONArray());
            CommPortalPhoneNumberUtil phoneNumberUtil = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

            final int length = contactArray.length();
            Contact[] contacts = new Contact[length];

            sLog.server("BG subscribers received from server: ", length);

            for (int i = 0; i < length; ++i)
            {
                JSONObject jsonContact = contactArray.getJSONObject(i);

                sLog.v("get data: ", jsonContact);

                // Array order is kept, and each element becomes exactly one contact, so contacts
                // has no null slots when the loop ends.
                contacts[i] = new BGContact(jsonContact, phoneNumberUtil);
            }

            BGContactSyncOperation syncOp = new BGContactSyncOperation(mContext, contacts, mMailboxNumber);
            KoinJavaComponent.get(ContactManager.class).syncContacts(mContext, syncOp);
        }
        else
        {
            // An empty contact set is synced first, so the regular contact store holds no BG
            // contacts before the large-list manager receives the full array.
            BGContactSyncOperation syncOp = new BGContactSyncOperation(mContext, new Contact[0], mMailboxNumber);
            KoinJavaComponent.get(ContactManager.class).syncContacts(mContext, syncOp);
            KoinJavaComponent.get(LargeBGContactManager.class).syncAccessionBGContacts(mContext, contactArray);
        }
    }
}
