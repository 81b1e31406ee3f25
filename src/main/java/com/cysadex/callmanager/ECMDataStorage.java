package com.cysadex.callmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

/**
 * Keeps the simple (ECM) call manager settings of each mailbox in shared preferences: the
 * profile, the forwarding number and whether to forward on no answer, plus whether a change made
 * on this client is still waiting to be sent to the server.
 */
public class ECMDataStorage
{
    private static final Logger sLog = new Logger(ECMDataStorage.class);

    private static final String PREFS_PREFIX = "com.cysadex.cp.Gamma.ecm_";
    private static final String KEY_CLIENT_CHANGE_WAITING = "ecm_client_change_waiting";

    public static SharedPreferences preferencesFromMailboxId(Context context, long mailboxId)
    {
        return context.getSharedPreferences(PREFS_PREFIX + mailboxId, Context.MODE_PRIVATE);
    }

    /** The stored settings, with DEFAULT as the profile when none was stored. */
    public static SimpleICM retrieve(Context context, long mailboxId)
    {
        SharedPreferences prefs = preferencesFromMailboxId(context, mailboxId);
        SimpleICM data = new SimpleICM(context);
        String profile = prefs.getString(context.getString(R.string.ecm_key_profile),
                                         SimpleICM.SimpleICMProfile.DEFAULT.name());
        try
        {
            data.mProfile = SimpleICM.SimpleICMProfile.valueOf(profile);
        }
        catch (IllegalArgumentException e)
        {
            sLog.w("Unknown stored ECM profile ", profile);
            data.mProfile = SimpleICM.SimpleICMProfile.DEFAULT;
        }
        data.mForward = prefs.getString(context.getString(R.string.ecm_key_forward), null);
        data.mForwardOnNoAnswer =
            prefs.getBoolean(context.getString(R.string.ecm_key_forwardOnNoAnswer), false);
        return data;
    }

    public static void update(Context context, SimpleICM data, long mailboxId)
    {
        if (data == null)
        {
            sLog.w("No ECM data to store");
            return;
        }

        SimpleICM.SimpleICMProfile profile =
            (data.mProfile == null) ? SimpleICM.SimpleICMProfile.DEFAULT : data.mProfile;
        preferencesFromMailboxId(context, mailboxId).edit()
            .putString(context.getString(R.string.ecm_key_profile), profile.name())
            .putString(context.getString(R.string.ecm_key_forward), data.mForward)
            .putBoolean(context.getString(R.string.ecm_key_forwardOnNoAnswer), data.mForwardOnNoAnswer)
            .apply();
    }

    public static void logData(Context context, long mailboxId)
    {
        SimpleICM data = retrieve(context, mailboxId);
        sLog.i("ECM data: profile=", data.mProfile,
               ", forward on no answer=", data.mForwardOnNoAnswer,
               ", forward number set=", (data.mForward != null));
    }

    public static boolean isDNDActive(Context context, long mailboxId)
    {
        return SimpleICM.SimpleICMProfile.DND == retrieve(context, mailboxId).mProfile;
    }

    /** Records that the user changed the settings and the change must be sent to the server. */
    public static void notifyICMClientChange(Context context, long mailboxId)
    {
        preferencesFromMailboxId(context, mailboxId).edit()
            .putBoolean(KEY_CLIENT_CHANGE_WAITING, true).apply();
    }

    public static boolean isClientChangeWaiting(Context context, long mailboxId)
    {
        return preferencesFromMailboxId(context, mailboxId).getBoolean(KEY_CLIENT_CHANGE_WAITING, false);
    }

    public static void notifyClientChangeSent(Context context, long mailboxId)
    {
        preferencesFromMailboxId(context, mailboxId).edit()
            .putBoolean(KEY_CLIENT_CHANGE_WAITING, false).apply();
    }
}
