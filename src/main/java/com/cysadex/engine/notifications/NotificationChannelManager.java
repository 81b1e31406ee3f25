package com.cysadex.engine.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommonPreferences;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.log.Logger;

import java.util.List;
import java.util.Random;

import org.koin.java.KoinJavaComponent;

/**
 * The NotificationChannelManager handles creating Android Notification Channels
 * for Android O+ only.
 *
 */
public class NotificationChannelManager
{
  private static final Logger sLog = new Logger(NotificationChannelManager.class);

  // Datastructures to track the notification channels.
  public static final String NOTIFICATION_PERSISTENT_CHANNEL_ID = "persistent_channel";
  public static final String NOTIFICATION_CALL_CHANNEL_ID = "call_channel";
  public static final String NOTIFICATION_INVALID_SIM_CHANNEL_ID = "invalid_sim_channel";
  public static final String NOTIFICATION_PASSWORD_EXPIRED_ID = "password_expired_channel";
  public static final String NOTIFICATION_RATING_CHANNEL_ID = "rating_channel";
    public static final String NOTIFICATION_VM_CHANNEL_BASE_ID = "voicemail_channel";
  public static final String NOTIFICATION_IM_CHANNEL_BASE_ID = "im_channel";
  public static final String NOTIFICATION_INCOMING_CALL_CHANNEL_BASE_ID = "incoming_call_channel";
  public static final String NOTIFICATION_WAITING_CALL_CHANNEL_BASE_ID = "waiting_call_channel";
  public static final String NOTIFICATION_MISSED_CALL_CHANNEL_ID = "missed_call_channel";

  // Track the currently used Vm, IM, incoming call and waiting call notification channels
  public static String sNotificationVmChannelId = NOTIFICATION_VM_CHANNEL_BASE_ID;
  public static String sNotificationImChannelId = NOTIFICATION_IM_CHANNEL_BASE_ID;
  public static String sNotificationIncomingCallChannelId = NOTIFICATION_INCOMING_CALL_CHANNEL_BASE_ID;
  public static String sNotificationWaitingCallChannelId = NOTIFICATION_WAITING_CALL_CHANNEL_BASE_ID;


  public static final String NOTIFICATION_CALL_GROUP_ID = "call_group";

    /**
     * These stay null until findExistingChannels or a create method sets them. A null here is what
     * makes the check methods create a brand new channel.
     */
    private static NotificationChannel sVmNotificationChannel;
    private static NotificationChannel sImNotificationChannel;
    private static NotificationChannel sIncomingCallNotificationChannel;
    private static NotificationChannel sWaitingCallNotificationChannel;

    private NotificationChannelManager(){}

