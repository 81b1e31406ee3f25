package com.cysadex.common.frontend

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.os.Bundle

/**
 * An [AnalysedActivity] that reports its result to the [AccountAuthenticatorResponse]
 * passed in its intent under [AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE], if any.
 *
 * Result should be set through the method
 * [AnalysedAccountAuthenticatorActivity.setAccountAuthenticatorResult] prior to the finish method
 * being invoked; otherwise the request is reported as canceled.
 */
abstract class AnalysedAccountAuthenticatorActivity : AnalysedActivity() {
    private var resultBundle: Bundle? = null
    private var accountAuthenticatorResponse: AccountAuthenticatorResponse? = null

    /**
     * Use this to set the result bundle that will later be returned to the authenticator once
     * the activity is finished
     *
     * @param result the bundle to set as the result
     */
    fun setAccountAuthenticatorResult(result: Bundle) {
        resultBundle = result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the intent carries no response; finish then reports nothing and just closes.
        accountAuthenticatorResponse =
            intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        // Tells the requester the request is still in progress, so it waits for the later onResult
        // or onError.
        accountAuthenticatorResponse?.onRequestContinued()
    }

    override fun finish() {
        // If no result bundle was set before finish, the requester gets ERROR_CODE_CANCELED.
        // Either way the response is cleared, so a second finish call delivers nothing.
        accountAuthenticatorResponse?.let { response ->
            resultBundle?.let { bundle -> response.onResult(bundle) }
            ?: response.onError(
                AccountManager.ERROR_CODE_CANCELED,
                "canceled"
            )

            // Clear the response so that the result is only delivered once.
            accountAuthenticatorResponse = null
        }
        // Always runs, whether or not a response was present.
        super.finish()
    }
}
