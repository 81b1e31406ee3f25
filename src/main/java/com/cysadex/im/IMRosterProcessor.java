/*
 * Mirrors an XMPP roster from a Smack connection into the local IM content provider, and handles
 * the subscription traffic around it. setConnection registers this object as roster listener. When
 * roster entries are not auto-accepted, it also registers as a Presence packet listener. The
 * roster callbacks turn added, updated and deleted entries into batched content provider
 * operations, and the first add after a connection change replaces the whole local roster.
 * presenceChanged stores the highest-ranked presence per contact and reloads vCard avatars, while
 * processPacket records, accepts or mirrors subscription requests. Group chat room JIDs go to
 * GroupChatManager and are not treated as ordinary contacts.
 */
package com.cysadex.im;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.call.SipStore;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.favourites.interactor.UpdateFavouritePresenceUseCase;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.FileUtils;
import com.cysadex.util.Strings;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.Nick;
import org.jivesoftware.smackx.packet.VCard;

public class IMRosterProcessor implements RosterListener, PacketListener {

    private static final Logger sLog = new Logger(IMRosterProcessor.class);

    /**
     * calculateEntryType compares these two values against the resource part of a contact's
     * available presences to choose between the two LSM entry types.
     */
    public static final String RESOURCE_LSM_NO_IM = "ext_client";
    public static final String RESOURCE_LSM_WITH_IM = "aux_client";

    /**
     * Sent through LocalBroadcastManager after a changed contact avatar has been stored, so that
     * listeners can drop images cached from the old avatar.
     */
    public static final String IM_CLEAR_IMAGE_CACHE_ACTION = "com.cysadex.im.action.CLEAR_IMAGE_CACHE";

    private final EngineContextInterface mContext;
    private final IMSystem mIMSystem;
    private final IMNotificationInterface mIMNotification;
    /**
     * Replaced by each setConnection call. Most methods dereference it without a null check, so
     * setConnection must run before roster callbacks, presence handling or file-transfer lookups.
     * Only removeFromRoster and addToRoster tolerate null.
     */
    private Connection mConnection;
    private GroupChatManager mGroupChatManager;
    /**
     * False until initializeRoster has matched the local roster against the server roster. It is
     * reset whenever a different connection is set, so the next entriesAdded does a full replace
     * instead of an incremental add.
     */
    private boolean mRosterInitialized;
    private final IMContactManager mIMContactManager;
    private final UpdateFavouritePresenceUseCase updateFavouritePresenceUseCase;

    public IMRosterProcessor(EngineContextInterface context,
                      IMNotificationInterface imNotification,
                      IMSystem imSystem,
                      IMContactManager imContactManager) {

        mContext = context;
        mIMNotification = imNotification;
        mIMSystem = imSystem;
        mIMContactManager = imContactManager;
        updateFavouritePresenceUseCase = new UpdateFavouritePresenceUseCase();
    }

    public void onDestroy() {
        removeListeners();
    }

    /**
     * Detaches both listeners from the current connection. setConnection calls it before swapping
     * connections so the old connection stops calling back, and so re-setting the same connection
     * does not register this object twice.
     */
    private void removeListeners() {
        // remove any previous listeners
        if (mConnection != null) {
            mConnection.getRoster().removeRosterListener(this);
            mConnection.removePacketListener(this);
        }
    }

    /**
     * The group chat manager is stored alongside the connection because roster handling joins and
     * leaves rooms through it. The packet listener is only needed when the client answers
     * subscriptions itself; this matches smackInit, which picks accept_all in the auto-accept
     * case.
     */
    public void setConnection(Connection connection,
                       GroupChatManager groupChatManager) {
        sLog.i("setConnection was: ", mConnection, ", now: ", connection);
        removeListeners();
        // A reference comparison. Passing the same connection object again keeps the initialized
        // flag, so later adds stay incremental.
        if (connection != mConnection) {
            // connection has changed so next roster update needs to be a full replace
            mRosterInitialized = false;
        }
        mConnection = connection;
        mGroupChatManager = groupChatManager;
        mConnection.getRoster().addRosterListener(this);
        if (!mIMSystem.shouldAutoAcceptRosterEntries()) {
            connection.addPacketListener(this, new PacketTypeFilter(Presence.class));
        }
    }

    /**
     * Stores the enum ordinal of the presence mode. A missing mode maps to 0, which is also what
     * the enum's first constant stores, so the two cannot be told apart in the database.
     */
    private int mapPresenceMode(Presence.Mode mode) {
        return mode != null ? mode.ordinal() : 0;
    }

    /**
     * Used with a "from" subscription, where the contact already receives our presence but we do
     * not receive theirs. Sending a subscribe asks for the reverse direction so the subscription
     * becomes mutual. Other item types send nothing.
     */
    private void checkMutualSubscription(RosterEntry entry) {
        if (entry.getType() == RosterPacket.ItemType.from) {
            sLog.i("Automatically request presence for roster entry ", entry.getUser());
            Presence request = new Presence(Presence.Type.subscribe);
            request.setTo(entry.getUser());
            mConnection.sendPacket(request);
        }
    }

