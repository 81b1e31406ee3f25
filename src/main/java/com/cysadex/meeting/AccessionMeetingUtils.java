package com.cysadex.meeting;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.notifications.HighestPriorityNotificationBuilder;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.StartLoginActivity;
import com.cysadex.meeting.frontend.JoinMeetingActivity;
import com.cysadex.pjsip.PJSUA;

import java.util.List;

import static org.koin.java.KoinJavaComponent.get;

/**
 * Static helpers for meeting links, meeting requests to AccessionService and invitation
 * notifications. The private constructor below prevents instances.
 */
public class AccessionMeetingUtils
{
    private AccessionMeetingUtils()
    {
    }

    /**
     * Notification ids. Posting again with the same id replaces the shown notification, and
     * cancelNotification must be given the same id to remove it.
     */
    public static final int NOTIFICATION_OUTGOING_INVITATION = 200;
    public static final int NOTIFICATION_INCOMING_INVITATION = 201;
    private static final Logger sLog = new Logger(AccessionMeetingUtils.class);

    /**
     * A non-null id has already matched one or more digits, so the length check never fails once
     * the id is non-null.
     */
    public static boolean hasValidMeetingIdFromIntent(Context context, Intent intent)
    {
        String id = getMeetingIdFromIntent(context, intent);
        return ((id != null) && (id.length() > 0));
    }

    /**
     * Returns null unless the intent is ACTION_VIEW with an accepted scheme and a numeric id. For
     * example, ".../j/123456789" and ".../?confno=123456789" both give "123456789".
     */
    public static String getMeetingIdFromIntent(Context context, Intent intent)
    {
        // Extract the meeting number for an incoming URL.  This is either of the form
        //     <scheme>://<host>/j/<MEETING-ID>
        // or  <scheme>://<host>/?confno=<MEETING-ID>
        // where the scheme is http, https or the branded meeting scheme.
        // Only hierarchical URIs are handled.
        String meetingId = null;
        if ((intent != null) && Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            Uri uri = intent.getData();
            if (uri != null)
            {
                String scheme = uri.getScheme();
                if (scheme != null)
                {
                    BrandingUtils brandingUtils = get(BrandingUtils.class);

                    if (scheme.equals("http") ||
                            scheme.equals("https") ||
                            scheme.equals(brandingUtils.getAccessionMeetingScheme()))
                    {
                        // Lookup the confno parameter from the query.  We also accept 'j/<confno>'
                        // in the hierarchical form
                        List<String> segments = uri.getPathSegments();
                        // This check comes before the query lookup because Uri.getQueryParameter
                        // throws UnsupportedOperationException on an opaque URI.
                        if (uri.isHierarchical())
                        {
                            String query = uri.getQueryParameter("confno");
                            // The path form is tried only when confno is absent. A present but
                            // non-numeric confno gives null even if the path holds digits.
                            if (query == null)
                            {
                                // The path must have exactly two segments, so "/j/123/extra" is
                                // rejected.
                                if ((segments != null) &&
                                    (segments.size() == 2) &&
                                    ("j".equals(segments.get(0))))
                                {
                                    query = segments.get(1);
                                }
                            }

                            // Only digits are accepted, and at least one. "12-34" or an empty
                            // confno gives null.
                            if ((query != null) && (query.matches("\\d+")))
                            {
                                meetingId = query;
                            }
                        }
                        else
                        {
                            sLog.w("Unexpected non-hierarchical URI found :", uri);
                        }
                    }
                }
            }
        }

        return meetingId;
    }

    /**
     * A helper function that gets the display name of the currently logged in account.
     *
     * @param accountId The ID of the currently logged in account
     * @param amiAccountManagement A reference to AccountManagementInterface
     * @return display name of the currently logged account.
     */
    private static String getDisplayName(long accountId,
                                         AccountManagementInterface amiAccountManagement)
    {
        String displayName = null;

        // With no account interface the result is null.
        if (amiAccountManagement != null)
        {
            // Get the display name from the account data.  If none is found
            // on the account, then get the phone number from the account, and
            // format it for display
            displayName = amiAccountManagement.getDisplayName(accountId);
            // If the account has no display name, its formatted mailbox number is used instead.
            if (displayName == null)
            {
                displayName = get(CommPortalPhoneNumberUtil.class).formatNumberToDisplay(
                        amiAccountManagement.getMailboxNumber(accountId));
            }
        }

        return displayName;
    }

