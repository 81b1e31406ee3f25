/*
 * Lets the user enter a mobile number, prefilled from the stored preference or from saved instance
 * state, and on Continue stores it and starts the next screen. The `mobileNumber` field holds the
 * current value: `onCreate` reads the preference, lets `restoreInstanceState` override it, and
 * only then fills the entry box. `finishAndLaunchNext` copies the box text back, logs an analytics
 * event, saves the preference, starts the Intent passed in the extras and finishes.
 */
package com.cysadex.tutorial.frontend

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.Constants
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

/**
 * Activity for capturing the user's mobile number during the tutorial.
 */
class MobileNumberEntryActivity : LoggedInActivity() {

    private var mobileNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.putBoolean(this, "com.cysadex.cp.Gamma.CellEntryDisplayed", true) // Mark that the mobile number entry has been displayed

        mobileNumber = Constants.getString(this, "mobilenumber", "")

        // This must run before the box is filled, so that a saved value replaces the stored
        // preference on screen.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.mobile_number_entry_activity)

        val mobileNumberEntry = findViewById<EditText>(R.id.mobile_number_entry_box)
        mobileNumberEntry.setText(mobileNumber)
        mobileNumberEntry.setSelectAllOnFocus(true)

        // Keep the soft keyboard hidden when the activity starts.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val continueButton = findViewById<Button>(R.id.continueButton)
        continueButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finishAndLaunchNext()
            }
        })
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            return
        }

        val number = savedInstanceState.getString("mobilenumber")
        if (number != null) {
            log.d("Restoring number: $number")
            mobileNumber = number
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This saves the field, which holds the box's text only after `finishAndLaunchNext` has
        // copied it there.
        outState.putString("mobilenumber", mobileNumber)
    }

    private fun finishAndLaunchNext() {
        // Store the mobile number.
        val mobileNumberEntry = findViewById<EditText>(R.id.mobile_number_entry_box)
        mobileNumber = mobileNumberEntry.text.toString()
        log.i("Store mobile number: $mobileNumber")
        // The last label is "Number" for any non-empty text and "Nothing" for an empty box.
        AnalyticsAgent.logEvent(
            "Mobile number entry shown",
            "Entered",
            if (mobileNumber.isNotEmpty()) "Number" else "Nothing"
        )

        Constants.putString(this, "mobilenumber", mobileNumber)

        // Launch the next activity.
        val bundle = intent.extras
        // The `!!` throws if the activity was started without extras.
        startActivity(bundle!!.getParcelable<Intent>("nextIntent"))
        finish()
    }

    companion object {
        @JvmStatic
        private val log = Logger(MobileNumberEntryActivity::class.java)
    }
}