    /**
     * Builds, but does not apply, the operations that make the local roster table equal to the
     * server roster. Entries already stored locally become updates, new entries become inserts,
     * and local users the server no longer lists become deletes. The caller applies the list as a
     * single batch.
     */
    private ArrayList<ContentProviderOperation> initializeRoster(Roster roster) {
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>(roster.getEntryCount());
        sLog.i("Initializing local roster for: ", mConnection, " with roster: ", roster);
        Collection<RosterEntry> serverEntries = roster.getEntries();

        ContentResolver contentResolver = mContext.getContentResolver();
        String[] projection = new String[] { "user" };
        // Only the user column is read, because membership by JID is all that is needed to choose
        // between insert, update and delete.
        Cursor clientEntries =
                ManagedCursor.query(contentResolver, IMProvider.ROSTER_CONTENT_URI, projection);

        // remove all existing entries not in server roster -
        // update all existing entries in server roster -
        // add all new roster entries
        if (clientEntries != null) {
            HashSet<String> clientEntriesSet;
            try {
                // The set is filled and the cursor closed before any operation is built. Rows are
                // later removed from the set as server entries match them, so whatever remains
                // afterwards is the set of local-only users.
                clientEntriesSet = new HashSet<String>(clientEntries.getCount());
                while (clientEntries.moveToNext()) {
                    clientEntriesSet.add(clientEntries.getString(0));
                }
            } finally {
                CloseableUtils.safeClose(clientEntries);
            }

            sLog.i("Server entries: ", serverEntries.size(),
                   ", client entries: ", clientEntriesSet.size());

            for (RosterEntry entry : serverEntries) {
                String jid = entry.getUser();

                Presence presence = roster.getPresence(jid);
                // The entry type is computed from the sender of the roster's current presence for
                // this JID, not from the roster JID itself.
                int entryType = calculateEntryType(presence.getFrom());

                // don't add group chat rooms if group chat is disabled
                boolean skip = false;
                if (entryType == IMDBDefinition.RosterTable.ENTRY_TYPE_GROUP_CHAT) {
                    
                    if (!IMHelper.isGroupIMEnabled(mContext)) {
                        // don't add a chat room if we're not supporting group im
                        sLog.i("Not adding chat room as multi-user chat is disabled: ", jid);
                        // A skipped room stays in clientEntriesSet. If a local row exists for it,
                        // the removal loop below deletes that row and leaves the room. For
                        // example, a stored room JID with group IM turned off ends up deleted.
                        skip = true;
                    } else {
                        // join the chat room so that we get chat packets
                        mGroupChatManager.joinRoomFromRoster(jid);
                    }
                }

                if (!skip) {
                    if (clientEntriesSet.contains(jid)) {
                        createUpdate(operations, jid, entry, presence, entryType);
                        // Removing the matched JID here is what protects this row from the delete
                        // pass that follows.
                        clientEntriesSet.remove(jid);
                    } else {
                        createAdd(operations, jid, entry, presence, entryType);
                    }
                    checkMutualSubscription(entry);
                }
            }

            // remove old entries
            for (String jid : clientEntriesSet) {
                // Leaving a room before its row is deleted keeps GroupChatManager from holding a
                // membership that the local roster no longer shows.
                if (GroupChatManager.isGroupChatRoomId(jid)) {
                    mGroupChatManager.leaveRoom(jid, false);
                }
                operations.add(ContentProviderOperation.newDelete(IMUtils.getRosterUri(jid))
                               .build());
            }
            // Only set when the local query succeeded. On a null cursor the method returns an
            // empty list and the flag stays false, so the next entriesAdded tries a full
            // initialization again.
            mRosterInitialized = true;
        } else {
            sLog.e("Failed to query local content provider for roster entries");
        }
        return operations;
    }

    /**
     * A null JID or any JID without an available presence gives ENTRY_TYPE_INDIVIDUAL_IM, and a
     * room JID gives ENTRY_TYPE_GROUP_CHAT. Otherwise each available presence's resource decides,
     * and the loop stops at the first result that is not LSM_WITH_IM. For example, with resources
     * "aux_client" then "phone", the first sets LSM_WITH_IM and the loop continues; the second
     * sets INDIVIDUAL_IM and ends it. A contact seen only as "aux_client" stays LSM_WITH_IM.
     */
    private int calculateEntryType(String jid) {
        int entryType = IMDBDefinition.RosterTable.ENTRY_TYPE_INDIVIDUAL_IM;

        if (jid != null) {
            if (GroupChatManager.isGroupChatRoomId(jid)) {
                entryType = IMDBDefinition.RosterTable.ENTRY_TYPE_GROUP_CHAT;
            } else {
                // Roster presences are looked up by bare JID, so any resource is stripped before
                // the roster is queried.
                jid = IMUtils.bareJid(jid);

                // work out what kind of contact they are
                entryType = IMDBDefinition.RosterTable.ENTRY_TYPE_INDIVIDUAL_IM;

                Roster roster = mConnection.getRoster();
                Iterator<Presence> presences = roster.getPresences(jid);
                while (presences.hasNext()) {
                    Presence presence = presences.next();
                    // Unavailable presences are ignored and leave the current type unchanged.
                    if (presence.getType() != Presence.Type.unavailable) {

                        // the resource of the sender decides the entry type
                        String resource = IMUtils.bareResource(presence.getFrom());
                        if (resource != null) {
                            if (resource.equals(RESOURCE_LSM_NO_IM)) {
                                entryType = IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_NO_IM;
                            } else if (resource.equals(RESOURCE_LSM_WITH_IM)) {
                                entryType = IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_WITH_IM;
                            } else {
                                entryType = IMDBDefinition.RosterTable.ENTRY_TYPE_INDIVIDUAL_IM;
                            }

                        } else {
                            entryType = IMDBDefinition.RosterTable.ENTRY_TYPE_INDIVIDUAL_IM;
                        }

                        // only keep looking while we have seen aux_client resources
                        if (entryType == IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_NO_IM ||
                            entryType == IMDBDefinition.RosterTable.ENTRY_TYPE_INDIVIDUAL_IM) {
                            break;
                        }
                    }
                }
            }
        }
        return entryType;
    }

