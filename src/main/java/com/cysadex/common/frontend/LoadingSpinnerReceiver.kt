package com.cysadex.common.frontend

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.cysadex.common.AccessionLocalBroadcastReceiver
import com.cysadex.engine.WorkItem
import com.cysadex.log.Logger
import com.cysadex.util.Strings

/**
 * Receives Intents sent out by the accession service that
 * let us know when the accession service is doing work,
 * so that we can show or hide a loading spinner.
 *
 */
@Deprecated("")
class LoadingSpinnerReceiver(private val activity: Activity) : AccessionLocalBroadcastReceiver(
    "com.cysadex.cp.Gamma.DOING_WORK"
) {
    /**
     * The categories of work that the accession service has told us it thinks
     * it's doing.
     */
    private var spinnerShowingCategories = BooleanArray(WorkItem.NUM_CATEGORIES)

    /**
     * The category of work that we are currently considering whether or not to
     * show a spinner for.
     */
    private var category: WorkItem.WorkItemCategories? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (action == intent.action) {
            log.d("Received intent saying we are processing a WorkItem for this mailbox")
            val extras = intent.extras
            // Each broadcast replaces the whole array rather than merging. The extras are asserted
            // non-null, so an intent without extras throws here.
            spinnerShowingCategories =
                Strings.convertCommaSeparatedStringToBooleanArray(extras!!.getString("com.cysadex.cp.Gamma.WorkItemCategories"))
            showOrHideSpinner()
        }
    }

    /**
     * Tells this receiver what category of data is currently being accessed in the
     * UI. It will use this information, together with the information it has
     * received from the accession service about the work it's currently doing,
     * to decide whether it should show or hide the progress indicator.
     * @param category The category of data currently being fetched by this activity.
     */
    fun setCurrentCategory(category: WorkItem.WorkItemCategories) {
        // Re-evaluates straight away, so the spinner reflects work state already received before
        // this category was set.
        this.category = category
        showOrHideSpinner()
    }

    private fun showOrHideSpinner() {
        log.d("showOrHideSpinner")
        val willShow: Boolean
        if (category != null) {
            log.d("Decide whether to show spinner for category $category")
            // Indexed by enum ordinal, so the array must hold at least ordinal + 1 entries.
            // Reordering the enum changes which flag each category reads.
            willShow = spinnerShowingCategories[category!!.ordinal]
        } else {
            // No category set yet means the spinner stays hidden.
            willShow = false
        }

        activity.setProgressBarIndeterminateVisibility(willShow)
    }

    companion object {
        private val log = Logger(
            LoadingSpinnerReceiver::class.java
        )
    }
}
