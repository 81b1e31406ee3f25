/*
 * A launcher that opens the contacts tab for the mailbox ID stored in shared preferences.
 */
package com.cysadex.launcher.frontend

import android.content.Intent

import com.cysadex.global.frontend.TabEnum

class ContactsLauncherActivity : LauncherActivity() {
  override fun getStartingIntent(mailboxId: Long): Intent? {
    return LauncherActivity.getTabIntent(this, mailboxId, TabEnum.CONTACTS)
  }
}