    /**
     * Splits the id into the first three characters, a middle part of at least three, and the
     * rest, which is the last four when the id is long enough. For example, "1234567890" gives
     * "123-456-7890", 11 digits give "123-4567-8901", and "123456789" gives "123-456-789". Ids
     * shorter than 6 characters throw StringIndexOutOfBoundsException.
     */
    public static String formatMeetingId(String id)
    {
        return id.substring(0, 3) + "-" +
               id.substring(3, Math.max(6, id.length() - 4)) + "-" +
               id.substring(Math.max(6, id.length() -4), id.length());
    }
    /**
     * The branded key is passed to Constants.getString as the default value.
     */
    public static String getAppKey(Context context)
    {
        return Constants.getString(context,
                "com.cysadex.cp.Gamma.AMeetOptions.Key",
                get(BrandingUtils.class).getAccessionMeetingAppKey());
    }

    public static String getAppSecret(Context context)
    {
        return Constants.getString(context,
                "com.cysadex.cp.Gamma.AMeetOptions.Secret",
                get(BrandingUtils.class).getAccessionMeetingAppSecret());
    }

    public static String getVanityUrl(Context context)
    {
        String vanity = Constants.getString(context,
                "com.cysadex.cp.Gamma.AMeetOptions.VanityUrl",
                get(BrandingUtils.class).getAccessionMeetingAppDomain());

        // Ensure a valid url with a scheme and a trailing slash.
        StringBuilder builder = new StringBuilder();
        if (!vanity.startsWith("http"))
        {
            builder.append("http://");
        }
        builder.append(vanity);
        // A trailing slash is added only when missing, so it is never doubled.
        if (!vanity.endsWith("/"))
        {
            builder.append("/");
        }
        return builder.toString();
    }

    public static String getAppDomain(Context context)
    {
        BrandingUtils brandingUtils = get(BrandingUtils.class);
        String accessionDomain = brandingUtils.getAccessionMeetingAppDomain();
        String result = Constants.getString(context,
                "com.cysadex.cp.Gamma.AMeetOptions.VanityUrl",
                accessionDomain);
        // A setting equal to the branded domain is returned unchanged. Any other value is parsed
        // as a URL and only its host is kept. An override without a scheme is read as http.
        if (!result.equals(accessionDomain))
        {
            Uri uri = Uri.parse(result.startsWith("http") ? result : "http://" + result);
            result =  (uri == null) ? null : uri.getHost();
        }
        return result;
    }

    /**
     * This also removes the task from the recent-apps list, not just this activity.
     */
    public static void finishTask(final Activity activity)
    {
        activity.finishAndRemoveTask();
    }