  /**
   *
   * @return true if notification channels are supported on this device.
   */
  public static boolean useNotificationChannels() {
    // Notification channels were added in API 26 (Oreo). Every public entry point checks this
    // except the invalid SIM and password expired creators, which callers must guard themselves.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return true;
    }
    return false;
  }

  /**
   *
   * Used to create the default notification channels.
   *
   * @param context
   */
  public static void createDefaultChannels(Context context) {
    if (useNotificationChannels()) {
      createPersistentNotificationChannel(context);
      createOngoingCallNotificationChannels(context);
      createMissedCallNotificationChannel(context);
      // The rating channel exists only when user feedback is enabled in branding. Callers posting
      // to NOTIFICATION_RATING_CHANNEL_ID rely on this.
      if (BrandingUtils.isUserFeedbackEnabled()) {
        createRatingNotificationChannel(context);
      }
      // Runs after the fixed channels are created, and must run before any
      // check*NotificationChannel call. Otherwise a check would see a null field and create a
      // second channel of that kind, and this scan would then delete the older one as a duplicate.
      findExistingChannels(context);
    } else {
      sLog.w("Shouldn't be trying to use NotificationChannelManager before Oreo");
    }
  }

  /**
   *
   * Used to find the existing VM, IM, incoming call and waiting call channels,
   * storing the first of each kind and deleting any duplicates.
   *
   * @param context
   */
  @TargetApi(26)
  private static void findExistingChannels(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    List<NotificationChannel> channels = notificationManager.getNotificationChannels();

    // Matching is by prefix because the stored ids carry a random numeric suffix. None of the
    // fixed ids ("call_channel", "missed_call_channel" and so on) starts with one of these four
    // prefixes, so they are never touched here.
    for (NotificationChannel channel : channels)
    {
      String id = channel.getId();
      if ( id.startsWith(NotificationChannelManager.NOTIFICATION_VM_CHANNEL_BASE_ID)) {
        sLog.i("Found existing VM notification channel: ", id);
        // The first channel of each kind found is kept, so which one survives depends on the order
        // the system returns them in. A field that is already set, either from an earlier call or
        // because a check method created a channel first, always wins over channels found here.
        if (null == sVmNotificationChannel) {
          sLog.i("Updating stored VM notification channel");
          sVmNotificationChannel = channel;
          sNotificationVmChannelId = id;
        } else {
          // This shouldn't happen, but be sure to not leave behind any
          // old channels.
          if (!id.equals(sNotificationVmChannelId)) {
            sLog.w("Have more than one VM notification channel, unexpected but clear up");
            notificationManager.deleteNotificationChannel(id);
          }
        }
      } else if ( id.startsWith(NOTIFICATION_IM_CHANNEL_BASE_ID)) {
        sLog.i("Found existing IM notification channel: ", id);
        if (null == sImNotificationChannel) {
          sLog.i("Updating stored IM notification channel");
          sImNotificationChannel = channel;
          sNotificationImChannelId = id;
        } else {
          // This shouldn't happen, but be sure to not leave behind any
          // old channels.
          if (!id.equals(sNotificationImChannelId)) {
            sLog.w("Have more than one IM notification channel, unexpected but clear up");
            notificationManager.deleteNotificationChannel(id);
          }
        }
      } else if ( id.startsWith(NOTIFICATION_INCOMING_CALL_CHANNEL_BASE_ID)) {
        sLog.i("Found existing incoming call notification channel: ", id);
        if (null == sIncomingCallNotificationChannel) {
          sLog.i("Updating stored incoming call notification channel");
          sIncomingCallNotificationChannel = channel;
          sNotificationIncomingCallChannelId = id;
        } else {
          // This shouldn't happen, but be sure to not leave behind any
          // old channels.
          if (!id.equals(sNotificationIncomingCallChannelId)) {
            sLog.w("Have more than one incoming call notification channel, unexpected but clear up");
            notificationManager.deleteNotificationChannel(id);
          }
        }
      } else if ( id.startsWith(NOTIFICATION_WAITING_CALL_CHANNEL_BASE_ID)) {
        sLog.i("Found existing waiting call notification channel: ", id);
        if (null == sWaitingCallNotificationChannel) {
          sLog.i("Updating stored waiting call notification channel");
          sWaitingCallNotificationChannel = channel;
          sNotificationWaitingCallChannelId = id;
        } else {
          // This shouldn't happen, but be sure to not leave behind any
          // old channels.
          if (!id.equals(sNotificationWaitingCallChannelId)) {
            sLog.w("Have more than one waiting call notification channel, unexpected but clear up");
            notificationManager.deleteNotificationChannel(id);
          }
        }
      }
    }
  }

  /**
   *
   * Used to determine if an instant message notification channel needs updating.
   *
   * If no IM channel exists yet, one is created.  Otherwise the channel is only
   * replaced when the ringtone is enabled and differs from the channel's sound,
   * to avoid having (potentially) multiple IM notification channels.
   *
   * If we changed the contents of the channel, delete it, and create the replacement,
   * since this seems to be the only way of changing these notification channels.
   *
   * @param context - used to get the notification manager, so we can create the channel.
   */
  public static void checkImNotificationChannel(Context context) {
    if (useNotificationChannels()) {
      if (sImNotificationChannel == null ) {
        sLog.i("Creating brand new IM notification channel");
        NotificationChannelManager.createImNotificationChannel(context);
      } else {
        sLog.i("Check IM channel config is correct");
        Uri soundUri = sImNotificationChannel.getSound();
        Uri configuredSoundUri = Uri.parse(CommonPreferences.getString(context, "im ringtone"));
        boolean beep = CommonPreferences.getBoolean(context, "im use ringtone", true);

        // When the ringtone preference is off, the channel is left as it is even if its sound
        // differs from the configured one. Only an enabled, changed ringtone causes a replacement.
        if (beep && !soundUri.equals(configuredSoundUri)) {
          sLog.i("Ringtone updated, delete existing channel and create new one.");
          NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          // Delete must come before createImNotificationChannel, which overwrites
          // sNotificationImChannelId. In the other order the new channel would be deleted and the
          // old one kept.
          notificationManager.deleteNotificationChannel(NotificationChannelManager.sNotificationImChannelId);
          createImNotificationChannel(context);
        }
      }
    }
  }

    /**
     *
     * Used to determine if an voicemail notification channel needs updating.
     *
     * There are several cases when we need to update the VM notification channel:
     * - the ringtone has changed.
     *
     * We only modify the channel if one of these changes.  Otherwise,
     * leave the channel as is, to avoid having (potentially) multiple
     * VM notification channels.
     *
     * If we changed the contents of the channel, delete it, and create the replacement,
     * since this seems to be the only way of changing these notification channels.
     *
     * @param context - used to get the notification manager, so we can create the channel.
     */
    public static void checkVmNotificationChannel(Context context, MailboxDBAdapter mailboxDBAdapter, long mailboxId) {

      if (useNotificationChannels()) {
          if (NotificationChannelManager.sVmNotificationChannel == null ) {
              sLog.i("Creating brand new VM notification channel");
              NotificationChannelManager.createVmNotificationChannel(context, mailboxDBAdapter, mailboxId);
          } else {
              sLog.i("Check VM channel config is correct");
              Uri soundUri = sVmNotificationChannel.getSound();
              // The cursor is closed in finally whether or not the lookup succeeds. Any failure
              // only logs, and the existing channel is kept unchanged.
              Cursor cursor = null;

              try {
                  cursor = mailboxDBAdapter.getMailboxData(mailboxId);

                  // With no mailbox row nothing is compared, so the channel stays as it is.
                  if (cursor.moveToFirst()) {
                      String configuredRingtone = cursor.getString(cursor.getColumnIndex("notify_sound"));
                      Uri configuredSoundUri = Uri.parse(configuredRingtone);

                      if (!soundUri.equals(configuredSoundUri)) {
                          sLog.i("Ringtone updated, delete existing channel and create new one.");
                          NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                          // Delete before create: createVmNotificationChannel replaces
                          // sNotificationVmChannelId, so this is the last point where the old id
                          // is known.
                          notificationManager.deleteNotificationChannel(NotificationChannelManager.sNotificationVmChannelId);
                          createVmNotificationChannel(context, mailboxDBAdapter, mailboxId);
                      }
                  }
              } catch (Exception e) {
                  sLog.w("Caught exception checking if VM needs updating");
              } finally {

                  if (cursor != null) {
                      cursor.close();
                  }
              }
          }
      }
    }


    /**
     *
     * Used to determine if an incoming call notification channel needs updating.
     *
     * There are several cases when we need to update the incoming call notification channel:
     * - the ringtone has changed.
     *
     * We only modify the channel if one of these changes.  Otherwise,
     * leave the channel as is, to avoid having (potentially) multiple
     * incoming call notification channels.
     *
     * If we changed the contents of the channel, delete it, and create the replacement,
     * since this seems to be the only way of changing these notification channels.
     *
     * @param context - used to get the notification manager, so we can create the channel.
     */
    public static void checkIncomingCallNotificationChannel(Context context) {
        if (useNotificationChannels()) {
            if (sIncomingCallNotificationChannel == null ) {
                sLog.i("Creating brand new incoming call notification channel");
                NotificationChannelManager.createIncomingCallNotificationChannel(context);
            } else {
                sLog.i("Check incoming call channel config is correct");
                Uri soundUri = sIncomingCallNotificationChannel.getSound();
                String configuredRingtone = CommonPreferences.getString(context, "call ringtone");
                Uri configuredSoundUri = Uri.parse(configuredRingtone);

                if (!soundUri.equals(configuredSoundUri)) {
                    sLog.i("Ringtone updated, delete existing channel and create new one.");
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Delete before create, for the same reason: the create call overwrites
                    // sNotificationIncomingCallChannelId with a new random id.
                    notificationManager.deleteNotificationChannel(NotificationChannelManager.sNotificationIncomingCallChannelId);
                    createIncomingCallNotificationChannel(context);
                }
            }
        }
    }

    /**
     *
     * Used to determine if an waiting call notification channel needs to be created.
     *
     * @param context - used to get the notification manager, so we can create the channel.
     */
    public static void checkWaitingCallNotificationChannel(Context context) {
        if (useNotificationChannels()) {
            // Unlike the other check methods, this one never replaces an existing channel, because
            // its sound comes from a fixed app resource rather than a preference.
            if (sWaitingCallNotificationChannel == null ) {
                sLog.i("Creating brand new waiting call notification channel");
                NotificationChannelManager.createWaitingCallNotificationChannel(context);
            } else {
                sLog.d("Waiting call notification channel already exists: ", sWaitingCallNotificationChannel.getId());
            }

        }
    }


  @TargetApi(26)
  private static void createPersistentNotificationChannel(Context context) {
    sLog.i("Create Persistent Notification Channel");
    String id = NOTIFICATION_PERSISTENT_CHANNEL_ID;
    String channelName = context.getString(R.string.persistent_notifications);
    String description = context.getString(R.string.peristent_notifications_desc);
    // IMPORTANCE_LOW channels make no sound, and badges are disabled, so the persistent
    // notification stays unobtrusive.
    int importance = NotificationManager.IMPORTANCE_LOW;
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel notificationChannel = new NotificationChannel(id, channelName, importance);

    notificationChannel.setDescription(description);
    notificationChannel.enableLights(false);
    notificationChannel.enableVibration(false);
    notificationChannel.setShowBadge(false);
    notificationManager.createNotificationChannel(notificationChannel);

  }

  @TargetApi(26)
  private static void createOngoingCallNotificationChannels(Context context) {
    sLog.i("Create Ongoing Call Notification Channel");
    String id = NOTIFICATION_CALL_CHANNEL_ID;
    String channelName = context.getString(R.string.call_notifications);
    String description = context.getString(R.string.call_notifications_desc);
    // Low importance keeps the ongoing call notification silent; the ringing comes from the
    // incoming and waiting call channels.
    int importance = NotificationManager.IMPORTANCE_LOW;
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel notificationChannel = new NotificationChannel(id, channelName, importance);

    notificationChannel.setDescription(description);
    notificationChannel.enableLights(false);

    notificationManager.createNotificationChannel(notificationChannel);

  }

    @TargetApi(26)
    public static void createInvalidSimNotificationChannels(Context context) {
        sLog.i("Create Invalid SIM Notification Channel");
        // The provider name is filled into the description string, so the text is fixed at the
        // time the channel is created.
        String provider = KoinJavaComponent.get(BrandingUtils.class).getServiceProviderName();
        String id = NOTIFICATION_INVALID_SIM_CHANNEL_ID;
        String channelName = context.getString(R.string.unsupported_sim_notify_title);
        String description = context.getString(R.string.unsupported_sim_notify_body, provider);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(id, channelName, importance);

        notificationChannel.setDescription(description);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);

        // Creating a channel whose id already exists does not reset the user's sound or importance
        // settings. Calling this again is harmless.
        notificationManager.createNotificationChannel(notificationChannel);

    }

  @TargetApi(26)
  public static void createPasswordExpiredNotificationChannels(Context context) {
    sLog.i("Create Password Expired Notification Channel");
    String id = NOTIFICATION_PASSWORD_EXPIRED_ID;
    String channelName = context.getString(R.string.password_expired_notifications);
    String description = context.getString(R.string.password_expired_notifications_desc);
    int importance = NotificationManager.IMPORTANCE_LOW;
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel notificationChannel = new NotificationChannel(id, channelName, importance);

    notificationChannel.setDescription(description);
    notificationChannel.enableLights(false);
    notificationChannel.enableVibration(false);
    notificationChannel.setShowBadge(false);

    // This channel is not part of createDefaultChannels; it only exists once a caller has invoked
    // this method.
    notificationManager.createNotificationChannel(notificationChannel);

  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private static void createMissedCallNotificationChannel(Context context) {
    sLog.i("Create Missed Call Notification Channel");
    String id = NOTIFICATION_MISSED_CALL_CHANNEL_ID;
    String channelName = context.getString(R.string.missed_call_notifications);
    String description = context.getString(R.string.missed_call_notifications_desc);
    int importance = NotificationManager.IMPORTANCE_DEFAULT;
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel notificationChannel = new NotificationChannel(id, channelName, importance);

    notificationChannel.setDescription(description);
    notificationChannel.enableLights(true);
    notificationChannel.setLightColor(Color.BLUE);
    notificationChannel.enableVibration(false);
    // Passing null clears the sound, so missed call notifications are silent even though
    // IMPORTANCE_DEFAULT would normally play one.
    notificationChannel.setSound(null, null);
    notificationManager.createNotificationChannel(notificationChannel);
  }

  /**
   * Creates a notification channel for rating requests.
   * @param context
   */
  @RequiresApi(api = Build.VERSION_CODES.O)
  private static void createRatingNotificationChannel(Context context) {
    sLog.i("Create Rating notification channel");
    String id = NOTIFICATION_RATING_CHANNEL_ID;
    String channelName = context.getString(R.string.rating_notifications);
    String description = context.getString(R.string.rating_notifications_desc);
    // High importance lets rating requests appear as heads-up notifications, with vibration
    // enabled below.
    int importance = NotificationManager.IMPORTANCE_HIGH;
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel notificationChannel = new NotificationChannel(id, channelName, importance);

    notificationChannel.setDescription(description);
    notificationChannel.enableLights(false);
    notificationChannel.enableVibration(true);
    notificationManager.createNotificationChannel(notificationChannel);
  }

  /**
   *
   * Voicemail notification channels are a little bit different than instant message channels.
   * The creation of a voice mail notification channel depends on the notification sound stored for the mailbox.
   *
   * @param context - used to get the notification manager, so we can create the channel.
   *
   */
  @RequiresApi(api = Build.VERSION_CODES.O)
  private static void createVmNotificationChannel(Context context, MailboxDBAdapter mailboxDBAdapter, long mailboxId) {

      sLog.i("Creating new VM notification channel");

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      // Pick a new stored id.
      int intId = new Random().nextInt(9999999);
      // Channel sound and importance can't be changed once the channel exists, so each replacement
      // gets a fresh id. nextInt(9999999) yields 0 to 9999998, e.g. "voicemail_channel" + 4821
      // gives "voicemail_channel4821". The id is published before the channel is created, so
      // posting code picks up the new id.
      String channelId = NotificationChannelManager.NOTIFICATION_VM_CHANNEL_BASE_ID + intId;
      sLog.i("Generated Channel id ", channelId);
      sNotificationVmChannelId = channelId;


      String channelName = context.getString(R.string.vm_notifications);
      String description = context.getString(R.string.vm_notifications_desc);

      int importance = NotificationManager.IMPORTANCE_HIGH;

      NotificationChannel notificationChannel = new NotificationChannel(sNotificationVmChannelId, channelName, importance);

      notificationChannel.setDescription(description);
      notificationChannel.enableLights(true);
      notificationChannel.setLightColor(Color.BLUE);


      // A mailboxId of -1 skips the lookup. The channel is then created with the system default
      // notification sound.
      if (mailboxId != -1) {

          Cursor cursor = null;

          try {
              cursor = mailboxDBAdapter.getMailboxData(mailboxId);

              if (cursor.moveToFirst()) {
                  String ringtoneUriString = cursor.getString(cursor.getColumnIndex("notify_sound"));
                  AudioAttributes audioAttributes = new AudioAttributes.Builder()
                          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                          .build();

                  // With a null notify_sound the default sound is kept rather than creating a
                  // silent channel.
                  if (ringtoneUriString != null) {
                      sLog.i("VM Setting custom sound as ", ringtoneUriString);
                      notificationChannel.setSound(Uri.parse(ringtoneUriString), audioAttributes);
                  }

                  sLog.i("Sound set successfully");
              }
          }

          catch (Exception e) {
              sLog.w("Failed to use cursor to look up notification sound - use default");
          } finally {

              if (cursor != null) {
                  cursor.close();
              }
          }

      }

      notificationManager.createNotificationChannel(notificationChannel);

      // The channel object is stored only after it has been registered, so later checks compare
      // against the sound actually used.
      sVmNotificationChannel = notificationChannel;

  }

  /**
   *
   * Instant message notification channels are a little bit different than other notification channels.
   * The creation of an instant message notification channel depends on what ringtone the user has set in preferences.
   *
   * @param context - used to get the SoundUri from preferences and to the notification manager, so we can create the channel.
   *
   */
  @RequiresApi(api = Build.VERSION_CODES.O)
  private static void createImNotificationChannel(Context context) {

    sLog.i("Creating new IM notification channel");

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // Pick a new stored id.
    int intId = new Random().nextInt(9999999);
    // Same scheme as the VM channel, e.g. "im_channel" + 17 gives "im_channel17". The static id is
    // overwritten here, so any delete of the old channel has to happen before this method is
    // called.
    String channelId = sNotificationImChannelId = NOTIFICATION_IM_CHANNEL_BASE_ID + intId;
    sLog.i("Generated Channel id ", channelId);


    String channelName = context.getString(R.string.im_notifications);
    String description = context.getString(R.string.im_notifications_desc);

    int importance = NotificationManager.IMPORTANCE_HIGH;

    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

    notificationChannel.setDescription(description);
    notificationChannel.enableLights(true);
    notificationChannel.setLightColor(Color.BLUE);

    // The ringtone preference defaults to true when unset, matching the default used in
    // checkImNotificationChannel.
    if (CommonPreferences.getBoolean(context, "im use ringtone", true)){

      AudioAttributes audioAttributes = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .build();

      String ringtoneUriString = CommonPreferences.getString(context, "im ringtone");

      // A null preference leaves the system default sound on the channel. Turning the ringtone off
      // leaves it too; neither path calls setSound(null, null).
      if (ringtoneUriString != null) {
        sLog.i("IM Setting custom sound as ", ringtoneUriString);
        notificationChannel.setSound(Uri.parse(ringtoneUriString), audioAttributes);
      } else {
        sLog.i("No IM sound is set");
      }
    } else {
      sLog.i("IM sound disabled in preferences");
    }


    notificationManager.createNotificationChannel(notificationChannel);

    sImNotificationChannel = notificationChannel;

  }

    /**
     *
     * Incoming call notification channels are a little bit different than other notification channels.
     * The creation of a incoming call notification channel depends on what ringtone the user has set in preferences.
     *
     * @param context - used to get the SoundUri from preferences and to the notification manager, so we can create the channel.
     *
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createIncomingCallNotificationChannel(Context context) {
        sLog.i("Creating new incoming call notification channel");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Pick a new stored id.
        int intId = new Random().nextInt(9999999);
        String channelId = NOTIFICATION_INCOMING_CALL_CHANNEL_BASE_ID + intId;
        sLog.i("Generated Channel id ", channelId);
        sNotificationIncomingCallChannelId = channelId;


        String channelName = context.getString(R.string.incoming_call_notifications);
        String description = context.getString(R.string.incoming_call_notifications_desc);

        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel notificationChannel = new NotificationChannel(sNotificationIncomingCallChannelId, channelName, importance);

        notificationChannel.setDescription(description);
        notificationChannel.enableLights(false);

        // The channel sound comes from the user's call ringtone preference.
        // checkIncomingCallNotificationChannel compares against the same key, "call ringtone".
        String ringtoneUriString = CommonPreferences.getString(context, "call ringtone");
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build();

        if (ringtoneUriString != null)
        {
          sLog.i("Setting incoming call custom sound as ", ringtoneUriString);
          notificationChannel.setSound(Uri.parse(ringtoneUriString), audioAttributes);
        }

      sLog.i("Sound set successfully");

      notificationManager.createNotificationChannel(notificationChannel);

      sIncomingCallNotificationChannel = notificationChannel;

    }

    /**
     *
     * Waiting call notification channels are a little bit different than other notification channels.
     * They have their own ringtone that is unrelated to any ringtone set by the user.
     *
     * @param context - used to get the SoundUri and to the notification manager, so we can create the channel.
     *
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createWaitingCallNotificationChannel(Context context) {
        sLog.i("Creating new waiting call notification channel");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Pick a new stored id.
        int intId = new Random().nextInt(9999999);
        String channelId = NOTIFICATION_WAITING_CALL_CHANNEL_BASE_ID + intId;
        sLog.i("Generated Channel id ", channelId);
        sNotificationWaitingCallChannelId = channelId;


        String channelName = context.getString(R.string.incoming_call_waiting_notifications);
        String description = context.getString(R.string.incoming_call_waiting_notifications_desc);

        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel notificationChannel = new NotificationChannel(sNotificationWaitingCallChannelId, channelName, importance);

        notificationChannel.setDescription(description);
        notificationChannel.enableLights(false);

        // Setting the incoming call waiting sound.
        Uri soundUri = Uri.parse("android.resource://" +
                context.getPackageName() + "/" + R.raw.call_waiting_short);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build();

        sLog.i("Setting waiting call sound URI as ", soundUri);
        notificationChannel.setSound(soundUri, audioAttributes);
        sLog.i("Sound set successfully");

        notificationManager.createNotificationChannel(notificationChannel);

        sWaitingCallNotificationChannel = notificationChannel;

    }


}
