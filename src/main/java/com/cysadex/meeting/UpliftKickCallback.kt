/*
 * Adapts a kick callback to two lambdas and passes the error string through unchanged.
 */
package com.cysadex.meeting

import com.cysadex.engine.KickData

class UpliftKickCallback(
    private val failure: (String?) -> Unit,
    private val success: () -> Unit
) : KickData.KickCallback {
    override fun onSuccess() = success()

    override fun onFailure(errorString: String?) = failure(errorString)
}
