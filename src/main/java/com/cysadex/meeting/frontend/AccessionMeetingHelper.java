package com.cysadex.meeting.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.launcher.frontend.LauncherActivity;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingError;
import com.cysadex.meeting.AccessionMeetingInterface;
import com.cysadex.meeting.AccessionMeetingUtils;
import com.cysadex.meeting.ScheduledMeetingInterface;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.koin.java.KoinJavaComponent;

/**
 * Contains methods used by multiple meeting activities.
 *
 * For example, sharing a meeting involves multiple potential responses depending on Accession Meeting
 * and chat account state. Those behaviours are encapsulated in this class so they are consistent across
 * multiple entry points for sharing a meeting.
 */
public class AccessionMeetingHelper
{
  private static final Logger sLog = new Logger(AccessionMeetingHelper.class);

  private final long mMailboxId;
  private final Activity mContext;
  private final ToastDisplayer mToastDisplayer;
  private final TelephonyManager mTelephonyManager;
  private final AccountManagementInterface mAccountInterface;
  private final LocalBinderInterface mBinder;
  private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);

  public AccessionMeetingHelper(Activity context, LocalBinderInterface binder, long mailboxId)
  {
    mContext = context;
    mMailboxId = mailboxId;
    mToastDisplayer = new ToastDisplayer(mContext);
    // The call state from this service tells native calls apart from in-app calls in
    // maybeShowInCallToast.
    mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    mBinder = binder;
    // The account interface is taken once here, but the meeting interface is fetched from the
    // binder on every call. That is why each method re-checks it for null.
    mAccountInterface = mBinder.getAccountInterface();
  }

  /** Checks whether this device is signed into chat, and launches an "Invite" activity if so. */
  public void createMeetingInvite()
  {
    // If the user is not signed into chat, maybeShowChatAccountOfflinePopup() asks them whether to share
    // the meeting URL instead (or to sign into chat, if they have signed out).
    sLog.d("Checking whether to show invite activity");

    AccessionMeetingInterface meetingProcessor = mBinder.getMeetingInterface();

    // The checks short-circuit in this order: in call, then locked meeting, then chat offline.
    // Each one that fires shows its own toast or dialog and returns true. So at most one message
    // appears, and the invite activity starts only if none fire.
    if (!maybeShowInCallToast() &&
        !maybeShowMeetingLockedPopup() &&
        !maybeShowChatAccountOfflinePopup())
    {
      if (meetingProcessor != null)
      {
        AnalyticsAgent.logEvent(
            meetingProcessor.isInMeeting() ? "Adding Participant to Meeting" :
            "User Created new Meeting",
        "From", "Scratch");

        // No initial invitees are given, so the user picks participants on the chat tab.
        startInviteActivity(null, Constants.MEETING_INVITE_IM_TAB);
      }
      else
      {
        AccessionMeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(mContext);
      }
    }
  }

  /**
   * Invites the contact from which the meeting flow was initiated.
   * @param displayName  The name of the contact to be invited
   * @param address   The JID of the contact to be invited
   * @param source The key indicating what triggered the flow
   */
  public void createMeetingInvite(String displayName, String address, String source)
  {
    sLog.d("Checking whether to show invite activity");

    AccessionMeetingInterface meetingProcessor = mBinder.getMeetingInterface();

    if (!maybeShowInCallToast() &&
        !maybeShowMeetingLockedPopup() &&
        !maybeShowChatAccountOfflinePopup() )
    {
      if (meetingProcessor != null)
      {
        sLog.d("Checking whether to invite " + address);

        boolean isGroupChat = GroupChatManager.isGroupChatRoomId(address);

        // For a group chat address, only the left-group check runs. For a 1:1 address, the
        // empty-address check runs first and then the offline-contact check. Short-circuiting
        // means presence is never looked up for an empty address, and at most one popup is shown.
        if ( (!isGroupChat || !maybeShowLeftGroupChatPopup(address)) && // if group chat left group
             ( isGroupChat || (!maybeShowNoChatAddressPopup(address) && // if 1:1 chat, no chat address
                               !maybeShowOfflineContactPopup(displayName, address))))
        {
          sLog.d("Inviting by IM");

          AnalyticsAgent.logEvent(
              meetingProcessor.isInMeeting() ? "Adding Participant to Meeting" :
                                               "User Created new Meeting",
              "From", source);

          ArrayList<IMRecipient> inviteeList = new ArrayList<>();
          IMRecipient recipient = IMRecipient.fromJid(displayName, address);
          inviteeList.add(recipient);

          startInviteActivity(inviteeList, Constants.MEETING_INVITE_IM_TAB);
        }
      }
      else
      {
        AccessionMeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(mContext);
      }
    }
  }

  /** Invites the group contact from which the meeting flow was initiated. */
  public void createMeetingInviteFromGroupContact(long groupContactId)
  {
    // The group contact is read before any of the checks, so this lookup happens even when a check
    // then stops the flow.
    String groupContactName = GroupContactManager.getGroupContact(mContext, groupContactId).getDisplayName();
    AccessionMeetingInterface meetingProcessor = mBinder.getMeetingInterface();

    if (!maybeShowInCallToast() &&
        !maybeShowMeetingLockedPopup() &&
        !maybeShowChatAccountOfflinePopup() )
    {
      if (meetingProcessor != null)
      {
        AnalyticsAgent.logEvent(
            meetingProcessor.isInMeeting() ? "Adding Participant to Meeting" :
                "User Created new Meeting",
            "From",
            "Group Contact");

        ArrayList<IMRecipient> inviteeList = new ArrayList<>();
        IMRecipient recipient = IMRecipient.fromGroupContact(groupContactName, groupContactId);
        inviteeList.add(recipient);

        startInviteActivity(inviteeList, Constants.MEETING_INVITE_IM_TAB);
      }
      else
      {
        AccessionMeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(mContext);
      }
    }
  }

  /**
   * Checks whether the chat account is offline (only if IM is allowed for this mailbox).
   * If it is offline, asks the user what they want to do.
   */
  private boolean maybeShowChatAccountOfflinePopup()
  {
    boolean imRequired;

    try
    {
      // A URL-sharing prompt is needed only when IM is allowed for this mailbox and the device is
      // not meant to be signed into chat. If the lookup throws, the exception is handled and no
      // prompt is shown, so the invite flow carries on.
      imRequired = mAccountInterface.isIMAllowed(mMailboxId) && !IMHelper.shouldBeSignedIn(mContext);
    }
    catch (AccountException e)
    {
      e.handle(mContext);
      imRequired = false;
    }

    if (imRequired)
    {
      sLog.d("Chat account offline, asking user to invite by URL");
      AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
          .setTitle(R.string.meeting_no_chat_connection_title)
          .setMessage(mContext.getString(R.string.meeting_no_chat_connection_body, mBrandingUtils.getName()))
          .setOnCancelListener(dialog -> sLog.user("Dismissed Share Meeting URL dialog via back button"))
          .setPositiveButton(R.string.global_Continue, (dialog, which) ->
          {
            sLog.user("Selected Share Meeting URL");
            // An empty invitee list is passed, and tab 2 opens the URL-sharing tab directly.
            startInviteActivity(new ArrayList<IMRecipient>(), Constants.MEETING_INVITE_URL_TAB);
          });

      // The "sign into chat" option is offered only when the stored "signed out" flag is true,
      // which defaults to false. Otherwise the dialog has just the Continue button and back-button
      // cancel.
      if (Constants.getBoolean(mContext, "signed out", false))
      {
        builder.setNegativeButton(R.string.meeting_sign_into_chat, (dialog, which) ->
          {
            sLog.user("Selected Sign into Chat");
            mContext.startActivity(LauncherActivity.getTabIntent(mContext,
                                                                 mMailboxId,
                                                                 TabEnum.CHAT));
          });
      }

      builder.create().show();
    }

    return imRequired;
  }

  /**
   * Check whether the currently-active meeting is locked. If it is, asks the user whether they want to return
   * to the meeting.
   */
  public boolean maybeShowMeetingLockedPopup()
  {
    AccessionMeetingInterface meetingProcessor = mBinder.getMeetingInterface();
    // The lambda below captures meetingProcessor. It can only run when meetingIsLocked is true,
    // which already implies a non-null processor.
    boolean meetingIsLocked = meetingProcessor != null &&
                              meetingProcessor.isCurrentMeetingLocked();

    if (meetingIsLocked)
    {
      sLog.d("The current meeting is locked, showing popup");
      new AlertDialog.Builder(mContext)
          .setTitle(R.string.meeting_locked_title )
          .setMessage(R.string.meeting_locked_body)
          .setNegativeButton(R.string.global_Cancel,
                             (dialog, which) ->
                             sLog.user("Dismissed dialog"))
          .setPositiveButton(R.string.return_to_meeting,
                             (dialog, which) ->
                             {
                               sLog.user("Chooses to return to meeting");
                               meetingProcessor.returnToMeeting();
                             })
          .create()
          .show();
    }

    return meetingIsLocked;
  }

  /** Checks whether the user is missing the required chat address. If so, asks them if they want to try sharing
   * a meeting URL instead. */
  private boolean maybeShowNoChatAddressPopup( String chatAddress )
  {
    boolean noChatAddress = Strings.isEmpty(chatAddress);

    if (noChatAddress)
    {
      sLog.d("No chat address, asking user to invite by URL");
      new AlertDialog.Builder(mContext)
          .setTitle(R.string.meeting_no_im_address_title)
          .setMessage(mContext.getString(R.string.meeting_no_im_address_body, mBrandingUtils.getName()))
          .setOnCancelListener(dialog -> sLog.user("Dismissed Share Meeting URL dialog via back button"))
          .setPositiveButton(
              R.string.global_Continue,
              (dialog, which) ->
              {
                sLog.user("Selected Share Meeting URL");
                startInviteActivity(new ArrayList<IMRecipient>(), Constants.MEETING_INVITE_URL_TAB);
              })
          .create()
          .show();
    }

    return noChatAddress;
  }

  /**
   * Check if we're on a call (native or Accession call).
   * If we are, display a toast asking the user to end their call before rejoining a meeting.
   */
  public boolean maybeShowInCallToast()
  {
    // Any state other than idle, ringing included, counts as a native call.
    boolean inNativeCall = mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    boolean inAccessionCall = PJSUA.isActiveCall();
    boolean inCall = inNativeCall || inAccessionCall;

    AccessionMeetingInterface meetingProcessor =
                                  mBinder.getMeetingInterface();

    // Native voice permission is looked up with the mailbox id from shared preferences. Every
    // other account check in this class uses mMailboxId.
    if (meetingProcessor != null &&
        mAccountInterface.isNativeVoiceAllowed(MailboxId.getFromSharedPrefs(mContext)))
    {
      // A native call that is the current meeting doesn't count as being in a call
      inCall = inNativeCall && !meetingProcessor.isCurrentMeeting() ||
               inAccessionCall;
    }

    if (inCall)
    {
      sLog.d("User is in call. Native call: " + inNativeCall + "; Accession call: " + inAccessionCall);
      mToastDisplayer.showToast(R.string.meeting_in_call_error, Toast.LENGTH_LONG);
    }

    return inCall;
  }

  /** Check if the contact we want to invite is currently offline or nonexistent, and if so ask the user if they
   * want to try inviting by URL or abort.
   */
  private boolean maybeShowOfflineContactPopup(String displayName, String address)
  {
    LocalizedPresence contactPresence = IMUtils.getPresence(mContext, address);
    // A missing presence record counts the same as an offline contact.
    boolean recipientOffline = contactPresence == null || !contactPresence.isOnline;

    if (recipientOffline)
    {
      sLog.d("User is offline.");
      new AlertDialog.Builder(mContext)
          .setTitle(mContext.getString(R.string.meeting_offline_contact_dialog_title, displayName))
          .setMessage(mContext.getString(R.string.meeting_offline_contact_dialog_body, mBrandingUtils.getName()))
          .setOnCancelListener(dialog -> sLog.user("Dismissed Share Meeting URL dialog via back button"))
          .setPositiveButton(
              R.string.global_Continue,
              (dialog, which) ->
              {
                sLog.user("Selected Share Meeting URL");
                startInviteActivity(new ArrayList<IMRecipient>(), Constants.MEETING_INVITE_URL_TAB);
              })
          .create()
          .show();
    }

    return recipientOffline;
  }

  /**
   * Checks whether the group chat at this address is no longer active. If it is not, this asks
   * whether to continue with the invite flow, and it returns true when the dialog was shown.
   */
  private boolean maybeShowLeftGroupChatPopup(String address)
  {
    boolean groupChatNotActive = !GroupChatManager.isGroupChatActive(mContext, address);

    if (groupChatNotActive)
    {
      sLog.d("Showing left group chat dialog");
      new AlertDialog.Builder(mContext)
        .setTitle(mContext.getString(R.string.meeting_left_group_chat_dialog_title))
        .setMessage(mContext.getString(R.string.meeting_left_group_chat_dialog_body))
        .setOnCancelListener(dialog -> sLog.user("Dismissed Share Meeting URL dialog via back button"))
        .setPositiveButton(R.string.global_Continue,
                           (dialog, which) ->
                             {
                               sLog.user("Selected Share Meeting URL");
                               // Continuing from this dialog opens tab 1, the chat tab, with no
                               // invitees, unlike the other fallback dialogs that open tab 2.
                               startInviteActivity(new ArrayList<IMRecipient>(), Constants.MEETING_INVITE_IM_TAB);
                             })
        .create()
        .show();
    }

    return groupChatNotActive;
  }

  /**
   * Check if the user is already in a meeting. If they are, display a toast telling them so.
   */
  public boolean maybeShowMeetingInProgressToast()
  {
    AccessionMeetingInterface meetingProcessor = mBinder.getMeetingInterface();
    // A null meeting processor counts as not in a meeting, so the caller proceeds.
    boolean inMeeting = meetingProcessor != null && meetingProcessor.isInMeeting();

    if (inMeeting)
    {
      sLog.d("The current meeting is in progress, showing toast");
      mToastDisplayer.showToast(R.string.meeting_error_meeting_in_progress, Toast.LENGTH_LONG);
    }

    return inMeeting;
  }

  /** Returns true if the user has Accession Meetings and IM. */
  public boolean areMeetingAndIMAllowed()
  {
    try
    {
      // This is null-safe on the account interface. If the lookup throws, the exception is handled
      // and both features are treated as unavailable.
      return mAccountInterface != null && mAccountInterface.isAccessionMeetingAllowed(mMailboxId) &&
             mAccountInterface.isIMAllowed(mMailboxId);
    }
    catch (AccountException e)
    {
      e.handle(mContext);
      return false;
    }
  }

  /** Gets the list of scheduled meetings from Accession Meeting and goes to the list of scheduled meetings
   * activity. */
  void startScheduledMeetingsListActivity()
  {
    AccessionMeetingInterface meetingProcessor = mBinder.getMeetingInterface();

    if (meetingProcessor != null)
    {
      meetingProcessor.getScheduledMeetings(
        mMailboxId,
        new AccessionMeetingInterface.ScheduledMeetingsCallback()
        {
          @Override
          public void onSuccess(@NonNull ArrayList<ScheduledMeetingInterface> scheduledMeetings)
          {
            // The list is passed as parcelable extras, so ScheduledMeetingInterface items must be
            // Parcelable.
            Intent in = new Intent(mContext, ScheduledMeetingsListActivity.class)
              .putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId)
              .putParcelableArrayListExtra(
                  "scheduled meetings",
                  scheduledMeetings);
            mContext.startActivity(in);
          }

          @Override
          public void onFailure(AccessionMeetingError error)
          {
            sLog.e("Failed to get meetings list: ", error);
            // The toast is posted through runOnUiThread, so it shows on the UI thread whichever
            // thread delivers the failure.
            mContext.runOnUiThread(() -> error.displayToast(mContext));
          }
        });
    }
    else
    {
      AccessionMeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(mContext);
    }
  }

  /** Joins the meeting with the specified meeting id. */
  void joinScheduledMeeting(String meetingId)
  {
    // The meeting-in-progress toast takes priority over the in-call toast, and only one of them is
    // shown.
    if (!maybeShowMeetingInProgressToast() &&
        !maybeShowInCallToast())
    {
      AnalyticsAgent.logEvent("User Joined Meeting",
                              "From",
                              "Upcoming Meetings");

      AccessionMeetingInterface meetingProcessor = mBinder.getMeetingInterface();

      if (meetingProcessor != null)
      {
        meetingProcessor.joinScheduledMeeting(meetingId);
      }
      else
      {
        AccessionMeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(mContext);
      }
    }
  }

  /** Copies the invite URL to the clipboard. */
  void copyToClipboard(String meetingId)
  {
    AnalyticsAgent.logEvent(
        "Inviting participants to Meeting",
        "From",
        "Copy URL");

    // The copy is done by starting CopyToClipboardActivity, not by using the clipboard directly
    // here.
    Intent copyIntent = getCopyToClipboardIntent(meetingId);
    mContext.startActivity(copyIntent);
  }

  /** Sends an e-mail with the invite URL. */
  void sendInviteEmail(String meetingId)
  {
    AnalyticsAgent.logEvent(
        "Inviting participants to Meeting",
        "From",
        "Email");

    Intent emailIntent = getEmailIntent(meetingId);
    mContext.startActivity(
        Intent.createChooser(emailIntent, mContext.getString(R.string.send_email)));
  }

  /**
   * Shows a chooser, allowing the user to do one of the following:
   * <ul>
   *   <li>add the event to their calendar (if addCalendarIntents is true)</li>
   *   <li>send an email with details of the meeting</li>
   *   <li>copy the meeting URL</li>
   * </ul>
   * If addCalendarIntents is false, the option to add to their calendar won't be included.
   */
  void showChooser(@NonNull ScheduledMeetingInterface scheduledMeeting, boolean addCalendarIntents)
  {
    // The email intent is the chooser's main target. Calendar apps and the copy option are added
    // through EXTRA_INITIAL_INTENTS, which Android lists ahead of the resolved email handlers.
    Intent chooser =
        Intent.createChooser(getEmailIntent(scheduledMeeting),
                             mContext.getString(R.string.scheduled_meetings_context_menu_invite));

    List<Intent> chooserIntents = new ArrayList<>();

    if (addCalendarIntents)
    {
      // Enumerate a list of activities that could handle this Intent. For each one,
      // by resolving the Intent into a LabeledIntent, we can display both the
      // application name & logo in the chooser prompt.
      PackageManager packageManager = mContext.getPackageManager();
      Intent calendarIntent = getCalendarEventIntent(scheduledMeeting);
      List<ResolveInfo> calendarActivities = packageManager.queryIntentActivities(calendarIntent, 0);

      for (ResolveInfo ri : calendarActivities)
      {
        // Each calendar app gets an explicit copy of the intent aimed at its own component. This
        // lets the chooser show it as a separate labelled entry instead of one generic target.
        Intent intent = new Intent(calendarIntent).setComponent(new ComponentName(ri.activityInfo.packageName,
                                                                                  ri.activityInfo.name));
        chooserIntents.add(new LabeledIntent(intent, ri.activityInfo.packageName, ri.loadLabel(packageManager), ri.icon));
      }
    }

    // The copy-URL option is always offered, whether or not calendar entries were added.
    chooserIntents.add(new LabeledIntent(
        getCopyToClipboardIntent(scheduledMeeting.getId()),
        mContext.getPackageName(),
        R.string.meeting_copy_url_button,
        R.drawable.ic_content_copy_black_24dp));

    // The array is sized exactly to the list, so toArray fills it with no trailing nulls.
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                     chooserIntents.toArray(new LabeledIntent[chooserIntents.size()]));

    mContext.startActivity(chooser);
  }

  /** Returns an Intent which sends an email when used with startActivity, with params set to:
   * <ul>
   *   <li> recipient: blank </li>
   *   <li> subject: meeting email subject including accessionMeetingName </li>
   *   <li> body: accessionMeetingName invitation including meeting URL</li>
   * </ul>
   * @param meetingId in this case The room number of the meeting
   * @return An Intent as described above.
   */
  @NonNull
  private Intent getEmailIntent(String meetingId)
  {
    sLog.i("Creating email intent for meeting: ", meetingId);
    String accessionMeetingName = mBrandingUtils.getAccessionMeetingName();
    String subject = mContext.getString(R.string.meeting_email_subject, accessionMeetingName);
    String displayName = getDisplayName();

    // getDisplayName falls back to the mailbox number and then to a stored name. The unnamed-host
    // template is used only if all of those give null.
    String body = displayName != null ?
        String.format(mContext.getString(R.string.meeting_email_body_instant_named_host), displayName, accessionMeetingName) :
        String.format(mContext.getString(R.string.meeting_email_body_instant_unnamed_host), accessionMeetingName);

    // Instant meetings never carry a password, so the without-password URL template is always used
    // here.
    body += mContext.getString(R.string.meeting_email_body_url_without_password, getInviteUrl(meetingId));

    String formattedRoomNumbersString = getDialInNumbersString();

    // The dial-in paragraph is added only when at least one non-empty dial-in number is
    // configured.
    if (!Strings.isEmpty(formattedRoomNumbersString))
    {
      body += String.format(mContext.getString(R.string.meeting_email_body_phone),
                            formattedRoomNumbersString,
                            AccessionMeetingUtils.formatMeetingId(meetingId));
    }

    return getEmailIntent(subject, body);
  }

  /** Returns an Intent which sends an email when used with startActivity, with params set to:
   * <ul>
   *   <li> recipient: blank </li>
   *   <li> subject: the meeting topic </li>
   *   <li> body: accessionMeetingName invitation including meeting URL, time, and topic</li>
   * </ul>
   * @param scheduledMeeting The scheduled meeting to invite to.
   * @return An Intent as described above.
   */
  @NonNull
  private Intent getEmailIntent(ScheduledMeetingInterface scheduledMeeting)
  {
    sLog.i("Creating email intent for scheduled meeting: ", scheduledMeeting.getId());
    String subject = scheduledMeeting.getTopic();
    String body = createEmailBody(scheduledMeeting);

    return getEmailIntent(subject, body);
  }

  /** Creates the body text for the meeting invitation email */
  @NonNull
  private String createEmailBody(ScheduledMeetingInterface scheduledMeeting)
  {
    String displayName = getDisplayName();
    String accessionMeetingName = mBrandingUtils.getAccessionMeetingName();

    String body = displayName != null ?
                  mContext.getString(R.string.meeting_email_body_scheduled_named_host, displayName, accessionMeetingName) :
                  mContext.getString(R.string.meeting_email_body_scheduled_unnamed_host, accessionMeetingName);

    if (!scheduledMeeting.isRecurring())
    {
      // A recurring meeting has no single start time, so only its topic goes in. A one-off
      // meeting's time is formatted in the meeting's own time zone, not the device's.
      String formattedTimeAndDate = TimeUtils.formatDateTime(mContext,
                                                             TimeZone.getTimeZone(scheduledMeeting.getTimeZoneId()),
                                                             scheduledMeeting.getStartTime(),
                                                             true);

      body += mContext.getString(R.string.meeting_email_body_scheduled_details_not_recurring,
                                 scheduledMeeting.getTopic(),
                                 formattedTimeAndDate);
    }
    else
    {
      body += mContext.getString(R.string.meeting_email_body_scheduled_details_recurring, scheduledMeeting.getTopic());
    }

    String password = scheduledMeeting.getPassword();

    // A non-empty password switches to the template that shows the password next to the URL.
    if (Strings.isEmpty(password))
    {
      body += mContext.getString(R.string.meeting_email_body_url_without_password, getInviteUrl(scheduledMeeting.getId()));
    }
    else
    {
      body += mContext.getString( R.string.meeting_email_body_url_with_password, getInviteUrl(scheduledMeeting.getId()), password );
    }

    String formattedRoomNumbersString = getDialInNumbersString();

    if (!Strings.isEmpty(formattedRoomNumbersString))
    {
      body += String.format(mContext.getString(R.string.meeting_email_body_phone),
                            formattedRoomNumbersString,
                            AccessionMeetingUtils.formatMeetingId(scheduledMeeting.getId()));
    }

    return body;
  }

  @NonNull
  private String getDialInNumbersString()
  {
    // There may be multiple dial in numbers, so join them into one presentation string here
    String formattedRoomNumbersString = "";
    String dialInNumberPrefix = "";
    // Empty entries are skipped, and the separator is added only before the second and later kept
    // numbers. For example, numbers "111", "" and "222" with separator S give "111 S 222". No
    // usable numbers give "".
    for (String rNumber : mBrandingUtils.getDialInNumbers())
    {
      // Only bother with non-empty numbers
      if (!Strings.isEmpty(rNumber))
      {
        formattedRoomNumbersString += dialInNumberPrefix +  rNumber;
        dialInNumberPrefix = " " + mContext.getString(R.string.meeting_email_phones_separator) + " ";
      }
    }
    return formattedRoomNumbersString;
  }

  private Intent getEmailIntent(String subject, String body)
  {
    // This is a mailto URI with an empty recipient, so the user picks the addressee.
    // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, and the
    // pair starts the mail app in a fresh task.
    return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, body)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                  Intent.FLAG_ACTIVITY_CLEAR_TASK);
  }

  /** Returns an Intent which makes a calendar event when used with startActivity, with params set to:
   * <ul>
   *   <li> title: the meeting topic </li>
   *   <li> location: the meeting invite URL</li>
   *   <li> begin: start time </li>
   *   <li> end: end time </li>
   *   <li> description: body of email invite </li>
   * </ul>
   * @param scheduledMeeting The scheduled meeting to add to the calendar.
   * @return An Intent as described above.
   */
  @NonNull
  private Intent getCalendarEventIntent(ScheduledMeetingInterface scheduledMeeting)
  {
    Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);

    intent.putExtra(CalendarContract.Events.TITLE, scheduledMeeting.getTopic());
    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, getInviteUrl(scheduledMeeting.getId()));
    // CalendarContract reads these begin and end extras as milliseconds since the epoch.
    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, scheduledMeeting.getStartTime());
    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, scheduledMeeting.getEndTime());
    // The description reuses the email body, so it includes the password whenever the meeting has
    // one.
    intent.putExtra(CalendarContract.Events.DESCRIPTION, createEmailBody(scheduledMeeting));

    return intent;
  }

  /** Returns an intent for CopyToClipboardActivity that copies the meeting's invite URL to the clipboard. */
  private Intent getCopyToClipboardIntent(String meetingId)
  {
    return new Intent(mContext, CopyToClipboardActivity.class)
        .putExtra("text to copy", getInviteUrl(meetingId));
  }

  /** Returns the user's display name. If no name is available, returns the mailbox number.
   * If neither is available, returns the stored meeting display name.
   */
  String getDisplayName()
  {
    String displayName = null;

    if (mAccountInterface != null)
    {
      // If they have a display name, return that
      displayName = mAccountInterface.getDisplayName(mMailboxId);

      // The number fallback is only reached when there is an account interface and it returns no
      // display name.
      if (displayName == null)
      {
        // Fall back to number
        displayName = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class).formatNumberToDisplay(mAccountInterface.getMailboxNumber(mMailboxId));
      }
    }

    // This last fallback is also used when mAccountInterface is null.
    return displayName != null ? displayName : com.cysadex.common.Constants.getString(mContext, "accession meeting display name");
  }

  private String getInviteUrl(String id)
  {
    String vanityDomain = AccessionMeetingUtils.getVanityUrl(mContext);
    // The vanity domain is concatenated directly, so it must end with "/". For example, "host/"
    // with id "12345" gives "host/j/12345".
    return vanityDomain + "j/" + id;
  }

  /** Starts the invite activity on the given tab (1 for chat invites, 2 for sharing the meeting URL). */
  private void startInviteActivity(ArrayList<IMRecipient> initialInvitees, int tab)
  {
    sLog.d("Firing Intent to InviteMeetingParticipantsActivity");
    Intent in = new Intent(mContext, InviteMeetingParticipantsActivity.class);
    in.putExtra("meeting invite tab", tab);
    // A null list adds no invitees extra, while an empty list sends an empty one. Tab 1 is chat
    // invites and tab 2 is sharing the URL.
    if (initialInvitees != null)
    {
      in.putParcelableArrayListExtra("meeting invitees", initialInvitees);
    }
    mContext.startActivity(in);
  }
}