    // Handles a meeting URL, either returning to the current meeting or launching the new one.
    public static void handleMeetingUrl(final StartLoginActivity activity, // Must be final
                                        Intent intent,
                                        final AccessionMeetingInterface ami,
                                        final boolean loggedIn,
                                        long accountId,
                                        final AccountManagementInterface amai,
                                        final boolean finishNow)
    {
        // Check if this intent is already in the current meeting, if so we don't need to do anything
        if (ami.isInMeeting(getMeetingIdFromIntent(activity, intent)))
        {
            // The meeting id is taken from the intent and may be null.
            sLog.i("Asked to join a meeting we are already in. Return to it.");

            // Trigger re-joining on the current meeting.
            Intent returnToMeeting =
                    new Intent(activity, AccessionService.class).
                            setAction("com.cysadex.cp.Gamma.meetingaction.RETURN_TO_MEETING");
            // Re-joining is left to the service. This activity takes no further part in the
            // meeting.
            activity.startService(returnToMeeting);

            // Nothing else to do on this new Activity, close the frontend if flagged to do so
            if (finishNow) {
                AccessionMeetingUtils.finishTask(activity);
            }
        }
        else
        {
            // The launch is wrapped so it runs only after any current meeting has been left. It
            // may run later on the main looper, which is why the captured parameters are final.
            final Runnable launchRunnable =
              new Runnable()
                {
                  public void run()
                  {
                      launchMeeting(activity, intent, loggedIn, accountId, amai,
                              finishNow);
                  }
                };
  
            // Check if in meeting and leave if necessary
            leaveMeetingToJoinNewIfRequired(activity, ami, launchRunnable);
        }
    }
    // Helper to launch a meeting, when called from the URI handler
    private static void launchMeeting(final StartLoginActivity loginActivity, // Must be final
                                      Intent intent,
                                      boolean loggedIn,
                                      long accountId,
                                      AccountManagementInterface ami,
                                      final boolean finishNow)
    {
        // Calls are hung up before joining. Both the hangup and the join go to AccessionService
        // through startService, and the join does not wait for a hangup result.
        if (PJSUA.isActiveCall())
        {
            // Active calls are ended before joining the meeting
            sLog.i("Active call while joining meeting");

            // Ensure we can access PJSUA
            PJSUA pjsua = PJSUA.getInstanceOrNull();
            if (pjsua != null)
            {
                int activeCalls = pjsua.getActiveCalls().size();

                // The plural form is chosen by the number of active calls.
                String toastMessage = loginActivity.getResources().getQuantityString(
                        R.plurals.join_meeting_end_current_call,
                        activeCalls);

                new ToastDisplayer(loginActivity).showToast(toastMessage, Toast.LENGTH_LONG);

                // Hang up all of the active calls
                Intent hangupIntent =
                        new Intent(loginActivity, AccessionService.class).
                                setAction("com.cysadex.cp.Gamma.call.action.HANGUP_ALL_CALLS");
                loginActivity.startService(hangupIntent);
            }
            else
            {
                sLog.e("Null PJSUA while attempting end active calls");
            }
        }

        // When logged in, the service joins directly. Otherwise the URI is handed to
        // JoinMeetingActivity.
        if (loggedIn)
        {
            sLog.i("URL clicked while logged in");
            // Ask the service to join the meeting from the URI, reporting the result back
            // through the receiver.
            final StartLoginActivity activity = loginActivity;
            String display = getDisplayName(accountId, ami);
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The result is delivered back on that thread.
            activity.startService((new Intent(loginActivity, AccessionService.class))
                                .setAction(
                                    "com.cysadex.cp.Gamma.meetingaction.JOIN_NEW_MEETING")
                                .putExtra(
                                    "meeting id",
                                    getMeetingIdFromIntent(loginActivity, intent))
                                .putExtra("participant name",
                                    display)
                                .putExtra("receiver",
                                  new ResultReceiver(new Handler())
                                  {
                                      @Override
                                      protected void onReceiveResult(int resultCode,
                                                                     Bundle resultData)
                                      {
                                          // resultCode must be a Result ordinal. Any other value
                                          // throws ArrayIndexOutOfBoundsException.
                                          AccessionMeetingHandler.Result result =
                                              AccessionMeetingHandler.Result.values()[resultCode];
                                          sLog.i("Got result ", result);
  
                                          // If we have no processor, there are probably network
                                          // problems - we expect that if we had a processor this
                                          // request would have succeeded
                                          if (result == AccessionMeetingHandler.Result.FAILURE_NO_PROCESSOR)
                                          {
                                            // Only FAILURE_NO_PROCESSOR is shown to the user.
                                            // Every other result is just logged.
                                            new ToastDisplayer(activity).showToast(
                                                R.string.ERROR_NETWORK_ERROR, Toast.LENGTH_LONG);
                                          }
                                      }
                                  }));
            // Finished if flagged to do so
            if (finishNow)
            {
                finishTask(loginActivity);
            }
        }
        else
        {
            sLog.i("URL clicked on to load a meeting while not logged in");
            // Bring up the join meeting activity with the meeting URI.
            Intent i = (new Intent(loginActivity, JoinMeetingActivity.class)).setData(intent.getData());
            i.setAction(Intent.ACTION_VIEW);
            // Start the activity while clearing any previous activity above it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            else
            {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }

            loginActivity.launchActivity(i);

            // Finished if flagged to do so
            if (finishNow)
            {
                finishTask(loginActivity);
            }
        }
    }

