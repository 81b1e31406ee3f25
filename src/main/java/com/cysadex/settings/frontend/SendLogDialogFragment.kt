package com.cysadex.settings.frontend

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.EditText

import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.ErrorReport
import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.common.frontend.ApplicationChoosingHelper
import com.cysadex.common.frontend.EmailHelper
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

/**
 * Dialog used to send an error report by email. Has 2 main parts: getting the report logs, and
 * selecting an application through which to send.
 */
class SendLogDialogFragment : AccessionDialogFragment() {
    // Handle to the current async task we're using (if any) to fetch logs
    private var task: AsyncTask<String?, Void?, ErrorReport?>? = null

    // This is needed to communicate between the asynchronous task completing and operations
    // run in the current activity which must happen after onResume
    private var canContinue = false

    private var sendLogActivity: SendLogActivity? = null
    private var descriptionEditText: EditText? = null

    // Whether we were launched from the Settings activity
    private var fromSettings = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps the running task and the canContinue flag across activity
        // recreation. onDestroyView then stops the retained dialog from being dismissed while its
        // view is destroyed.
        retainInstance = true
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        log.lifecycle("onAttach: $activity")
        // Throws unless the host is a SendLogActivity.
        sendLogActivity = (activity as? SendLogActivity)!!
    }

    override fun onDetach() {
        log.lifecycle("onDetach")
        sendLogActivity = null
        super.onDetach()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        log.i("onActivityResult request: $requestCode, response: $resultCode")
        if (requestCode == GET_LOG_REQUEST_CODE) {
            log.d("Got result from write logs activity")

            val activity = activity!!
            val isCriticalError = activity.intent.getBooleanExtra(
                "extra.is_critical_error",
                false
            )

            task = object : AsyncTask<String?, Void?, ErrorReport?>() {
                override fun doInBackground(vararg descriptions: String?): ErrorReport? {
                    log.i("Getting error logs")
                    // The activity may be gone by the time this runs in the background. The report
                    // is then null and onPostExecute ignores it.
                    val errorReport = this@SendLogDialogFragment.activity?.let {
                        // A report is still built when the log activity did not return RESULT_OK;
                        // success is passed as false.
                        val success = resultCode == Activity.RESULT_OK
                        ErrorReport.create(
                            it,
                            success,
                            arguments!!.getString(BUNDLE_COS),
                            arguments!!.getString(BUNDLE_VOIP_NUMBER),
                            isCriticalError,
                            *descriptions
                        )
                    }
                    log.i("Got logs")
                    return errorReport
                }

                override fun onPostExecute(errorReport: ErrorReport?) {
                    log.i(
                        "onPostExecute: $errorReport activity is: $sendLogActivity"
                    )
                    // Set before the callable runs. The callable's dismiss() ends the loading
                    // dialog, and onDismiss must not then finish the activities the next dialog
                    // needs.
                    canContinue = true
                    val callable: SendLogActivity.Callable = object :
                        SendLogActivity.Callable {
                        override fun call(result: SendLogActivity) {
                            // Show a dialog asking how to send the log
                            val args = Bundle()
                            args.putAll(arguments)
                            args.putInt(BUNDLE_DIALOG_TYPE, DIALOG_CHOOSE_EMAIL_APP)
                            args.putString(BUNDLE_BODY, errorReport!!.mEmailBody)
                            args.putParcelableArrayList(BUNDLE_URIS, errorReport.mAttachmentUris)

                            val activity = this@SendLogDialogFragment.activity!!
                            val packages = EmailHelper.getEmailApplications(
                                activity.packageManager
                            )
                            // With a single email app, no chooser fragment is shown. The helper's
                            // returned dialog is discarded, both activities finish, and this
                            // fragment stops showing its own dialog.
                            if (packages.size == 1) {
                                log.i("Exactly one email app")
                                buildChooseEmailAppDialog(args)
                                finishBothActivities()
                                showsDialog = false

                            } else {
                                log.i(
                                    "Multiple (${packages.size}) email apps"
                                )
                                val df = getInstance(args)
                                val fm = result.supportFragmentManager
                                if (fm != null) {
                                    df.show(
                                        fm,
                                        FRAGMENT_TAG
                                    )
                                } else {
                                    // Without a fragment manager the chooser can't be shown.
                                    // Clearing the flag makes the dismiss() below finish both
                                    // activities.
                                    canContinue = false
                                }
                            }
                            dismiss()
                        }
                    }
                    if (sendLogActivity == null || errorReport == null) {
                        // The SendLogActivity is already gone, or else the task failed.  If the
                        // former, show nothing to the user. If the latter, we'll finish
                        // when the user dismisses the current dialog.
                        log.w("Ignore completion of $this for null activity")
                    } else {
                        if (sendLogActivity!!.isStateSaved) {
                            // If we try showing the next fragment now, we might get an exception,
                            // because the current activity has saved its state. Just do it later.
                            log.w(
                                "Postpone completion of $this for saved activity: $sendLogActivity"
                            )
                            sendLogActivity!!.setStateResumedCallable(callable)
                        } else {
                            callable.call(sendLogActivity!!)
                        }
                    }
                }
            }
            // The stored description and a null fill the descriptions vararg that is forwarded to
            // ErrorReport.create.
            task!!.execute(arguments!!.getString(BUNDLE_REPORT_DESCRIPTION), null)
        } else {
            log.d("Got result from another activity")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        fromSettings = arguments!!.getBoolean(BUNDLE_FROM_SETTINGS, false)
        // currentDialogType lives in the companion, so one value is shared by every instance.
        // onCancel and onDismiss read it.
        currentDialogType = arguments!!.getInt(BUNDLE_DIALOG_TYPE, 0)
        log.i("onCreateDialog $currentDialogType")
        return when (currentDialogType) {
            DIALOG_SEND_LOG -> buildSendLogDialog()
            // chooseApplicationDialog must return a dialog on this path; null throws here.
            DIALOG_CHOOSE_EMAIL_APP -> buildChooseEmailAppDialog(arguments!!)!!
            DIALOG_LOADING -> buildLoadingDialog()
            else -> throw IllegalArgumentException("Unknown dialog type $currentDialogType")
        }
    }

    /**
     * No branch for the loading type, so backing out of it only goes through onDismiss.
     */
    override fun onCancel(dialog: DialogInterface) {
        if (currentDialogType == DIALOG_SEND_LOG) {
            log.user("Pressed back and didn't send feedback")
            dismissSendLogDialog()
        } else if (currentDialogType == DIALOG_CHOOSE_EMAIL_APP) {
            log.user("Cancelled select application method with back button")
            dialog.dismiss()
        }
    }

    // Builds a dialog with a spinner that we use while loading data to go in the error report.
    private fun buildLoadingDialog(): ProgressDialog {
        log.d("buildLoadingDialog")

        // Creating the loading dialog launches the log-fetching activity. Its result arrives in
        // onActivityResult under GET_LOG_REQUEST_CODE.
        val intent = Intent(activity, GetLogActivity::class.java)
        startActivityForResult(intent, GET_LOG_REQUEST_CODE)
        val loadingDialog = ProgressDialog(activity)
        loadingDialog.setTitle(R.string.error_report_loading_title)
        loadingDialog.setMessage(getString(R.string.error_report_loading_text))
        loadingDialog.isIndeterminate = false
        loadingDialog.setCancelable(true)
        return loadingDialog
    }

    // Builds a dialog used to take optional "description" text from the user before
    // fetching the logs.
    @SuppressLint("InflateParams")
    private fun buildSendLogDialog(): AlertDialog {
        log.d("buildSendLogDialog")
        val activity = activity!!
        val inflater = ContextCompat.getSystemService(activity, LayoutInflater::class.java)!!

        val dialogView = inflater.inflate(R.layout.send_log_dialog, null)

        descriptionEditText = dialogView.findViewById(R.id.descriptionText)
        descriptionEditText!!.hint =
            getString(R.string.send_report_hint_text, getString(R.string.BRAND_NAME))

        val dialogBuilder = AlertDialog.Builder(activity)
            .setTitle(getString(R.string.send_feedback_title))
            .setView(dialogView)

        dialogBuilder.setPositiveButton(
            R.string.continue_string
        ) { _: DialogInterface, _: Int ->
            val descriptionText = descriptionEditText!!.text
            log.user(
                "Clicked to send feedback with message: $descriptionText"
            )
            AnalyticsAgent.logEvent(
                "Feedback",
                "Result",
                "Sent",
                "User length",
                descriptionText.length
            )
            // Stored in arguments so that sendLog's copied bundle carries it to the loading
            // fragment, which passes it to the task.
            arguments!!.putString(BUNDLE_REPORT_DESCRIPTION, descriptionText.toString())
            // Set before sendLog() dismisses this dialog so that onDismiss does not finish the
            // activities.
            canContinue = true
            sendLog()
        }
        dialogBuilder.setNegativeButton(
            R.string.global_Cancel
        ) { _: DialogInterface, _: Int ->
            log.user("Pressed cancel and didn't send feedback")
            dismissSendLogDialog()
        }

        val result = dialogBuilder.create()
        descriptionEditText!!.requestFocus()
        // Keeps the keyboard up for the focused description field.
        result.window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )

        return result
    }

    @VisibleForTesting
    internal fun buildChooseEmailAppDialog(args: Bundle): Dialog? {
        return buildEmailApplicationChoosingHelper(args).chooseApplicationDialog()
    }

    private fun buildEmailApplicationChoosingHelper(
        args: Bundle
    ): ApplicationChoosingHelper {
        val brandingUtils = getKoin().get<BrandingUtils>()
        val toAddress = brandingUtils.errorReportEmail
        brandingUtils.serviceProviderName
        val emailBody = args.getString(BUNDLE_BODY)

        @Suppress("UNCHECKED_CAST")
        val attachmentUris = args.getParcelableArrayList<Uri>(BUNDLE_URIS)

        log.d("Not using CDAP")

        val subject = getString(R.string.send_report_email_subject)

        // ACTION_SEND_MULTIPLE lets EXTRA_STREAM carry a list of attachment URIs; EXTRA_EMAIL
        // expects an array of addresses.
        val sendIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(toAddress))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris)
            .putExtra(Intent.EXTRA_TEXT, emailBody)

        val title = getString(R.string.send_report_chooser_title)
        val activity = activity!!

        return object : ApplicationChoosingHelper(
            activity,
            title,
            EmailHelper.getEmailApplications(
                activity.packageManager
            ),
            false
        ) {
            override fun pickAndStartActivity(chosen: ResolveInfo): Dialog? {
                // Dismissing first runs onDismiss for the chooser type, finishing both activities;
                // the chosen app is then started with the send intent.
                this@SendLogDialogFragment.dismiss()
                startActivity(chosen, sendIntent)
                return null
            }
        }
    }

    private fun sendLog() {
        log.d("sendLog")

        // Show dialog while we fetch the log
        dismiss()

        // The new fragment inherits every argument (cos, VoIP number, description, settings flag);
        // only the dialog type changes.
        val args = Bundle()
        args.putAll(arguments)
        args.putInt(BUNDLE_DIALOG_TYPE, DIALOG_LOADING)
        val df = getInstance(args)
        df.show(fragmentManager, FRAGMENT_TAG)
    }

    override fun dismiss() {
        log.d("Dismiss called")
        if (task != null) {
            // In case we're not cancelling because the user pressed Cancel, but because we're
            // replacing the current dialog with an identical one (for rotation), cancel the
            // fetching of logs on the current dialog too. Otherwise, we'll pick up results while
            // there is actually no matching dialog.
            task!!.cancel(true)
            // Cleared so a later dismiss() does not cancel the same task again.
            task = null
        }
        super.dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        log.d("onDismiss dialog")
        // Activities finish when the user backed out before continuing, or once the chooser dialog
        // closes, whether an app was picked or not.
        if (!canContinue || currentDialogType == DIALOG_CHOOSE_EMAIL_APP) {
            // Close the activities to get rid of everything on the back stack
            finishBothActivities()
        }
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        // Otherwise the dismiss message would run onDismiss on rotation and could finish both
        // activities.
        if (dialog != null && retainInstance) {
            // Stop the dialog being dismissed when it's destroyed, if retainInstance is set
            dialog!!.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    /**
     * Finishes the hosting activity and the activity started to fetch the logs.
     */
    @VisibleForTesting
    internal fun finishBothActivities() {
        activity?.apply {
            finish()
            // Also closes the log-fetching activity if it is still running.
            finishActivity(
                SendLogDialogFragment.GET_LOG_REQUEST_CODE
            )
        }
    }

    /**
     * Closes the "Do you wish to send a bug report" dialog, records that the
     * user has decided not to send the report, and if we launched from the settings App
     * and are a standalone client, returns the user to the settings app
     */
    private fun dismissSendLogDialog() {
        // descriptionEditText is set only by buildSendLogDialog, so this is reached only from
        // send-log dialog paths.
        AnalyticsAgent.logEvent(
            "Feedback",
            "Result",
            "Cancelled dialog",
            "User length",
            descriptionEditText!!.text.length
        )
        dismiss()

        if (fromSettings && BrandingUtils.isVoWiFiOnlyClient()) {
            // If the send log dialog could be shown from a standalone client, return
            // to the settings screen if we were launched from there.
            startActivity(Intent(activity, StandaloneSettingsActivity::class.java))
        }
    }

    companion object {
        const val FRAGMENT_TAG = "sendLogFragmentTag"

        const val DIALOG_SEND_LOG = 1
        private const val DIALOG_LOADING = 2
        private const val DIALOG_CHOOSE_EMAIL_APP = 3

        const val BUNDLE_DIALOG_TYPE = "dialogType"
        const val BUNDLE_FROM_SETTINGS = "fromSettings"
        const val BUNDLE_COS = "cos"
        const val BUNDLE_VOIP_NUMBER = "voipNumber"
        private const val BUNDLE_REPORT_DESCRIPTION = "description"
        private const val BUNDLE_BODY = "body"
        private const val BUNDLE_URIS = "uris"

        private const val GET_LOG_REQUEST_CODE = 1

        // There are 3 potential dialogs used in sending a report. This trick allows
        // different dialogs to be shown by the one Fragment class, when the Activity calls this.show.
        // The parameter "dialogType" of the arguments (from getArguments()) determines which gets shown.
        private var currentDialogType = 0

        internal val log = Logger(SendLogDialogFragment::class.java)

        /**
         * Arguments set here decide which of the three dialogs onCreateDialog builds.
         */
        fun getInstance(bundle: Bundle): SendLogDialogFragment {
            val result = SendLogDialogFragment()
            result.arguments = bundle
            return result
        }
    }
}
