package com.cysadex.im;

import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.SipStore;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.engine.AccessionService;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.launcher.frontend.LauncherActivity;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * A set of utility functions for use in the IM code.
 */
public class IMUtils
{
    /**
     * Each read copies at most 64 KiB (65536 bytes) into the buffer in copyFileFromInputStream.
     */
    public  static final int     FILE_READING_BUFFER_SIZE = 65536;

    private static final Logger  sLog                     = new Logger(IMUtils.class);

    /**
     * Group 1 is the optional user part before "@", group 2 the domain, and group 3 the resource
     * after "/", which may be empty.
     */
    private static final Pattern sXmppAddressPattern      =
        Pattern.compile("^(?:([^@/<>'\"]+)@)?([^@/<>'\"]+)(?:/([^<>'\"]*))?$");

    private IMUtils()
    {
    }

    /**
     * @param jid the full or bare jid
     * @return the bare jid, in lower case
     */
    public static String bareJid(String jid)
    {
        // Lower-casing with a fixed English locale keeps the result the same whatever the device
        // locale, so stored bare JIDs compare consistently.
        return StringUtils.parseBareAddress(jid).toLowerCase(Locale.ENGLISH);
    }

    public static String bareResource(String resource)
    {
        return StringUtils.parseResource(resource).toLowerCase(Locale.ENGLISH);
    }

    private static String encodedJid(String jid)

    {
        // The bare JID is encoded so it forms a single path segment; for example "@" becomes
        // "%40".
        return Uri.encode(bareJid(jid));

    }

    /**
     * @param jid the jid to start the chat with
     * @return a Uri that can be queried for the chat details of the chat with a
     *         user
     */
    public static Uri getChatUri(String jid)
    {
        return Uri.withAppendedPath(IMProvider.CONTACT_HISTORY_CONTENT_URI, encodedJid(jid));
    }

    /**
     * @param jid the jid to get the chat details for
     * @param id the ID for a specific message/chat details entry
     * @return a Uri that can be queried for the chat details of the chat with a
     *         user
     */
    public static Uri getChatUri(String jid, long id)
    {
        return ContentUris.withAppendedId(getChatUri(jid), id);
    }

    public static Uri getChatUriForConversation(String conversationId)
    {
        // The ID is appended as already encoded, so it must not contain "/" or other reserved
        // characters.
        return Uri.withAppendedPath(IMProvider.CONVERSATION_CONTENT_URI, conversationId);
    }

    public static Uri getChatUriForConversations(String[] conversationIds)
    {
        // All IDs go into one comma-separated segment, so no ID may itself contain a comma.
        return Uri.withAppendedPath(IMProvider.CONVERSATION_CONTENT_URI,
                                    TextUtils.join(",", conversationIds));
    }

    public static Uri getChatUriForConversationView(String conversationId)
    {
        return Uri.withAppendedPath(IMProvider.GROUP_CHAT_CONVERSATION_VIEW_CONTENT_URI, conversationId);
    }

    public static Uri getChatUriForConversation(String conversationId, long id)
    {
        return ContentUris.withAppendedId(getChatUriForConversation(conversationId), id);
    }

