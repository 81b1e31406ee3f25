/*
 * Builds and posts the ongoing call notification for the tracked calls, and forwards softphone
 * registration changes through SoftphoneStatusIntent. notifyCalls is the entry point: it calls
 * buildCallNotification, which picks a channel-specific builder and one of three layouts (single
 * call, merged three-way call, or two separate calls), then attaches a content intent that returns
 * the user to the call. The result is posted under one of two fixed IDs and the other ID is
 * cancelled, so the heads-up and plain versions replace each other.
 * mCurrentIncomingNotificationCallID remembers which ringing call already shows answer and reject
 * buttons, so repeated updates for that call are suppressed unless that call triggered them or a
 * reissue is forced.
 */
package com.cysadex.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.cysadex.common.MailboxId;
import com.cysadex.contacts.frontend.NotificationAvatar;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.notifications.HighestPriorityNotificationBuilder;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

import java.util.List;

/**
 * Library class used to manage our UI notifications - SIP registration and
 * In-call.
 */
public class SipStatusNotify
{
    private static final Logger sLog = new Logger(SipStatusNotify.class);

    /**
     * Heads-up and non-heads-up notifications use separate IDs; notifyCalls posts under one and
     * cancels the other.
     */
    private static final int NOTIFY_ID_CALL_NOT_HEADS_UP = 101;
    private static final int NOTIFY_ID_CALL_HEADS_UP = 102;

    private final Context mContext;

    private final NotificationManager mNotificationManager;
    private final SipStore mStore;

    /**
     * The last notification actually posted, kept so updateNotification can repost it;
     * clearNotifications does not reset it, only resetLastNotification does.
     */
    private Notification mLastInCallNotification;
    /**
     * ID that mLastInCallNotification was posted under; only meaningful while that field is
     * non-null.
     */
    private int mNotificationID;
    /**
     * Call ID whose ringing notification with answer and reject buttons is currently shown, or -1
     * when none is.
     */
    private int mCurrentIncomingNotificationCallID = -1;

    public SipStatusNotify(Context context)
    {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService
                (Context.NOTIFICATION_SERVICE);
        mStore = SipStore.getInstance(mContext);
    }

    /**
     * Sends the new registration state for the mailbox currently saved in shared preferences,
     * together with the stored username.
     */
    public void registerNotify(RegistrationStateListener.RegistrationState newState)
    {
        long selectedMailbox = MailboxId.getFromSharedPrefs(mContext);
        String cpUsername = mStore.getCPUsername();
        SoftphoneStatusIntent.get().send(mContext, selectedMailbox, cpUsername, newState);
    }

    /**
     * Same as the overload above, but for a caller-chosen mailbox instead of the saved one.
     */
    public void registerNotify(RegistrationStateListener.RegistrationState newState, long mailboxId)
    {
        String cpUsername = mStore.getCPUsername();
        SoftphoneStatusIntent.get().send(mContext, mailboxId, cpUsername, newState);
    }

