/*
 * Shows the total unread count as the launcher icon badge. AppBadgeNumberChanger computes the
 * count by summing the badge counts of every enabled tab for the current mailbox. setBadgeCount
 * pushes a number to the launcher through ShortcutBadger, and hideBadge reuses it with zero.
 */
package com.cysadex.global.frontend;

import android.content.Context;

import com.cysadex.common.MailboxId;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.global.App;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

public class AppBadger extends Badger {

    private static final Logger sLog = new Logger(AppBadger.class);

    public AppBadger(Context context) {
        super(context, new AppBadgeNumberChanger(context), ALL_BADGE, "AppBadge");
    }

    @Override
    public void hideBadge() {
        setBadgeCount(0);
    }

    @Override
    protected void setBadgeCount(int count) {
        try {
            // Launchers without badge support are skipped silently. A failure on a supported
            // launcher is logged rather than thrown.
            if (ShortcutBadger.isBadgeCounterSupported(mContext)) {
                ShortcutBadger.applyCountOrThrow(mContext, count);
            }
        } catch (ShortcutBadgeException e) {
            sLog.exception("Failed to set badge count to: " + count, e);
        }
    }

    @Override
    protected boolean isBadgeReady() {
        return true;
    }

    private static class AppBadgeNumberChanger implements BadgeNumberChanger {
        private final Context mContext;

        AppBadgeNumberChanger(Context context) {
            this.mContext = context;
        }

        @Override
        public int getBadgeCount() {
            AccountManagementInterface accountInterface = App.getAccountInterface();
            MessageListInterface messageListInterface = App.getMessageListInterface();
            long mailboxId = MailboxId.getFromSharedPrefs(mContext);

            // A missing account or message-list interface, or no stored mailbox (-1), gives a
            // count of 0.
            if (!(accountInterface == null || messageListInterface == null || mailboxId == -1)) {
                int totalUnread = 0;
                // For example, two enabled tabs reporting 2 and 3 unread give 5. A tab that throws
                // AccountException, whether checking if it is enabled or while counting, adds
                // nothing.
                for (TabEnum tab : TabEnum.values()) {
                    try {
                        if (tab.isTabEnabled(mContext, accountInterface, mailboxId)) {
                            totalUnread += tab.getBadgeNumberChanger(mContext, messageListInterface,
                                    mailboxId).getBadgeCount();
                        }
                    } catch (AccountException e) {
                        // Tabs whose state can't be determined add nothing to the count
                    }
                }
                sLog.i("Got badge count: ", totalUnread);
                return totalUnread;
            }

            return 0;
        }
    }
}