    public static Uri getAttachmentUri(long id)
    {
        return ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI, id);
    }

    public static Uri getAttachmentUriForIm(long id)
    {
        return ContentUris.withAppendedId(IMProvider.ATTACHMENT_FOR_IM_CONTENT_URI, id);
    }

    public static Uri getRosterUri(String jid)
    {
        return Uri.withAppendedPath(IMProvider.ROSTER_CONTENT_URI, encodedJid(jid));
    }

    public static Uri getMessageMapUri(String jid)
    {
        return Uri.withAppendedPath(IMProvider.MESSAGE_MAP_CONTENT_URI, encodedJid(jid));
    }

    /**
     * @param jid the jid to get messages with
     * @return a Uri that can be queried for the chat details of the chat with a
     *         user
     */
    public static Uri getMessageFragmentUri(String jid)
    {
        return Uri.withAppendedPath(IMProvider.MESSAGE_FRAGMENT_CONTENT_URI, encodedJid(jid));
    }

    /**
     * Retrieve the avatar for the given person.
     */
    public static Bitmap getChatContactAvatar(Context ctx, String jid)
    {
        String[] projection = { "avatar" };
        String query = "user=?";
        // The JID is matched against the stored user exactly as given, without bare-JID or
        // lower-case normalisation.
        String[] queryArgs = { jid };

        Cursor c = ManagedCursor.query(ctx.getContentResolver(),
                                       IMProvider.ROSTER_CONTENT_URI,
                                       projection,
                                       query,
                                       queryArgs,
                                       null);

        Bitmap bitmap;
        byte[] data;
        // Returns null when there is no roster row, the avatar blob is null, or the bytes cannot
        // be decoded.
        if ((c != null) && (c.moveToFirst()) && ((data = c.getBlob(0)) != null))
        {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        else
        {
            bitmap = null;
        }
        CloseableUtils.safeClose(c);
        return bitmap;
    }

    public static boolean hasRosterEntry(Context ctx, String jid)
    {
        String[] projection = { "user" };

        Cursor c = ManagedCursor.query(ctx.getContentResolver(),
                                       IMUtils.getRosterUri(jid),
                                       projection);

        // True if the roster query returns at least one row.
        boolean hasEntry = ((c != null) && (c.moveToFirst()));
        CloseableUtils.safeClose(c);
        return hasEntry;
    }

    public static LocalizedPresence getPresence(Context ctx, String jid)
    {
        // Stays null when IM should not be signed in or the roster has no row for this JID.
        LocalizedPresence result = null;

        if (IMHelper.shouldBeSignedIn(ctx, false))
        {
            String[] projection = { "presence_type",
                                    "presence_mode",
                                    "presence_status",
                                    "entry_type" };

            Cursor c = ManagedCursor.query(ctx.getContentResolver(),
                                           IMUtils.getRosterUri(jid),
                                           projection);

            if (c != null)
            {
                if (c.moveToFirst())
                {
                    // Column indexes follow the order of the projection above.
                    result =
                        LocalizedPresence.derivePresence(ctx,
                                                         c.getInt(0),
                                                         c.getInt(1),
                                                         c.getString(2),
                                                         c.getInt(3));
                }

                CloseableUtils.safeClose(c);
            }
        }

        return result;
    }

    public static Map<String, LocalizedPresence> getAllPresence(Context ctx)
    {
        Map<String, LocalizedPresence> result = null;

        if (IMHelper.shouldBeSignedIn(ctx, false))
        {
            String[] projection =
                { "user",
                  "presence_type",
                  "presence_mode",
                  "presence_status",
                  "entry_type"
                };
            // Rows with entry_type 1 are left out of the map.
            String query = "(entry_type<>?)";
            String[] queryArgs = { String.valueOf(IMDBDefinition.RosterTable.ENTRY_TYPE_GROUP_CHAT) };

            Cursor c = ManagedCursor.query(ctx.getContentResolver(),
                                           IMProvider.ROSTER_CONTENT_URI,
                                           projection,
                                           query,
                                           queryArgs,
                                           null);

            if (c != null)
            {
                result = new HashMap<String, LocalizedPresence>(c.getCount());
                while (c.moveToNext())
                {
                    LocalizedPresence presence =
                        LocalizedPresence.derivePresence(ctx,
                                                         c.getInt(1),
                                                         c.getInt(2),
                                                         c.getString(3),
                                                         c.getInt(4));
                    // Keys are the user column exactly as stored in the roster.
                    result.put(c.getString(0), presence);
                }

                CloseableUtils.safeClose(c);
            }
        }

        // Callers always get a map, empty when signed out or when the query fails to return a
        // cursor.
        if (result == null)
        {
            result = new HashMap<String, LocalizedPresence>(0);
        }
        return result;
    }

    /**
     * Given the type, mode, and status for a presence, return the relevant
     * PresenceLevel enum.
     */
    public static PresenceLevel mapPresence(Presence.Type presenceType,
                                            Presence.Mode presenceMode,
                                            String presenceStatus)
    {
        PresenceLevel result = PresenceLevel.PRESENCE_UNDEFINED;
        if (presenceType == Presence.Type.available)
        {
            // In away or xa mode presenceStatus must be non-null, because it is lower-cased here.
            if ((presenceMode == Presence.Mode.away) ||
                (presenceMode == Presence.Mode.xa))
            {
                String status = presenceStatus.toLowerCase(Locale.ENGLISH);
                // Status prefixes are tested in a fixed order and the first match wins, compared
                // case-insensitively.
                if (status.startsWith(PresenceLevel.PRESENCE_ONPHONE.mStatus.toLowerCase(Locale.ENGLISH)))
                {
                    result = PresenceLevel.PRESENCE_ONPHONE;
                }
                else if (status.startsWith(PresenceLevel.PRESENCE_MEETING.mStatus.toLowerCase(Locale.ENGLISH)))
                {
                    result = PresenceLevel.PRESENCE_MEETING;
                }
                else if (status.startsWith(PresenceLevel.PRESENCE_AWAY.mStatus.toLowerCase(Locale.ENGLISH)))
                {
                    result = PresenceLevel.PRESENCE_AWAY;
                }
                else if (status.startsWith(PresenceLevel.PRESENCE_BUSY.mStatus.toLowerCase(Locale.ENGLISH)))
                {
                    result = PresenceLevel.PRESENCE_BUSY;
                }
                else if (presenceMode == Presence.Mode.away)
                {
                    result = PresenceLevel.PRESENCE_AWAY;
                }
                else if (presenceMode == Presence.Mode.xa)
                {
                    // In xa mode, a status starting with the offline text maps to OFFLINE; any
                    // other status maps to BUSY.
                    result = (status.startsWith(PresenceLevel.PRESENCE_OFFLINE.mStatus.toLowerCase(Locale.ENGLISH))) ?
                                                                                                                     PresenceLevel.PRESENCE_OFFLINE :
                                                                                                                     PresenceLevel.PRESENCE_BUSY;
                }
            }
            else if (presenceMode == Presence.Mode.dnd)
            {
                result = PresenceLevel.PRESENCE_DND;
            }
            else
            {
                // Any other mode, including a null mode, counts as online.
                result = PresenceLevel.PRESENCE_ONLINE;
            }
        }
        else
        {
            // Every presence type other than available maps to OFFLINE.
            result = PresenceLevel.PRESENCE_OFFLINE;
        }

        return result;
    }

    public static void highlightEditedText(TextView tv, boolean edited, Typeface typeface)
    {
        tv.setTypeface(typeface, edited ? Typeface.ITALIC : Typeface.NORMAL);
    }

    public static void logBatchUpdateResults(Logger log, ContentProviderResult[] results)
    {
        // Results are only walked when debug logging is on.
        if (log.isLoggingDebug())
        {
            for (ContentProviderResult cpr : results)
            {
                // Insert results carry a URI, while update and delete results carry a row count.
                log.d("result ", (cpr.uri != null) ? cpr.uri : cpr.count);
            }
        }
    }

    /**
     * @param tabId - the Id for the tab itself
     * @returns the intent to call to get to the Chats screen
     */
    public static Intent getChatsIntent(Context ctx, long tabId)
    {
        Intent intent = LauncherActivity.getTabIntent(ctx, tabId, TabEnum.CHAT);
        // This action replaces whatever action the tab intent already had.
        intent.setAction("com.cysadex.cp.Gamma.im.action.IM_NOTIF");
        return intent;
    }

    /** Returns a unique identifier of the chat for use with saving drafts */
    public static String getDraftIdentifier(String localJid, String remoteJid)
    {
        // The "/" char is replaced with "_" so the identifier can be used in
        // preference filenames.
        String id = localJid + "_" + remoteJid;
        id = id.replace('/', '_');
        return id;
    }

    public static void sendMessageFailedAnalytic(Context ctx,
                                                 ChatConnectionResult reason,
                                                 long messageLength,
                                                 AttachmentType mediaType)
    {
        sendMessageFailedAnalytic(messageLength, mediaType, reason.toAnalytic(ctx));
    }

    public static void sendMessageFailedAnalytic(Context ctx,
                                                 long messageLength,
                                                 AttachmentType mediaType,
                                                 String reason,
                                                 long sigTransportId)
    {
        // Capacity 4 covers the geo parameters, the error and the transport ID; more may be added
        // later.
        AnalyticsParams params = new AnalyticsParams(4);
        AnalyticsUtils.maybeAddGeoParams(ctx, params);
        params.put("err", reason);
        params.put("st", sigTransportId);

        sendMessageFailedAnalytic(messageLength, mediaType, params);
    }

    private static void sendMessageFailedAnalytic(long messageLength, AttachmentType mediaType,
                                                  AnalyticsParams params)
    {
        // Only image, video and audio set "med"; a null or other media type leaves it out.
        if (mediaType != null)
        {
            switch (mediaType)
            {
            case IMAGE:
                params.put("med", "image");
                break;
            case VIDEO:
                params.put("med", "video");
                break;
            case AUDIO:
                params.put("med", "audio");
                break;
            }
        }
        params.put("len", messageLength);
        params.put("dir", "out");

        AnalyticsAgent.logEvent("Msg failed", params);
    }

    /**
     * Get an overall display name for a list of recipients, represented as a comma separated list
     * of recipient names, or the given default name alone if the recipient list is null or empty.
     * @param defaultName the name which would be displayed if the list of recipients is null.
     * @param recipients the list of recipients for which a display name is required.
     * @return The names of the recipients, comma separated as a single string, or the default
     * name, if a recipient list is not supplied.
     */
    public static <T extends ContactDisplayResult> String getDisplayName(String defaultName,
                                                                         List<T> recipients)
    {
        String displayName = defaultName;
        // A null or empty list keeps defaultName; one recipient gives that name alone; more give a
        // list such as "A, B, C".
        if (recipients != null)
        {
            if (recipients.size() == 1)
            {
                displayName = recipients.get(0).getDisplayName();
            }
            else if (recipients.size() > 1)
            {
                StringBuilder builder = new StringBuilder();
                for (T r : recipients)
                {
                    if (builder.length() > 0)
                    {
                        builder.append(", ");
                    }
                    builder.append(r.getDisplayName());
                }
                displayName = builder.toString();
            }
        }
        return displayName;
    }

    /**
     * Determine whether or not a given IMRecipient object represents a valid IM recipient
     * @param recipient the IMRecipient object to validate
     * @return true iff the IMRecipient object was valid
     */
    public static boolean isValidImRecipient(Context ctx, IMRecipient recipient)
    {
        IMSystem s = IMSystemHolder.getIMSystem(ctx);
        return s.validateImRecipient(recipient);
    }

    /**
     * Normalise an IM address. If the user hasn't entered a domain then append the last known
     * domain, or the domain from the provisioning data.
     */
    public static String normalizeAddress(Context ctx, SipStore store, final String address)
    {
        // A null address gives null; otherwise the address is trimmed before checking for "@".
        CharSequence result = address != null ? address.trim() : null;
        if (result != null &&
            !result.toString().contains("@"))
        {
            // If the address doesn't contain an "@", then we should add one,
            // and
            // a domain name to it.
            // We get the domain name from the last logged in address, or failing
            // that, from the provisioning data.
            String domain = null;

            String lastKnownImAddress =
                    Constants.getString(ctx, "com.cysadex.cp.Gamma.LastLoggedInImAddress");

            if (!Strings.isEmpty(lastKnownImAddress) && lastKnownImAddress.contains("@"))
            {
                domain = lastKnownImAddress.substring(lastKnownImAddress.indexOf('@') + 1);
            }

            if (Strings.isEmpty(domain))
            {
                PPSData ppsData = store.getPPSData();
                if (ppsData != null)
                {
                    domain = ppsData.mImDomain;
                }
                else
                {
                    domain = "";
                }
            }

            // If neither source gives a domain, the trimmed address is returned unchanged.
            if (!Strings.isEmpty(domain))
            {
                result = result + "@" + domain;
            }
        }
        return result != null ? result.toString() : null;
    }

    /**
     * Get the delay time, if any, applied to a received message.
     *
     * @param msg the message
     * @return the delay time of the message, if any - otherwise null
     */
    public static Date getDelay(Message msg)
    {
        // The XEP-0203 stamp is preferred, and the legacy stamp is only read when it is absent.
        // The result is null if neither is present.
        Date delayTime = null;
        // Get the message time.
        PacketExtension delayInf1 = msg.getExtension("delay", "urn:xmpp:delay");
        if (delayInf1 instanceof DelayInfo)
        {
            // XEP-0203.
            delayTime = ((DelayInfo)delayInf1).getStamp();
        }
        if (delayTime == null)
        {
            PacketExtension delayInf2 = msg.getExtension("x", "jabber:x:delay");
            if (delayInf2 instanceof DelayInformation)
            {
                // XEP-091; legacy.
                delayTime = ((DelayInformation)delayInf2).getStamp();
            }
        }

        return delayTime;
    }

    /** Gets the sum of the "unread count" of all of the chats with unread messages */
    public static int getUnreadCount(Context ctx)
    {
        int unreadCount = 0;
        // Returns 0 when IM should not be signed in.
        if (IMHelper.shouldBeSignedIn(ctx))
        {
            try (Cursor c = ManagedCursor.query(ctx.getContentResolver(),
                                                IMProvider.CHAT_LIST_CONTENT_URI,
                                                new String[] { "count" },
                                                "count<>0",
                                                null,
                                                null))
            {
                if (c != null)
                {
                    while (c.moveToNext())
                    {
                        unreadCount += c.getInt(0);
                    }
                 }
            }
            catch (Exception e)
            {
                // On an exception the count summed so far is returned.
                sLog.i("Exception when reading count :", e);
            }
        }
        return unreadCount;
    }

    public static void deleteContact(Context ctx, String jid, ResultReceiver rr)
    {
        Intent intent = new Intent(ctx, AccessionService.class)
            .setAction("com.cysadex.cp.Gamma.im.action.REMOVE_FROM_ROSTER")
            .putExtra("receiver", rr)
            .putExtra("remote jid", jid);
        ctx.startService(intent);
    }

    /**
     * Performs sanity checks on a number to check whether it might be valid as an SMS number, and
     * checks that it isn't a native-only number.
     */
    public static boolean isValidSmsNumber(Context ctx, String number)
    {
        // Allows an optional single leading "+" followed by digits only. "+441234" passes, while
        // "0123 456" and "0123-456" fail.
        return (!Strings.isEmpty(number) &&
                number.matches("[+]?[0-9]+") &&
                !CallHelper.isNativeOnlyNumber(ctx, number));
    }

    public static boolean isValidXmppAddress(String address)
    {
        // The address must be non-null.
        Matcher m = sXmppAddressPattern.matcher(address);
        boolean result = m.matches();
        if (result)
        {
            String user = m.group(1);
            String domain = m.group(2);
            String resource = m.group(3);
            if ((user == null) ||
                (domain == null) ||
                (resource != null) ||
                (address.contains(" ")) ||
                (!domain.contains(".")) ||
                (user.length() >= 1024) ||
                (domain.length() >= 1024))
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Generate an array of JIDs addressable by the given IM system from a list of IMRecipients.
     * @param recipients the list of IMRecipients to get JIDs from.
     * @param imSystem the IMSystem which is used to get each recipient's JID.
     * @return An array of the JIDs generated from the recipient list.
     */
    public static String[] jidsForRecipients(IMRecipient[] recipients, IMSystem imSystem)
    {
        String[] jids = new String[recipients.length];
        int i = 0;
        for (IMRecipient r : recipients)
        {
            // The output keeps the same order as the recipients array.
            jids[i++] = r.getJid(imSystem);
        }
        return jids;
    }

    public static void deleteAccount(Context ctx)
    {
        // The previous address is logged before it is cleared.
        sLog.i("Delete IM account, was: ", Constants.getString(ctx, "im_address", ""));
        Constants.putString(ctx, "im_password", "");
        Constants.putString(ctx, "im_address", "");
        // The "signed out" flag is reset to false along with the cleared credentials.
        Constants.putBoolean(ctx, "signed out", false);
    }

    /**
     * Neither stream is closed here, so the caller keeps ownership of both.
     */
    public static void copyFileFromInputStream(final InputStream in, final OutputStream out)
        throws IOException
    {
        try
        {
            byte[] buffer = new byte[FILE_READING_BUFFER_SIZE];
            int totalBytesRead = 0;
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0)
            {
                totalBytesRead += bytesRead;
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
            sLog.i("Copied ", totalBytesRead, " bytes");
        }
        catch (IOException e)
        {
            // Rethrown, so the caller knows out holds only a partial copy.
            sLog.d("failed to copy file from input", e);
            throw e;
        }
    }

    public static ArrayList<IMRecipient> getConversationRecipients(Context ctx,
                                                                   String conversationId,
                                                                   boolean buddiesOnly)
    {
        // Stays empty when the query gives no cursor or no participants.
        ArrayList<IMRecipient> conversationRecipients = new ArrayList<IMRecipient>();

        try (Cursor c = ManagedCursor.query(ctx.getContentResolver(),
                                            Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_VIEW_CONTENT_URI, conversationId),
                                            JidRosterEntry.ParticipantQuery.PROJECTION))
        {
            while (c != null && c.moveToNext())
            {
                JidRosterEntry entry =
                    JidRosterEntry.fromParticipantEntry(ctx, c);

                // When buddiesOnly is set, participants who are not buddies are skipped.
                if (buddiesOnly &&
                    !entry.isABuddy)
                {
                    continue;
                }

                conversationRecipients.add(IMRecipient.fromJid(entry.displayName,
                                                               entry.jid));
            }
        }

        return conversationRecipients;
    }
}
