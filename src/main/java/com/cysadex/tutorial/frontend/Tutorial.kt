package com.cysadex.tutorial.frontend

import android.content.Context

import androidx.fragment.app.Fragment

import com.cysadex.engine.AccountManagementInterface
import com.cysadex.vm.exceptions.AccountException

/**
 * Interface defining methods which all Tutorials should implement.
 */
interface Tutorial {

  /**
   * Creates the Fragment to be displayed for this tutorial.
   *
   * @param context Activity context to load resources.
   * @return Fragment to be displayed for this tutorial.
   */
  fun newFragment(context: Context): Fragment

  /**
   * Returns whether this tutorial should be displayed or not.
   *
   * @param context             Activity context to load resources.
   * @param accountInterface    To check if entitlements are set on a given mailbox.
   * @param mailboxId           The mailbox ID to check the entitlements of.
   * @return true if this tutorial should be displayed, false if not.
   */
  @Throws(AccountException::class)
  fun displayTutorial(context: Context, accountInterface: AccountManagementInterface, mailboxId: Long): Boolean

}
