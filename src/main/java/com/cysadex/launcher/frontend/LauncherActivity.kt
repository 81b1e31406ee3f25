/*
 * A base class for trampoline activities. onCreate reads the saved mailbox ID, uses it to choose
 * an intent, starts that intent and then finishes at once. Subclasses choose the tab by overriding
 * getStartingIntent, which here builds its intent through getTabIntent. Each result therefore
 * targets SplashScreenActivity and carries a tab extra and a mailbox extra.
 */
package com.cysadex.launcher.frontend

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.cysadex.common.MailboxId
import com.cysadex.global.frontend.SplashScreenActivity
import com.cysadex.global.frontend.TabEnum

import java.io.Serializable

/**
 * This class is used to launch various tabs within the application
 */
abstract class LauncherActivity : Activity() {

  companion object {
    @JvmStatic
    fun getTabIntent(context: Context, mailboxId: Long, tab: TabEnum): Intent {
      // TabEnum is cast to Serializable so that the Serializable putExtra overload is chosen; the
      // receiver must read it back under the same key.
      return Intent(context, SplashScreenActivity::class.java)
        .putExtra("com.cysadex.cp.Gamma.TabId", tab as Serializable)
        .putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId)
    }

    /**
     * Delegates unchanged to getTabIntent with the tab it is given.
     */
    fun getVoiceMailTabIntent(context: Context, mailboxId: Long, tab: TabEnum): Intent {
      return getTabIntent(context, mailboxId, tab)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val fromSharedPrefs = MailboxId.getFromSharedPrefs(this);
    val intent: Intent?

    if (fromSharedPrefs == -1L) {
      // A value of -1 means no mailbox is stored, so the splash screen is started without tab or
      // mailbox extras.
      intent = Intent(this, com.cysadex.global.frontend.SplashScreenActivity::class.java)
    } else {
      intent = getStartingIntent(fromSharedPrefs);
    }

    // getStartingIntent may return null, in which case nothing is started.
    if (intent != null) {
      startActivity(intent)
    }

    // Finishing in every case removes this launcher once it has handed off.
    finish()
  }

  /**
   * Returns the Intent to use to start the relevant SplashScreenActivity
   */
  abstract fun getStartingIntent(mailboxId: Long): Intent?
}
