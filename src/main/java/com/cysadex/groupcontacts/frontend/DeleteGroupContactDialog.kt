/*
 * Asks the user to confirm deleting one group contact and, on OK, logs an analytics event and
 * deletes it through GroupContactManager. newInstance stores the contact ID in the fragment's
 * arguments, and onCreateDialog reads it back and hands it to buildDialog, which builds the
 * AlertDialog. buildDialog is static, so it can also be called directly with an Activity, which is
 * then finished after a confirmed delete. The fragment path passes a null activity, so nothing is
 * finished there.
 */
package com.cysadex.groupcontacts.frontend

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.groupcontacts.GroupContactManager
import com.cysadex.log.Logger

class DeleteGroupContactDialog : AccessionDialogFragment() {
  companion object {
    val log = Logger(DeleteGroupContactDialog::class.java)

    @JvmStatic
    fun newInstance(groupContactId: Long): DeleteGroupContactDialog {
      val newFragment = DeleteGroupContactDialog()
      // The capacity of 1 matches the single groupContactId entry, and onCreateDialog reads it
      // back under the same key.
      val args = Bundle(1)
      args.putLong("groupContactId", groupContactId)
      newFragment.arguments = args
      return newFragment
    }

    @JvmStatic
    fun buildDialog(context: Context?, groupContactId: Long, activity: Activity?): AlertDialog {
      // The activity, when given, is used as the builder's context; otherwise the passed context
      // is used.
      return android.app.AlertDialog.Builder(activity ?: context)
          .setTitle(R.string.menu_delete_group_contact)
          .setMessage(R.string.group_contact_confirm_delete_dialog_text)
          .setNegativeButton(R.string.global_Cancel,
              object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                  log.user("Cancelled deletion of group contact: $groupContactId")
                }
              }
          )
          .setPositiveButton(R.string.global_OK,
              object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                  log.user("Confirmed delete of group contact: $groupContactId")
                  AnalyticsAgent.logEvent("Group Contact deleting")
                  // Deletion uses the context argument even when an activity was supplied.
                  GroupContactManager.deleteGroupContact(context, groupContactId)

                  // Close the activity the dialog was shown from, if any.
                  if (activity != null) {
                    log.v("Finishing activity after deletion")
                    activity.finish()
                  }
                }
              }
          )
          .create()
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    super.onCreateDialog(savedInstanceState)

    val context = activity
    // The !! throws if no arguments were set; newInstance is what sets them.
    val groupContactId = arguments!!.getLong("groupContactId")

    // The activity is null here, so a confirmed delete from the fragment leaves the host activity
    // open.
    return buildDialog(context, groupContactId, null)
  }

  /**
   * This runs on a back-press or outside-touch cancel, not on the Cancel button, which logs
   * separately in buildDialog.
   */
  override fun onCancel(dialog: DialogInterface?) {
    log.user("Dismiss delete group contact dialog via back button")
  }
}