    /**
     * The update is keyed by the per-JID roster URI and rewrites every stored column except user.
     * The stored status is 1 while a subscription is pending and 0 otherwise. The type and
     * presence_type columns hold enum ordinals.
     */
    private void createUpdate(ArrayList<ContentProviderOperation> operations,
                              String jid,
                              RosterEntry entry,
                              Presence presence,
                              int entryType) {
        operations.add(ContentProviderOperation.newUpdate(IMUtils.getRosterUri(jid))
                     .withValue("name",
                                entry.getName())
                     .withValue("status",
                                mapRosterItemStatus(entry.isSubscriptionPending()))
                     .withValue("type",
                                entry.getType().ordinal())
                     .withValue("presence_type",
                                presence.getType().ordinal())
                     .withValue("presence_mode",
                                mapPresenceMode(presence.getMode()))
                     .withValue("presence_status", presence.getStatus())
                     .withValue("entry_type", entryType)
                     .build());
    }

    private void createAdd(ArrayList<ContentProviderOperation> operations,
                           String jid,
                           RosterEntry entry,
                           Presence presence,
                           int entryType) {
        // The insert also writes the user column, since inserts go to the table URI rather than a
        // per-JID URI. It has the same column set as createUpdate otherwise.
        operations.add(ContentProviderOperation.newInsert(IMProvider.ROSTER_CONTENT_URI)
                    .withValue("name", entry.getName())
                    .withValue("status",
                               mapRosterItemStatus(entry.isSubscriptionPending()))
                    .withValue("type", entry.getType().ordinal())
                    .withValue("user", jid)
                    .withValue("presence_type",
                               presence.getType().ordinal())
                    .withValue("presence_mode",
                               mapPresenceMode(presence.getMode()))
                    .withValue("presence_status", presence.getStatus())
                    .withValue("entry_type", entryType)
                    .build());
    }

    /**
     * The first call after a connection change replaces the whole local roster
     * with the server roster; later calls add or update only the given entries.
     */
    @Override
    public void entriesAdded(Collection<String> addresses) {
        // Any Throwable from building or applying the batch is logged and swallowed, because this
        // runs as a Smack roster callback.
        try {
            // do each group as a batch
            ArrayList<ContentProviderOperation> operations = null;
            Roster roster = mConnection.getRoster();
            if (!mRosterInitialized) {
                // During a full initialization the addresses argument is not read: the whole
                // server roster is reconciled instead.
                operations = initializeRoster(roster);
            } else {
                operations = new ArrayList<ContentProviderOperation>(addresses.size());
                sLog.i("Roster entriesAdded ", addresses.size());
                sLog.d("roster entry count ", roster.getEntryCount());
                for (String jid : addresses) {
                    sLog.d("added ", jid);
                    RosterEntry entry = roster.getEntry(jid);
                    Presence presence = roster.getPresence(jid);
                    int entryType = calculateEntryType(presence.getFrom());

                    sLog.d(" entry ", entry, " subscriptionPending=",
                            entry.isSubscriptionPending(), " type=", entry.getType());

                    sLog.d(" presence ", presence, " type=", presence.getType(), " mode=", presence.getMode(),
                              " status=", presence.getStatus(), " entryType=", entryType);

                    boolean skip = false;
                    if (entryType == IMDBDefinition.RosterTable.ENTRY_TYPE_GROUP_CHAT) {
                        // don't add group chat rooms to roster unless we have group chat enabled
                        if (!IMHelper.isGroupIMEnabled(mContext)) {
                            sLog.i("Not adding chat room as multi-user chat is disabled: ", jid);
                            skip = true;
                        } else {
                            mGroupChatManager.joinRoomFromRoster(jid);
                        }
                    }

                    if (!skip) {
                        // Each address checks the local table separately, so one query per JID is
                        // issued before the batch is built.
                        if (IMUtils.hasRosterEntry(mContext, jid)) {
                            createUpdate(operations, jid, entry, presence, entryType);
                        } else {
                            createAdd(operations, jid, entry, presence, entryType);
                        }
                        checkMutualSubscription(entry);
                    } else {
                        // delete any existing roster entry for a skipped contact
                        operations.add(
                                ContentProviderOperation.newDelete(IMUtils.getRosterUri(jid))
                                                        .build());
                    }
                    // A pending roster request row from this user is removed immediately, outside
                    // the batch, once the contact appears in the roster.
                    deleteRosterRequest(entry.getUser());
                }
            }

            try {
                ContentProviderResult[] results =
                        mContext.getContentResolver().
                                 applyBatch("com.cysadex.cp.Gamma.im", operations);
                IMUtils.logBatchUpdateResults(sLog, results);
            } catch (RemoteException e) {
                sLog.exception("failed to add roster entries", e);
            } catch (OperationApplicationException e) {
                sLog.exception("failed to add roster entries", e);
            }

            // IMContactManager receives the live Smack roster rather than the local table.
            mIMContactManager.onChange(roster);
            mIMNotification.showRosterNotification(true);

        } catch (Throwable t) {
            sLog.exception("failed to add", t);
        }
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
        sLog.i("Roster entriesDeleted ", addresses.size());

        // do each group as a batch
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>(addresses.size());
        // remove all roster entries
        for (String jid : addresses) {
            Uri uri = IMUtils.getRosterUri(jid);

            if (GroupChatManager.isGroupChatRoomId(jid)) {
                mGroupChatManager.leaveRoom(jid, false);
            }

            sLog.i("deleted ", jid, " uri ", uri);
            operations.add(ContentProviderOperation.newDelete(uri).build());
        }

        // apply the operations
        try {
            ContentProviderResult[] results =
                    mContext.getContentResolver().applyBatch("com.cysadex.cp.Gamma.im", operations);
            IMUtils.logBatchUpdateResults(sLog, results);
        } catch (RemoteException e) {
            sLog.exception("failed to delete roster entries", e);
        } catch (OperationApplicationException e) {
            sLog.exception("failed to delete roster entries", e);
        }
        mIMContactManager.onChange(mConnection.getRoster());
        mIMNotification.showRosterNotification(false);
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
        sLog.i("Roster entriesUpdated ", addresses.size());

        try {
            // do each group as a batch
            ArrayList<ContentProviderOperation> operations =
                    new ArrayList<ContentProviderOperation>(addresses.size());
            // update all roster entries
            Roster roster = mConnection.getRoster();
            for (String jid : addresses) {
                sLog.d("updated ", jid);
                RosterEntry entry = roster.getEntry(jid);

                sLog.d(" entry ", entry, " subscriptionPending=",
                        entry.isSubscriptionPending(), " type=", entry.getType());

                if (GroupChatManager.isGroupChatRoomId(jid)) {
                    if (IMHelper.isGroupIMEnabled(mContext)) {
                        mGroupChatManager.joinRoomFromRoster(jid);
                    } else {
                        sLog.i("Not rejoining chat room as multi-user chat is disabled: ", jid);
                    }
                }

                String name = entry.getName();

                sLog.i("Entry updated: ", jid, " ", name);

                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newUpdate(IMUtils.getRosterUri(jid))
                            .withValue("status",
                                       mapRosterItemStatus(entry.isSubscriptionPending()))
                            .withValue("type",
                                       entry.getType().ordinal());

                // only overwrite the stored name when the update carries one
                if (name != null) {
                    builder.withValue("name", name);
                }

                operations.add(builder.build());

                checkMutualSubscription(entry);
            }
            try {
                ContentProviderResult[] results =
                        mContext.getContentResolver().
                               applyBatch("com.cysadex.cp.Gamma.im", operations);
                IMUtils.logBatchUpdateResults(sLog, results);
            } catch (RemoteException e) {
                sLog.exception("failed to update roster entries", e);
            } catch (OperationApplicationException e) {
                sLog.exception("failed to update roster entries", e);
            }
            // Only reached when the whole loop succeeded. The notification below is shown even
            // when an exception skipped this call.
            mIMContactManager.onChange(roster);
        } catch (Exception e) {
            sLog.w("failed to update roster entries", e);
        }
        // Shown whether or not the update succeeded, because it is outside the try block.
        mIMNotification.showRosterNotification(true);
    }