    /**
     * Leaves the current meeting if required and then runs the supplied code to join a new meeting.
     * A long toast is displayed indicating that the user is leaving the current meeting before
     * launching the supplied runnable. Once the meeting has been left, the runnable is posted
     * with a delay.
     */
    public static void leaveMeetingToJoinNewIfRequired(final Activity activity,
            AccessionMeetingInterface ami,
             final Runnable launchRunnable)
    {
        // No point in delaying for a non-existing or finished meeting
        if ((ami != null) && ami.isInMeeting())
        {
            sLog.i("Leaving existing meeting to join new meeting");

            new ToastDisplayer(activity).
                showToast(R.string.join_meeting_end_current_meeting, Toast.LENGTH_LONG);

            // The service reports the leave result through this receiver. The runnable runs only
            // on success, 500 ms later on the main looper, so if leaving fails the new meeting is
            // never launched.
            Intent endMeetingIntent =
                    new Intent(activity, AccessionService.class).
                        setAction("com.cysadex.cp.Gamma.meetingaction.END_CURRENT_MEETING").
                            putExtra("receiver", new ResultReceiver(new Handler())
                            {
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData)
                                {
                                    if (AccessionMeetingHandler.Result.values()[resultCode].isSuccess())
                                    {
                                        sLog.i("Left existing meeting - joining new meeting");
                                        new Handler(Looper.getMainLooper()).postDelayed(launchRunnable, 500);
                                    }
                                }
                            });

            activity.startService(endMeetingIntent);
        }
        else
        {
            // With no interface or no current meeting, the launch runs at once on the calling
            // thread, with no toast or delay.
            launchRunnable.run();
        }
    }

    public static void showNotification(Context context,
                                        int id,
                                        String title,
                                        String text,
                                        Intent intent,
                                        boolean isIncomingInvite,
                                        String meetingId)
    {
        sLog.i("showNotification");
        String channelId;
        NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT, so a later
        // notification with a matching intent overwrites the extras of an earlier one. Reject and
        // join stay distinct from each other because their actions differ.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Incoming invitations use the incoming-call channel, and all others use "call_channel".
        channelId = isIncomingInvite ?
                            NotificationChannelManager.sNotificationIncomingCallChannelId :
                            "call_channel";
        // This is called even for notifications that are not incoming invitations.
        NotificationChannelManager.checkIncomingCallNotificationChannel(context);

        // The notification is ongoing, so the user cannot swipe it away. Only cancelNotification
        // with the same id removes it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notify_incoming_meeting)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        if (isIncomingInvite)
        {
            sLog.d("add buttons");
            PendingIntent pendingRejectIntent =
                    PendingIntent.getService(context,
                            0,
                            new Intent(context, AccessionService.class).
                                    setAction("com.cysadex.cp.Gamma.meetingaction.REJECT_MEETING").
                                    putExtra("meeting id", meetingId),
                            PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.meeting_cancel_small,
                              context.getString(R.string.meeting_invite_reject),
                              pendingRejectIntent);

            PendingIntent pendingAcceptIntent =
                    PendingIntent.getService(context,
                                             0,
                                             new Intent(context, AccessionService.class).
                                               setAction("com.cysadex.cp.Gamma.meetingaction.JOIN_EXISTING_MEETING").
                                               putExtra("meeting id", meetingId),
                                             PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.meeting_confirm_small,
                              context.getString(R.string.meeting_invite_join),
                              pendingAcceptIntent);

            // Only incoming invitations get highest priority. The content intent is passed along
            // to the helper as well.
            HighestPriorityNotificationBuilder.INSTANCE.makeNotificationHighestPriority(builder,
                                                                                        pendingIntent);
        }

        Notification notification = builder.build();


        // Without a notification manager, the notification is built but never shown, and no error
        // is raised.
        if (m != null)
        {
            sLog.i("notify with ID: " + id);
            m.notify(id, notification);
        }
    }

    public static void cancelNotification(Context context,
                                          int id)
    {
        NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (m != null)
        {
            sLog.i("Cancel notify with ID: " + id);
            m.cancel(id);
        }
    }
}
