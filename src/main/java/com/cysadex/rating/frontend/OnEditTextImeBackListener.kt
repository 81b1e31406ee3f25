package com.cysadex.rating.frontend

/**
 * Interface definition of a callback to be invoked when the "IME Back" button is pressed soft
 * keyboard.
 */
interface OnEditTextImeBackListener {

    /**
     * Callback for when the "IME Back" button is pressed on the soft keyboard.
     */
    fun onImeBack(editText: RatingCommentEditText)
}
