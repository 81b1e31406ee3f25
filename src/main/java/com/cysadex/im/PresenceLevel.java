/*
 * Each constant ties a presence state to localized text and icon resources for three kinds of user
 * (ordinary, LSM with IM, LSM without IM). It also holds the type, status text and mode sent when
 * announcing that presence. getTextId and getIconId pick the resource by user type, and getLevel
 * folds the constant's ordinal and the user type into one drawable level. getPresence builds the
 * outgoing stanza with PRIORITY.
 */
package com.cysadex.im;

import com.cysadex.cp.Gamma.R;

import org.jivesoftware.smack.packet.Presence;

/**
 * Constants defining various levels of presence, and conversions between them and
 * localised status strings and images.
 */
public enum PresenceLevel {
    /**
     * Built with the short constructor, so all three user types share one text and one icon.
     */
    PRESENCE_UNDEFINED(
            R.string.im_presence_undefined,
            R.drawable.none_actionbar,
            null, null, null),

    PRESENCE_OFFLINE(
            R.string.im_presence_offline,
            R.string.im_presence_offline,
            R.string.im_presence_offline_lsm,
            R.drawable.offline_actionbar,
            R.drawable.offline_actionbar,
            R.drawable.presence_actionbar_offline_lsm,
            Presence.Type.unavailable,
            "Unregistered",
            null),

    PRESENCE_ONLINE(
            R.string.im_presence_online,
            R.string.im_presence_online_lsm,
            R.string.im_presence_online_lsm_no_im,
            R.drawable.online_actionbar,
            R.drawable.available_for_calls_actionbar,
            R.drawable.available_lsm_actionbar,
            Presence.Type.available,
            null,  // Leave the status blank
            Presence.Mode.available),

    PRESENCE_DND(
            R.string.im_presence_dnd,
            R.string.im_presence_dnd,
            R.string.im_presence_dnd,
            R.drawable.dnd_actionbar,
            R.drawable.dnd_actionbar,
            R.drawable.dnd_lsm_actionbar,
            Presence.Type.available,
            null,
            Presence.Mode.dnd),

    PRESENCE_AWAY(
            R.string.im_presence_away,
            R.drawable.away_actionbar,
            Presence.Type.available,
            "Away",
            Presence.Mode.away),

    /**
     * On the phone, in a meeting and busy all use Mode.xa and differ only in their status text, so
     * the status string is what tells them apart when announced.
     */
    PRESENCE_ONPHONE(
            R.string.im_presence_onphone,
            R.string.im_presence_onphone,
            R.string.im_presence_onphone,
            R.drawable.otp_actionbar,
            R.drawable.otp_actionbar,
            R.drawable.phone_lsm_actionbar,
            Presence.Type.available,
            "On the Phone",
            Presence.Mode.xa),

    PRESENCE_MEETING(
            R.string.im_presence_meeting,
            R.drawable.in_a_meeting_actionbar,
            Presence.Type.available,
            "In a Meeting",
            Presence.Mode.xa),

    PRESENCE_BUSY(
            R.string.im_presence_busy,
            R.drawable.busy_actionbar,
            Presence.Type.available,
            "Busy",
            Presence.Mode.xa),

    /**
     * Reuses the on-the-phone text and icon.
     */
    PRESENCE_NOT_A_BUDDY(
            R.string.im_presence_onphone,
            R.drawable.otp_actionbar,
            null, null, null),

    // Signifies that the presence comes from GroupContactManager rather than the usual presence logic.
    PRESENCE_GROUP_CONTACT(
            R.string.im_presence_undefined,
            R.drawable.none_actionbar,
            null, null, null);

    // The priority sent with our presence.
    static final int PRIORITY = 30;

    /**
     * Passes -1 for every LSM variant, so the main constructor falls back to the default text and
     * icon for both LSM user types.
     */
    private PresenceLevel(
            int textRes, int iconRes, Presence.Type type,
            String status, Presence.Mode mode) {
        this(textRes, -1, -1, iconRes, -1, -1, type, status, mode);
    }

    private PresenceLevel(
            int textRes, int textResLsmWithIm, int textResLsmNoIm,
            int iconRes, int iconResLsmWithIm, int iconResLsmNoIm, Presence.Type type,
            String status, Presence.Mode mode) {
        mTextRes = textRes;
        mIconRes = iconRes;
        mType = type;
        mStatus = status;
        mMode = mode;
        // -1 means "use the default resource"
        mTextResLsmWithIm = textResLsmWithIm == -1 ? textRes : textResLsmWithIm;
        mIconResLsmWithIm = iconResLsmWithIm == -1 ? iconRes : iconResLsmWithIm;
        mTextResLsmNoIm = textResLsmNoIm == -1 ? textRes : textResLsmNoIm;
        mIconResLsmNoIm = iconResLsmNoIm == -1 ? iconRes : iconResLsmNoIm;
    }

    /**
     * Any user type other than the two LSM types gets the default text; getIconId below follows
     * the same rule.
     */
    public int getTextId(int userType) {
        if (userType == IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_WITH_IM) {
            return mTextResLsmWithIm;
        } else if (userType == IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_NO_IM) {
            return mTextResLsmNoIm;
        }

        return mTextRes;
    }

    public int getIconId(int userType) {
        if (userType == IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_WITH_IM) {
            return mIconResLsmWithIm;
        } else if (userType == IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_NO_IM) {
            return mIconResLsmNoIm;
        }

        return mIconRes;
    }

    /**
     * Returns the drawable level for this presence and the given user type.
     */
    public int getLevel(int userType) {
        // The level is the ordinal times ten plus an offset of 0 (LSM without IM), 1 (LSM with IM)
        // or 5 (anything else). For example PRESENCE_DND, ordinal 3, gives 30, 31 or 35.
        // Reordering or inserting constants shifts every later level.
        int offset;
        if (userType == IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_NO_IM) {
            offset = 0;
        } else if (userType == IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_WITH_IM) {
            offset = 1;
        } else {
            offset = 5;
        }

        return ordinal() * 10 + offset;
    }

    /**
     * Builds a new Presence on each call from this constant's type, status and mode, always with
     * priority PRIORITY (30).
     */
    public Presence getPresence() {
        return new Presence(mType, mStatus, PRIORITY, mMode);
    }

    private final int mTextRes;
    private final int mIconRes;
    private final int mTextResLsmWithIm;
    private final int mIconResLsmWithIm;
    private final int mTextResLsmNoIm;
    private final int mIconResLsmNoIm;

    private final Presence.Type mType;
    /**
     * Null for ONLINE and DND, so their announced presence carries no status text.
     */
    final String mStatus;
    private final Presence.Mode mMode;
}
