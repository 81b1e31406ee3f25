/*
 * A launcher that opens the phone tab for the stored mailbox through getVoiceMailTabIntent.
 */
package com.cysadex.launcher.frontend

import android.content.Intent

import com.cysadex.global.frontend.TabEnum

class VoicemailLauncherActivity : LauncherActivity() {
  override fun getStartingIntent(mailboxId: Long): Intent? {
    return LauncherActivity.getVoiceMailTabIntent(this, mailboxId, TabEnum.PHONE)
  }
}