    /**
     * Walks every presence the roster holds for the JID and keeps the one whose mapped level ranks
     * highest. The order is undefined, offline, away, online, meeting, on phone, busy, then DND.
     * The comparison is strict, so on a tie the first presence seen wins. For example, with away
     * (2) and online (3), the online presence is returned. Levels outside the list rank -1, which
     * never beats the starting rank, so the result stays null if only such levels occur.
     */
    private Presence getBestPresence(String jid) {

        Roster roster = mConnection.getRoster();
        Iterator<Presence> presences = roster.getPresences(jid);
        Presence best = null;
        int rank = -1;
        if (presences != null) {
            StringBuilder tempStates = new StringBuilder();
            while (presences.hasNext()) {
                Presence presence = presences.next();

                PresenceLevel presenceLevel = IMUtils.mapPresence(presence.getType(),
                                                                  presence.getMode(),
                                                                  presence.getStatus());

                // rank the presence levels; the highest ranked presence wins
                int thisRank = 0;
                if (presenceLevel == PresenceLevel.PRESENCE_UNDEFINED) {
                    thisRank = 0;
                } else if (presenceLevel == PresenceLevel.PRESENCE_OFFLINE) {
                    thisRank = 1;
                } else if (presenceLevel == PresenceLevel.PRESENCE_AWAY) {
                    thisRank = 2;
                } else if (presenceLevel == PresenceLevel.PRESENCE_ONLINE) {
                    thisRank = 3;
                } else if (presenceLevel == PresenceLevel.PRESENCE_MEETING) {
                    thisRank = 4;
                } else if (presenceLevel == PresenceLevel.PRESENCE_ONPHONE) {
                    thisRank = 5;
                } else if (presenceLevel == PresenceLevel.PRESENCE_BUSY) {
                    thisRank = 6;
                } else if (presenceLevel == PresenceLevel.PRESENCE_DND) {
                    thisRank = 7;
                } else {
                    thisRank = -1;
                }

                // tempStates only gathers the mapped levels for the log line below and has no
                // effect on the result.
                if (tempStates.length() > 0) {
                    tempStates.append(", ");
                }
                tempStates.append(presenceLevel);

                if (thisRank > rank) {
                    rank = thisRank;
                    best = presence;
                }
            }

            sLog.i("Selected presence ", best, " for ", jid, " from ", tempStates);
        }
        return best;
    }

