/*
 * A launcher that opens the chat tab for the stored mailbox and tags the intent with the IM_NOTIF
 * action.
 */
package com.cysadex.launcher.frontend

import android.content.Intent

import com.cysadex.global.frontend.TabEnum

class IMLauncherActivity : LauncherActivity() {
  override fun getStartingIntent(mailboxId: Long): Intent? {
    return LauncherActivity.getTabIntent(this, mailboxId, TabEnum.CHAT)
                           .setAction("com.cysadex.cp.Gamma.im.action.IM_NOTIF")
  }
}