    /**
     * Returns null when the list is empty or when the chosen layout suppresses a repeat incoming
     * notification; only the first two calls in the list are ever inspected.
     */
    private Notification buildCallNotification(List<TrackedCall> calls,
            boolean headsUpNotification, int currentCallID)
    {
        // Base intent for the content action; the single-call path clones it for the answer button
        // rather than changing it.
        Intent intent = new Intent("com.cysadex.cp.Gamma.call.action.RETURN_TO_CALL")
                .setClass(mContext, AccessionService.class);

        NotificationCompat.Builder builder = null;
        if (calls.isEmpty())
        {
            // With no calls the builder stays null, so null is returned and notifyCalls clears
            // both notifications.
            sLog.e("Expected to find a call! ", calls);
        }
        else if(calls.size() == 1)
        {
            builder = getNotificationCompatBuilder(headsUpNotification, false);
            builder = buildSingleCallNotification(builder, intent, calls.get(0), currentCallID);
        }
        else
        {
            // Only the first call's hold status decides whether the pair is shown as one merged
            // call.
            if (calls.get(0).hasHoldStatus(HoldStatus.ACTIVE_THREE_WAY))
            {
                builder = getNotificationCompatBuilder(headsUpNotification, false);
                builder = buildMergedCallNotification(builder, intent, calls.get(0), calls.get(1));
            }
            else if (calls.get(0).isUnanswered() && calls.get(1).isUnanswered())
            {
                // Two ringing calls use the incoming-call channel and show only the one that
                // arrived first.
                builder = getNotificationCompatBuilder(headsUpNotification, false);
                sLog.d("Both calls are unanswered - creating incoming call notification for the earliest one");
                builder = buildSingleCallNotification(builder, intent, getEarliestUnansweredCall(calls), currentCallID);
            }
            else
            {
                // The waiting-call channel is used only here, where at least one of the two calls
                // is answered, for example one active call plus one ringing call.
                builder = getNotificationCompatBuilder(headsUpNotification, true);
                builder = buildMultiCallNotification(builder, intent, calls, currentCallID);
            }
        }

        Notification notification = null;

        if(builder != null)
        {
            // Request code 0 is shared by every PendingIntent in this class; they stay distinct
            // because their actions differ, and FLAG_UPDATE_CURRENT refreshes extras such as the
            // call ID on an existing one.
            PendingIntent contentIntent = PendingIntent.getService(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if(headsUpNotification)
            {
                // Heads-up notifications are handed, with the content intent, to
                // HighestPriorityNotificationBuilder before the content intent is set on the
                // builder.
                HighestPriorityNotificationBuilder.INSTANCE.
                        makeNotificationHighestPriority(builder, contentIntent);
            }
            builder.setContentIntent(contentIntent);
            notification = builder.build();
        }
        return notification;
    }

    private NotificationCompat.Builder getNotificationCompatBuilder(boolean headsUpNotification,
                                                                    boolean isWaitingCallNotification)
    {
        String channelId;

        if (headsUpNotification)
        {
            if (isWaitingCallNotification)
            {
                NotificationChannelManager.checkWaitingCallNotificationChannel(mContext);
                channelId = NotificationChannelManager.sNotificationWaitingCallChannelId;
            }
            else
            {
                NotificationChannelManager.checkIncomingCallNotificationChannel(mContext);
                channelId = NotificationChannelManager.sNotificationIncomingCallChannelId;
            }
        }
        else
        {
            // Non-heads-up updates go to the plain call channel, which is not checked or created
            // here.
            channelId = "call_channel";
        }

        sLog.i("Returning notification compat builder using channelId ", channelId,
               ", isHeadsUp? ", headsUpNotification, ", isWaitingCall? ", isWaitingCallNotification);

        // Ongoing so the user cannot swipe the call notification away; all call notifications
        // share one group.
        return new NotificationCompat.Builder(mContext, channelId)
                .setGroup("call_group")
                .setOngoing(true)
                .setSmallIcon(R.drawable.notify_icon_in_call_network_ok);
    }

    private NotificationCompat.Builder buildSingleCallNotification(NotificationCompat.Builder builder,
            Intent intent, TrackedCall call, int currentCallID)
    {
        sLog.d("Building single call notification");
        String contactName = call.getRemoteName();
        NotificationAvatar avatar = new NotificationAvatar(mContext, call.getPhotoBitmap(), contactName);

        if (call.isUnanswered())
        {
            // A ringing call gets its answer and reject buttons once, unless it is the call that
            // triggered this update.
            if (shouldIssueIncomingCallNotification(call.getCallId(), currentCallID))
            {
                sLog.d("Build incoming call notification");
                // Don't modify the intent which calls this function, so clone it
                Intent answerIntent = (Intent)intent.clone();
                // The new action makes this PendingIntent distinct from the content intent even
                // though both use request code 0.
                answerIntent.setAction("com.cysadex.cp.Gamma.call.action.ANSWER_CALL");
                answerIntent.putExtra("EXTRA_ANSWER_CALL_ID", call.getCallId());
                PendingIntent answerPendingIntent = PendingIntent.getService(mContext, 0, answerIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // The shown title contains the real contact name; the second string hashes the
                // name so it can be logged.
                String incomingCallMasked = mContext.getString(R.string.call_status_incoming_from, contactName);
                String incomingCallUnmasked = mContext.getString(R.string.call_status_incoming_from, LogHasher.logHasher(contactName));

                builder.setContentTitle(incomingCallMasked)
                        .setLargeIcon(avatar.getBitmap())
                        .addAction(R.drawable.meeting_cancel_small,
                                   mContext.getString(R.string.notify_incoming_call_reject_button),
                                   getDismissPendingIntent(call.getCallId()))
                        .addAction(R.drawable.meeting_confirm_small,
                                   mContext.getString(R.string.notify_incoming_call_answer_button),
                                   answerPendingIntent);

                // Recorded so later updates for this same ringing call, triggered by another call,
                // return null instead of re-alerting.
                mCurrentIncomingNotificationCallID = call.getCallId();
                sLog.logShowNotification(intent, null, incomingCallUnmasked);
            }
            else
            {
                sLog.d("Not issuing incoming call notification for call ",
                       call.getCallId(), " because one already exists");
                // A null builder makes buildCallNotification return null, so notifyCalls leaves
                // the existing notification as it is.
                builder = null;
            }
        }
        else
        {
            sLog.d("Building call status notification");
            String tickerMasked = mContext.getString(R.string.notify_call_title, contactName);
            String tickerUnmasked = mContext.getString(R.string.notify_call_title, LogHasher.logHasher(contactName));
            builder.setContentTitle(tickerMasked)
                    .setContentText(mContext.getString(R.string.notification_call_return_to_call))
                    .setLargeIcon(avatar.getBitmap());

            if(call.isConnected())
            {
                // Setting the base time to now minus the call duration makes the chronometer show
                // elapsed call time; a 90,000 ms call starts at 1:30.
                builder.setWhen(System.currentTimeMillis() - call.getDurationMs());
                builder.setUsesChronometer(true);
            }

            sLog.logShowNotification(intent, null, tickerUnmasked);
        }
        return builder;
    }

    private NotificationCompat.Builder buildMergedCallNotification(NotificationCompat.Builder builder,
                Intent intent, TrackedCall call1, TrackedCall call2)
    {
        sLog.d("Building merged call notification");
        String tickerMasked = mContext.getString(R.string.notify_call_merged);
        String tickerUnmasked = mContext.getString(R.string.notify_call_calls_contact_names,
                LogHasher.logHasher(call1.getRemoteName()), LogHasher.logHasher(call2.getRemoteName()));
        String contactNames = mContext.getString(R.string.notify_call_calls_contact_names,
                call1.getRemoteName(), call2.getRemoteName());

        builder.setContentTitle(tickerMasked)
               .setContentText(contactNames);

        // The chronometer and large icon come from the first connected call, checking call1 before
        // call2.
        if(call1.isConnected())
        {
            builder.setWhen(System.currentTimeMillis() - call1.getDurationMs())
                   .setUsesChronometer(true)
                   .setLargeIcon(new NotificationAvatar(mContext, call1.getPhotoBitmap(), call1.getRemoteName()).getBitmap());
        }
        else if(call2.isConnected())
        {
            builder.setWhen(System.currentTimeMillis() - call2.getDurationMs())
                   .setUsesChronometer(true)
                   .setLargeIcon(new NotificationAvatar(mContext, call2.getPhotoBitmap(), call2.getRemoteName()).getBitmap());
        }
        else
        {
            sLog.w("Merged call in progress, but neither call is connected - not adding chronometer to notification");
        }
        sLog.logShowNotification(intent, tickerUnmasked, tickerMasked);
        return builder;
    }

    private NotificationCompat.Builder buildMultiCallNotification(NotificationCompat.Builder builder,
                Intent intent, List<TrackedCall> calls, int currentCallID)
    {
        sLog.d("Creating a multicall notification");
        // Null means neither of the first two calls is unanswered.
        TrackedCall ringingCall = getEarliestUnansweredCall(calls);

        if (ringingCall == null)
        {
            sLog.d("Both calls answered - creating a multicall status notification");
            // The title counts every call in the list, while the text names only the first two.
            String tickerMasked = mContext.getString(R.string.notify_call_calls_title, calls.size());
            String tickerUnmasked = mContext.getString(R.string.notify_call_calls_contact_names,
                    LogHasher.logHasher(calls.get(0).getRemoteName()), LogHasher.logHasher(calls.get(1).getRemoteName()));
            String contactNames = mContext.getString(R.string.notify_call_calls_contact_names,
                                                     calls.get(0).getRemoteName(),
                                                     calls.get(1).getRemoteName());

            builder.setContentTitle(tickerMasked)
                   .setContentText(contactNames);

            // The avatar shown is the first call's if it is active, otherwise the second call's.
            if(calls.get(0).hasHoldStatus(HoldStatus.ACTIVE))
            {
                builder.setLargeIcon(new NotificationAvatar(mContext, calls.get(0).getPhotoBitmap(),
                        calls.get(0).getRemoteName()).getBitmap());
            }
            else
            {
                builder.setLargeIcon(new NotificationAvatar(mContext, calls.get(1).getPhotoBitmap(),
                        calls.get(1).getRemoteName()).getBitmap());
            }

            sLog.logShowNotification(intent, tickerUnmasked, tickerMasked);
        }
        else if (shouldIssueIncomingCallNotification(ringingCall.getCallId(), currentCallID))
        {
            sLog.d("One call is answered - creating incoming multicall notification");

            String tickerMasked = mContext.getString(R.string.call_status_incoming_from, ringingCall.getRemoteName());
            String tickerUnmasked = mContext.getString(R.string.call_status_incoming_from, LogHasher.logHasher(ringingCall.getRemoteName()));
            builder.setContentTitle(tickerMasked)
                   .setContentText(mContext.getString(R.string.notification_call_multi_call_options))
                   .setLargeIcon(new NotificationAvatar(mContext, ringingCall.getPhotoBitmap(),
                           ringingCall.getRemoteName()).getBitmap());

            // Answering while another call exists sends SWITCH_CALL for the ringing call with the
            // drop-others extra false, instead of the ANSWER_CALL action used for a lone call.
            Intent switchIntent = new Intent(mContext, AccessionService.class)
                    .setAction("com.cysadex.cp.Gamma.call.action.SWITCH_CALL")
                    .putExtra("com.cysadex.cp.Gamma.call.DROP_OTHERS", false)
                    .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", ringingCall.getCallId());
            PendingIntent switchPendingIntent = PendingIntent.getService(mContext, 0, switchIntent,
                                                                         PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.meeting_cancel_small,
                              mContext.getString(R.string.notify_incoming_call_reject_button),
                              getDismissPendingIntent(ringingCall.getCallId()));
            builder.addAction(R.drawable.meeting_confirm_small,
                              mContext.getString(R.string.notify_incoming_call_answer_button),
                              switchPendingIntent);

            // Remembered so repeat updates for this ringing call are suppressed, as in the
            // single-call path.
            mCurrentIncomingNotificationCallID = ringingCall.getCallId();
            sLog.logShowNotification(intent, null, tickerUnmasked);
        }
        else
        {
            sLog.d("Not issuing incoming call notification for call ",
                    ringingCall.getCallId(), " because one already exists");
            builder = null;
        }
        return builder;
    }

    /**
     * Also forgets the remembered ringing call, so the next ringing call always gets a fresh
     * incoming notification.
     */
    public void clearNotifications()
    {
        sLog.d("clearNotifications");
        mCurrentIncomingNotificationCallID = -1;
        mNotificationManager.cancel(NOTIFY_ID_CALL_NOT_HEADS_UP);
        mNotificationManager.cancel(NOTIFY_ID_CALL_HEADS_UP);
    }

    /**
     * newCall picks the heads-up ID and channel; currentCallID is the call that caused this
     * update; forceReissue lets an already-notified ringing call be shown again.
     */
    public void notifyCalls(List<TrackedCall> calls, boolean newCall, int currentCallID, boolean forceReissue)
    {
        if(forceReissue)
        {
            sLog.d("Forcing notifications to be updated");
            // Clearing the remembered ID makes shouldIssueIncomingCallNotification return true for
            // any ringing call in this build.
            mCurrentIncomingNotificationCallID = -1;
        }

        Notification notification = buildCallNotification(calls, newCall, currentCallID);

        if (notification != null)
        {
            mLastInCallNotification = notification;
            // The ID to post under and the ID to cancel are always the two different constants,
            // chosen by newCall.
            mNotificationID = newCall ? NOTIFY_ID_CALL_HEADS_UP : NOTIFY_ID_CALL_NOT_HEADS_UP;
            int notificationIDToCancel = newCall ? NOTIFY_ID_CALL_NOT_HEADS_UP : NOTIFY_ID_CALL_HEADS_UP;

            mNotificationManager.notify(mNotificationID, mLastInCallNotification);
            // Cancelling after posting removes the other variant, so only the heads-up or the
            // plain version remains.
            mNotificationManager.cancel(notificationIDToCancel);

            // After a plain update, a later heads-up update for the same ringing call is allowed
            // to show its buttons again.
            if(!newCall)
            {
                // New call just dismissed, so reset incoming notification ID
                mCurrentIncomingNotificationCallID = -1;
            }
        }
        else if (calls.isEmpty())
        {
            // Reached only for an empty list; a non-empty list with a suppressed build changes
            // nothing.
            clearNotifications();
        }
    }

    /**
     * Reposts the last built notification unchanged under its last ID; does nothing if none was
     * kept or it was reset.
     */
    public void updateNotification()
    {
        if (mLastInCallNotification != null)
        {
            mNotificationManager.notify(mNotificationID, mLastInCallNotification);
        }
    }

    public void resetLastNotification()
    {
        mLastInCallNotification = null;
    }


    /**
     * True if this call triggered the update or is not the one already notified; for example with
     * call 7 already notified, an update from call 3 gives false and an update from call 7 gives
     * true.
     */
    private boolean shouldIssueIncomingCallNotification(int callId, int incomingCallID)
    {
        boolean incomingCallTriggeredThisNotification = callId == incomingCallID;
        boolean incomingCallNotCurrentlyNotified = callId != mCurrentIncomingNotificationCallID;

        boolean shouldIssue = incomingCallTriggeredThisNotification || incomingCallNotCurrentlyNotified;

        sLog.d("Should issue incoming call notification? = ", shouldIssue,
               " based on incomingCallTriggeredThisNotification? = ", incomingCallTriggeredThisNotification,
               " and incomingCallNotCurrentlyNotified? = ", incomingCallNotCurrentlyNotified);

        return shouldIssue;
    }

    /**
     * Requires at least two calls; returns the unanswered one of the first two, the
     * earlier-started if both are ringing, or null if both are answered.
     */
    private TrackedCall getEarliestUnansweredCall(List<TrackedCall> calls)
    {
        TrackedCall earliestUnansweredCall = null;

        TrackedCall call1 = calls.get(0);
        TrackedCall call2 = calls.get(1);

        boolean call1IsUnanswered = call1.isUnanswered();
        boolean call2IsUnanswered = call2.isUnanswered();

        if (call1IsUnanswered && call2IsUnanswered)
        {
            // Equal start times pick call2, because the comparison is strict.
            TrackedCall earliestCall = call1.getStartTime() < call2.getStartTime() ? call1 : call2;
            sLog.d("Both calls are unanswered. Call with Id ", earliestCall.getCallId(), " arrived earlier");
            earliestUnansweredCall = earliestCall;
        }
        else if (call1IsUnanswered)
        {
            sLog.d("Call with id ", call1.getCallId(), " is unanswered. Call with id ", call2.getCallId(), " is answered");
            earliestUnansweredCall = call1;
        }
        else if (call2IsUnanswered)
        {
            sLog.d("Call with id ", call2.getCallId(), " is unanswered. Call with id ", call1.getCallId(), " is answered");
            earliestUnansweredCall = call2;
        }
        else
        {
            sLog.d("Both calls are answered");
        }

        return earliestUnansweredCall;
    }

    /**
     * Reject action for the given call ID, used by both incoming layouts for their decline button.
     */
    private PendingIntent getDismissPendingIntent(int callId)
    {
        Intent intent = new Intent(mContext, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.call.action.REJECT")
                .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", callId);
        return PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