    @Override
    public void presenceChanged(Presence presence) {
        // Presence updates from room JIDs are ignored. For a contact, the best available presence
        // is written to the roster row together with the entry type. A vCard avatar is fetched
        // when the presence advertises a vCard update or when no avatar hash has been stored.
        // Failures are logged rather than thrown back into Smack.
        sLog.e("updating presence");
        try {
            String from = presence.getFrom();

            if (!GroupChatManager.isGroupChatRoomId(from)) {
                // first off, get the best presence for this user and store that in the db
                String jid = StringUtils.parseBareAddress(from);
                // Passed the full sender address. This relies on the roster resolving presences by
                // its bare part.
                Presence best = getBestPresence(from);
                PresenceLevel presenceLevel = IMUtils.mapPresence(best.getType(),
                                                                  best.getMode(),
                                                                  best.getStatus());
                // The level is turned into a numeric presence type that depends on the contact's
                // entry type, and the bare address from the split is pushed to favourites. That
                // use case runs on the io scheduler with errors swallowed, and nothing waits for
                // it.
                int presenceType = presenceLevel.getLevel(calculateEntryType(jid));

                updateFavouritePresenceUseCase.execute(from.split("/")[0], presenceType)
                        .subscribeOn(Schedulers.io())
                        .onErrorComplete()
                        .subscribe();

                ContentValues value = new ContentValues(7);
                value.put("entry_type", calculateEntryType(jid));
                value.put("presence_type", best.getType().ordinal());
                value.put("presence_mode", mapPresenceMode(best.getMode()));
                value.put("presence_status", best.getStatus());

                // reload the avatar when the presence announces a vCard update
                // or no avatar hash has been stored yet
                String oldAvatarHash =
                        Constants.getString(mContext, "avatarHash", "");
                // The hash read here comes from the shared "avatarHash" preference. While it is
                // empty, every presence from any contact triggers a vCard load.
                boolean needUpdate =
                        (presence.getExtension("vcard-temp:x:update") != null)
                        || Strings.isEmpty(oldAvatarHash);

                if (needUpdate) {
                    try {
                        VCard vcard = new VCard();
                        vcard.load(mConnection, jid);
                        String avatarHash = vcard.getAvatarHash();

                        // prefer the avatar hash advertised in the presence, if any
                        if (presence.getExtension("vcard-temp:x:update") != null) {
                            // The photo value advertised in the presence extension replaces the
                            // hash computed from the loaded vCard.
                            avatarHash = ((DefaultPacketExtension) presence.getExtension(
                                    "vcard-temp:x:update"))
                                    .getValue("photo");
                        }

                        // Nothing is written for avatar or name unless there is a non-empty hash
                        // that differs from the stored one. This prevents every repeated presence
                        // from rewriting the avatar.
                        if (avatarHash != null && !avatarHash.isEmpty()
                                && !avatarHash.equals(oldAvatarHash)) {

                            String nickName = vcard.getField("FN");
                            if (!Strings.isEmpty(nickName)) {
                                value.put("name", nickName);
                            }

                            byte[] avatarData = vcard.getAvatar();
                            // An empty byte array is turned into null so the avatar column and the
                            // contact manager see no image rather than a zero-length one.
                            if (avatarData != null && avatarData.length == 0) {
                                sLog.i("No avatar in state ", best);
                                avatarData = null;
                            }

                            String oldSelfHash =
                                    Constants.getString(mContext, "avatarHash",
                                                        "");
                            // Only for our own bare JID: the image is written to a file under the
                            // app files directory, named from the content hash of the bytes, and
                            // its path and hash are saved in preferences. This stored hash is what
                            // later presences compare against.
                            if (StringUtils.parseBareAddress(mConnection.getUser())
                                    .equals(jid) && !avatarHash.equals(oldSelfHash)) {
                                // our own avatar has changed, so store it locally
                                File avatarFile = FileUtils.writeToFile(
                                        avatarData,
                                        mContext.getFilesDir().toString()
                                                + Arrays.hashCode(avatarData));
                                Constants.putString(
                                        mContext, "avatarPath", avatarFile.toString());
                                Constants.putString(
                                        mContext, "avatarHash", avatarHash);
                            }

                            value.put("avatar", avatarData);
                            value.put("avatar_hash", avatarHash);

                            // update the contact's avatar in the gui
                            mIMContactManager.onReceiveAvatar(jid, avatarData);
                            // Sent after the contact manager has the new bytes so that cached
                            // images are cleared only once the replacement exists.
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                                    new Intent(IM_CLEAR_IMAGE_CACHE_ACTION));
                        }
                    } catch (Exception e) {
                        sLog.e("Failed to compare logHasher ", e.getMessage());
                    }
                }

                // The update is addressed by the full sender address, and the number of rows
                // changed is only logged.
                Uri uri = IMUtils.getRosterUri(from);
                int count =
                        mContext.getContentResolver().update(uri, value, null, null);
                sLog.d("presenceChanged - updated ", count);
            }
        } catch (Exception e) {
            sLog.exception("error handling presence change", e);
        }
    }

    /**
     * Change your avatar.
     *
     * @param avatarFile the new avatar file
     * @throws XMPPException XMPPException
     * @throws MalformedURLException MalformedURLException
     */
    public void changeAvatar(File avatarFile)
            throws XMPPException, MalformedURLException {

        // Loads our own vCard first so that the other fields are kept when it is saved back. A 503
        // from the server is tolerated and the save then starts from an empty vCard; any other
        // XMPP error is rethrown.
        VCard vCard = new VCard();
        try {
            sLog.i("Attempt to load vCard from server");
            vCard.load(mConnection);
        } catch (XMPPException e) {
            if (e.getXMPPError().getCode() == 503) {
                sLog.i("Received a 503 error code from the XMPP server");
            } else {
                sLog.i("Received an XMPP error code from the server that wasn't a 503");
                throw e;
            }
        }

        // The avatar is read from the file URL. Its hash is then placed in a vCard-update
        // extension attached to the vCard before saving.
        vCard.setAvatar(avatarFile.toURL());

        DefaultPacketExtension vCardUpdatePacketExtension =
                new DefaultPacketExtension("x", "vcard-temp:x:update");
        vCardUpdatePacketExtension.setValue("photo",
                                            vCard.getAvatarHash());
        vCard.addExtension(vCardUpdatePacketExtension);
        // Save avatarHash to vCard tag in xmpp
        vCard.save(mConnection);

        // Add packet extension, notify other device we change the avatar
        Presence presence = new Presence(Presence.Type.available);
        // Broadcasting an available presence that carries the same photo hash is what makes other
        // sessions' presenceChanged fetch the new vCard.
        presence.addExtension(vCardUpdatePacketExtension);

        mConnection.sendPacket(presence);
    }

    /**
     * Removes the contact from the server roster if an entry exists, then deletes its local roster
     * row and its chat conversation. Any exception, or the absence of a connection, gives
     * ERROR_UNABLE_TO_CONTACT_SERVER. The notification update and the group contact cleanup below
     * still run in every case.
     */
    public ChatConnectionResult removeFromRoster(String jid) {

        sLog.i("removeFromRoster ", jid);

        ChatConnectionResult success = ChatConnectionResult.SUCCESS;

        if (mConnection != null) {
            Roster roster = mConnection.getRoster();

            RosterEntry entry = roster.getEntry(jid);

            try {
                if (entry != null) {
                    roster.removeEntry(entry);
                }

                ContentResolver cr = mContext.getContentResolver();
                Uri uri = IMUtils.getRosterUri(jid);
                int deleted = cr.delete(uri, null, null);
                sLog.d("removeFromRoster ", uri, " deleted ", deleted);

                uri = IMUtils.getChatUriForConversation(jid);
                deleted = cr.delete(uri, null, null);
                sLog.d("removeFromRoster chats ", uri, " deleted ", deleted);

            } catch (Exception e) {
                sLog.i("Failed to remove roster entry for ", jid, e);
                success = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
            }
        } else {
            sLog.w("Unable to remove ", jid, " from the roster due to no connection");
            success = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
        }

        mIMNotification.showRosterNotification(false);

        // Remove jid from any existing group contacts.
        GroupContactManager.removeContactFromAllGroupContacts(mContext, jid);

        return success;
    }

    /**
     * This function needs to be called as part of the very
     * first smack initialisation.
     */
    public void smackInit() {
        // Sets Smack's static default subscription mode, so it must run before the roster it is
        // meant to govern is created. With accept_all Smack answers subscribe requests itself,
        // which is why setConnection then adds no packet listener.
        Roster.setDefaultSubscriptionMode(mIMSystem.shouldAutoAcceptRosterEntries() ? Roster.SubscriptionMode.accept_all : Roster.SubscriptionMode.manual);
    }

    /**
     * Respond to a subscription request
     *
     * @param accept should this subscription be accepted or rejected
     * @param to the entity which sent the original subscription request.
     * @param nick the nickname supplied with the request, if any
     */
    private void respondToSubscription(boolean accept, final String to, final String nick)
    {
        // Accepting first adds the requester to our roster, when they are missing or nameless and
        // the request carries a nick, and only then sends the subscribed reply. Rejecting only
        // sends unsubscribed. The roster add asks for no subscription of its own.
        Roster roster = mConnection.getRoster();
        RosterEntry existingRosterEntry = roster.getEntry(to);

        // If we are accepting this roster request and it's from someone who isn't
        // already a contact, or who is a contact without a name while the request
        // carries one, add them to the roster before accepting the request.
        if (accept && (existingRosterEntry == null ||
                        (!Strings.isEmpty(nick) && Strings.isEmpty(existingRosterEntry.getName())))) {
            addToRoster(to, nick, false);
        }

        sendPresence(to, accept ? Presence.Type.subscribed : Presence.Type.unsubscribed);
    }

    private void sendPresence(String to, Presence.Type type) {
        Presence response = new Presence(type);
        response.setTo(to);
        mConnection.sendPacket(response);
    }

    /**
     * Records an incoming subscription request as a conversation item so the UI can show it,
     * unless the JID is already in the roster. The query looks for an existing unacknowledged item
     * matching the fixed selection, and a repeat of such a request writes nothing.
     */
    private void addRosterRequest(String remoteJid, String nick) {
        if (mConnection.getRoster().contains(remoteJid)) {
            sLog.i("roster already contains ", remoteJid);
        } else {
            ContentResolver cr = mContext.getContentResolver();
            Uri uri = IMUtils.getChatUriForConversation(remoteJid);
            String[] projection = new String[] { "remote_jid",
                                                 "dir",
                                                 "type",
                                                 "acked" };
            String selection = "remote_jid = ? AND "
                               + "dir = '2' AND "
                               + "type = '2' AND "
                               + "acked = '0'";

            Cursor c = ManagedCursor.query(cr, uri, projection, selection,
                                           new String[] { remoteJid }, null);
            try {
                if (c != null && c.getCount() == 0) {
                    sLog.i("Got new roster request for jid ", remoteJid);
                    ContentValues values = new ContentValues(6);
                    values.put("remote_jid", remoteJid);
                    values.put("conversation_id", remoteJid);
                    values.put("dir", IMDBDefinition.ItemTable.DIRECTION_RECEIVED);
                    values.put("date", System.currentTimeMillis());
                    values.put("type", IMDBDefinition.ItemTable.TYPE_ROSTER_REQUEST);
                    values.put("acked", IMDBDefinition.ItemTable.ACK_NO);
                    values.put("nick", nick);
                    // The update runs first, so an earlier request row for this conversation that
                    // matches the type selection is reused. A new row is inserted only when the
                    // update changes nothing.
                    if (mContext.getContentResolver().update(uri, values, "type = 2", null)
                            == 0) {
                        mContext.getContentResolver().insert(uri, values);
                    }
                } else {
                    sLog.i("Got repeated roster request for jid ", remoteJid);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Room JIDs never have roster requests, so they are skipped. For others, every roster-request
     * item in the conversation is deleted, and the notification is hidden only if at least one row
     * was removed.
     */
    private void deleteRosterRequest(String jid) {
        if (!GroupChatManager.isGroupChatRoomId(jid)) {
            sLog.i("deleteRosterRequest for: ", jid);
            ContentResolver cr = mContext.getContentResolver();
            Uri uri = IMUtils.getChatUriForConversation(jid);
            // delete earlier roster requests from same jid
            int rowsDeleted = cr.delete(uri,
                             "type=?",
                             new String[] { String.valueOf(IMDBDefinition.ItemTable.TYPE_ROSTER_REQUEST) });
            // if a roster request was actually deleted, hide the notification
            if (rowsDeleted != 0) {
                mIMNotification.showRosterNotification(false);
            }
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // The cast holds because setConnection registers this listener with a Presence type
        // filter.
        Presence presence = (Presence)packet;
        String jid = presence.getFrom();

        String nick = null;
        final PacketExtension nickPacketExtension =
            presence.getExtension("nick", "http://jabber.org/protocol/nick");
        if (nickPacketExtension instanceof Nick)
        {
            nick = ((Nick)nickPacketExtension).getName();
        }

        Presence.Type type = presence.getType();

        // If we are being added then automatically add them, if they're in the
        // same domain as us. Otherwise, only add them if the user does so
        // manually.
        if (type == Presence.Type.subscribe)
        {
            // Check if the calling subscriber is in the same domain as the mailbox.
            boolean sameDomain = false;
            PPSData ppsData = SipStore.getInstance(mContext).getPPSData();
            if (IMHelper.isCommPortalProvisioningMethod(ppsData) &&
                jid.endsWith("@" + ppsData.mImDomain))
            {
                sameDomain = true;
            }

            if (sameDomain) {
                sLog.i("Auto accepting roster request in same domain ", jid);
                try {
                    // Exceptions from the automatic accept are logged so the packet listener keeps
                    // running.
                    respondToSubscription(true, jid, nick);
                } catch (Exception e) {
                    sLog.exception("failed to accept roster request", e);
                }
            } else {

                sLog.i("add roster request ", jid);
                // record the chat request
                addRosterRequest(jid, nick);
                mIMNotification.showRosterNotification(true);
            }
        } else if (type == Presence.Type.unsubscribe) {
            // The contact's unsubscribe is answered and mirrored in full: the pending request, the
            // roster entry, the local rows and, through AccessionService, the conversation are all
            // removed.
            sLog.i("remove roster request ", jid);
            // Respond and delete any roster request
            sendPresence(jid, Presence.Type.unsubscribed);
            deleteRosterRequest(jid);
            removeFromRoster(jid);
            mContext.startService(
                    new Intent(mContext, AccessionService.class)
                            .setAction("com.cysadex.cp.Gamma.im.action.DELETE_CONVERSATION")
                            .putExtra("conversation ids", new String[] {jid}));
            mIMNotification.showRosterNotification(false);
        } else if (type == Presence.Type.subscribed || type == Presence.Type.unsubscribed) {
            // Make our subscription state with this contact match theirs.
            RosterEntry existingRosterEntry = mConnection.getRoster().getEntry(jid);
            if (existingRosterEntry != null) {
                RosterPacket.ItemType subscriptionState = existingRosterEntry.getType();
                boolean subscribed = (type == Presence.Type.subscribed);
                // The reply is sent only when our side differs from theirs. For example, an entry
                // in state "to" that receives subscribed sends subscribed back, while an entry
                // already in "both" sends nothing. For unsubscribed, any state other than "none"
                // is answered.
                if (subscribed && subscriptionState != RosterPacket.ItemType.both ||
                    !subscribed && subscriptionState != RosterPacket.ItemType.none) {
                    sLog.i("Making subscription state with ", jid,
                            " match, state currently ", subscriptionState);
                    sendPresence(jid, type);
                } else {
                    sLog.i("Already have matching mutual subscription state of ",
                            subscribed ? "subscribed" : "not subscribed", " with ", jid);
                }
            } else {
                sLog.w("Failed to find roster entry for ", jid);
            }
        } else if (type == Presence.Type.error) {
            XMPPError error = presence.getError();
            sLog.w("Error detected in presence request ", error);
            ToastDisplayer displayer = new ToastDisplayer(mContext);
            displayer.showToast(R.string.chat_roster_error, error.toString(), 0, 0, Toast.LENGTH_SHORT);
            // Every error presence shows a short toast with the error text. Only errors of type
            // CANCEL also discard the stored roster request for that sender.
            if (error.getType() == XMPPError.Type.CANCEL) {
                sLog.i("Cancel presence subscription for ", jid);
                deleteRosterRequest(jid);
            }
        }
    }

    /**
     * Reads the bundle keys "remote jid", "nick" and "response"; a missing response reads as false
     * and so rejects. The stored request is deleted only after the reply is sent, so if sending
     * throws the request stays and the result is ERROR_UNABLE_TO_CONTACT_SERVER.
     */
    public ChatConnectionResult sendRosterResponse(Bundle args) {
        ChatConnectionResult success = ChatConnectionResult.SUCCESS;
        String remoteJid = args.getString("remote jid");

        String nick = args.getString("nick");
        boolean response = args.getBoolean("response");

        sLog.i("sendRosterResponse accept:", response);
        try {
            respondToSubscription(response, remoteJid, nick);
            deleteRosterRequest(remoteJid);
        } catch (Exception e) {
            success = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
        }

        return success;
    }

    /**
     * Creates a roster entry or renames an existing one. Nothing is sent when the entry already
     * has the same name. A failure on the server call, or having no connection, gives
     * ERROR_UNABLE_TO_CONTACT_SERVER.
     */
    public ChatConnectionResult addToRoster(String jid, String nick, boolean requestSubscription) {
        sLog.i("addToRoster ", jid, " as ", nick);

        ChatConnectionResult success = ChatConnectionResult.SUCCESS;

        if (mConnection != null) {
            Roster roster = mConnection.getRoster();

            // Default to username if no nickname provided
            if (Strings.isEmpty(nick)) {
                // An empty nick falls back to the local part of the JID. For example, "bob@host"
                // becomes "bob".
                nick = StringUtils.parseName(jid);
            }

            // Get the entry if it exists so we can determine whether to call
            // setName() or createEntry().
            RosterEntry existingRosterEntry = roster.getEntry(jid);

            // create or modify roster entry if the nickname has changed.
            if (existingRosterEntry == null || !nick.equals(existingRosterEntry.getName())) {
                try {
                    String group = null;
                    if (existingRosterEntry == null) {
                        // New entries are put in a group named after the account display name of
                        // the stored mailbox. Without the account interface the group stays null.
                        AccountManagementInterface api = mContext.getAccountManagementInterface();

                        // Use the account display name as group name
                        if (api != null) {
                            String displayName = api.getDisplayName(MailboxId.getFromSharedPrefs(mContext));
                            group = displayName;
                        }
                        // Create a suitable roster entry with chosen nickname.
                        roster.createEntry(jid, nick, null, group, requestSubscription);
                        sLog.i("Added ", jid, " to the roster as ", nick);
                    } else {
                        // change the name of the contact
                        existingRosterEntry.setName(nick);
                        sLog.i("Set ", nick, " in the roster for ", jid);
                    }
                } catch (Exception e) {
                    sLog.w("Failed to add roster entry for ", jid, " ", " as ", nick,
                            " due to ", e);
                    success = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                }
            }
        } else {
            sLog.w("Unable to add ", jid, " to the roster as ", nick, " due to no connection");
            success = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
        }

        return success;
    }

    /**
     * Marks every unacknowledged conversation row matching the type selection as acknowledged in
     * one update, then hides the notification.
     */
    public void acknowledgeRosterRequests() {
        ContentResolver cr = mContext.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("acked", IMDBDefinition.ItemTable.ACK_YES);
        cr.update(IMProvider.CONVERSATION_CONTENT_URI,
                values,
                "acked = 0 and " +
                "type = 2",
                null);
        mIMNotification.showRosterNotification(false);
    }

    /**
     * Find a valid resource for a client to direct their file transfer request
     * to. Inputs are the remote jid that an attempt is directed at, which may
     * not be a valid resource, and optionally a suggested resource. If that is
     * null or it doesn't support file transfer we'll pick the first one that
     * does according to our presence data.
     *
     * @param remoteJid remote jid the file request has been sent to
     * @param preferredResource resource already selected, if any
     * @return valid resource on remote to use when we send request
     */
    String findFileTransferResource(String remoteJid, String preferredResource) {
        sLog.i("findFileTransferResource remoteJid: ", remoteJid,
               ", preferred: ", preferredResource);
        // The remote JID itself is the fallback result when no ServiceDiscoveryManager exists for
        // the connection.
        String detectedResource = remoteJid;
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(mConnection);
        if (sdm == null) {
            sLog.e("SDM for ", mConnection, " was null");
        } else if (preferredResource != null && supportsFileTransfer(preferredResource, sdm)) {
            sLog.i("Preferred resource supports file transfer");
            detectedResource = preferredResource;
        } else {
            // Try and find something that might actually work for file transfer
            Roster roster = mConnection.getRoster();
            Iterator<Presence> presences = roster.getPresences(remoteJid);
            if (presences != null) {
                StringBuilder sb = new StringBuilder("Presences for " + remoteJid + ":");
                while (presences.hasNext()) {
                    Presence presence = presences.next();
                    sb.append("\n  " + presence.getFrom() + " : " + presence.getType());
                    // Each presence sender is tried in turn, and the loop stops at the first one
                    // that supports file transfer. If none does, the sender of the last presence
                    // examined is still returned. Only when there are no presences does the result
                    // stay the bare remote JID.
                    detectedResource = presence.getFrom();
                    if (supportsFileTransfer(detectedResource, sdm)) {
                        break;
                    }
                }
                sLog.i(sb.toString());
            }
        }
        // The message choice compares by value with TextUtils.equals, which also handles null.
        String result = TextUtils.equals(detectedResource, remoteJid)
                ? "Found no resources that support file transfer, returning "
                : "Returning best resource for file transfer: ";
        sLog.i(result, detectedResource);
        return detectedResource;
    }

    /**
     * Query whether the specified resource supports file transfer.
     *
     * @param resource resource to ask about
     * @param sdm ServiceDiscoveryManager to ask
     * @return true if the resource supports file transfer
     */
    private boolean supportsFileTransfer(String resource, ServiceDiscoveryManager sdm) {
        // Asks the resource for its disco#info. It needs both the stream-initiation feature and
        // its file-transfer profile, because either one alone is not enough to start a transfer. A
        // discovery error counts as not supported.
        boolean fileTransfer = false;
        try {
            DiscoverInfo info = sdm.discoverInfo(resource);
            sLog.i("Discovered info for ", resource, ":\n  ", info.toXML());
            if (info.containsFeature("http://jabber.org/protocol/si")
                && info.containsFeature("http://jabber.org/protocol/si/profile/file-transfer")) {
                fileTransfer = true;
            } else {
                sLog.d("Resource ", resource, " does not support file transfer");
            }
        } catch (XMPPException e) {
            sLog.e("Failed to get info for ", resource, " ", e);
        }
        return fileTransfer;
    }

    /**
     * Maps the pending-subscription flag to the stored status column: 1 while pending, 0
     * otherwise.
     */
    private int mapRosterItemStatus(boolean pending) {
        return pending ? 1 : 0;
    }
}
