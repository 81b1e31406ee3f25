package com.cysadex.im;

import android.content.Context;

import com.cysadex.cp.Gamma.R;
import com.cysadex.groupcontacts.GroupContactManager;

import org.jivesoftware.smack.packet.Presence;

/**
 * A representation of the presence of a user in the local language.
 */
public class LocalizedPresence {

    /**
     * typeOrd and modeOrd are ordinals into Presence.Type.values() and Presence.Mode.values(). A
     * value outside either range throws ArrayIndexOutOfBoundsException. userType selects the text
     * and icon variant in PresenceLevel.
     */
    public static LocalizedPresence derivePresence(
            Context ctx, int typeOrd, int modeOrd, String status, int userType) {
        PresenceLevel textAndIcon = IMUtils.mapPresence(
                Presence.Type.values()[typeOrd],
                Presence.Mode.values()[modeOrd],
                status);
        return new LocalizedPresence(ctx, textAndIcon, status, userType);
    }

    /**
     * The text comes from GroupContactManager. Such a presence always has level 0 and always
     * counts as online and IM capable.
     */
    public static LocalizedPresence deriveGroupContactPresence(Context ctx, int mode, int count) {
        return new LocalizedPresence(GroupContactManager.getPresenceStatus(ctx, mode, count));
    }

    private LocalizedPresence(Context ctx, PresenceLevel level, String status, int userType) {
        String localizedPresence = ctx.getString(level.getTextId(userType));

        // If the status contains a separator, the text after the first separator is shown
        // alongside the localized presence text. The separator itself is not shown.
        if (status != null) {
            // The limit of 2 keeps any later hyphens in the shown text. For example, "x-back at
            // 3-4" shows "back at 3-4".
            String[] tokens = status.split("-", 2);
            if (tokens.length > 1) {
                localizedPresence = ctx.getString(
                    R.string.im_presence_custom,
                    localizedPresence,
                    tokens[1]);
            }
        }

        this.status = localizedPresence;
        icon = level.getIconId(userType);
        this.level = level.getLevel(userType);
        this.isOnline = !level.equals(PresenceLevel.PRESENCE_OFFLINE) &&
                        !level.equals(PresenceLevel.PRESENCE_UNDEFINED);
        this.userType = userType;
    }

    private LocalizedPresence(String status) {
        this.status = status;
        this.icon = PresenceLevel.PRESENCE_GROUP_CONTACT.getIconId(0);
        this.level = 0;
        this.isOnline = true;
        this.userType = 0;
    }

    /**
     * A human-readable string representing the presence.
     */
    public final String status;

    /**
     * The drawable resource ID of an icon suitable to display the presence.
     */
    public final int icon;

    /**
     * The drawable level for the presence, derived from the presence level and the user type.
     */
    public final int level;

    /**
     * True if and only if the presence is neither offline nor undefined.
     */
    public final boolean isOnline;

    private final int userType;

    /**
     * Only user types 0 and 2 can send IM. Type 3 and any other value cannot.
     */
    public boolean isImCapable() {
        return userType == IMDBDefinition.RosterTable.ENTRY_TYPE_INDIVIDUAL_IM ||
               userType == IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_WITH_IM;
    }

    public boolean canBeInvitedToMeeting() {
        return isImCapable() && isOnline;
    }

    @Override
    public String toString() {
        return "status:" + status + ", level:" + level;
    }
}
