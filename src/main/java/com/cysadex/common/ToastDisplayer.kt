package com.cysadex.common

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.cysadex.log.Logger

/**
 * Shows toasts to the user, cancelling any toast this object is already showing.
 */
class ToastDisplayer(private val context: Context) {
    companion object {
        private val log = Logger(ToastDisplayer::class.java)

        /**
         * Centre the text of the toast's message view, if it has one.
         */
        private fun styleToast(toast: Toast) {
            // Text toasts can have no view on recent Android versions. Styling is then skipped and
            // the platform's default layout is used.
            val textView: View? = toast.view
            if(textView != null) {
                // The id may be missing or belong to a non-TextView. The type check covers both
                // cases.
                val message = textView.findViewById<View>(android.R.id.message)
                if(message is TextView) {
                    message.setGravity(Gravity.CENTER)
                }
            }
        }
    }

    /**
     * This is the only toast this instance will cancel. Toasts from other ToastDisplayer instances
     * are left alone.
     */
    private var toast: Toast? = null

    /**
     * Show toast to specified resource to tell user about what is happening in the application.
     * Resource should not require any string formatting inserts.
     *
     * @param resId resource of main text message to tell user the status of the call, etc.
     * @param toastLength time to show the toast for
     */
    fun showToast(resId: Int, toastLength: Int) {
        log.d("showToast")
        val message = context.getString(resId)
        // Zero offsets leave the toast exactly centred.
        showToast(message, 0, 0, toastLength)
    }

    /**
     * Show toast to specified resource to tell user about what is happening in the application.
     * Resource should not require any string formatting inserts.
     *
     * @param message text message to tell user the status of the call, etc.
     * @param toastLength time to show the toast for
     */
    fun showToast(message: String, toastLength: Int) {
        log.d("showToast: $message")
        showToast(message, 0, 0, toastLength)
    }

    /**
     * Show toast to specified resource to tell user about what is happening in the application.
     * Resource can be formatted by including %s in it.
     *
     * @param templateId resource of formatted text template to tell user the status of the incoming call,
     * @param resId resource of the string to be inserted into the template string
     * @param xOffset amount to adjust horizontal alignment by (in pixels)
     * @param yOffset amount to adjust vertical alignment by (in pixels)
     * @param toastLength time to show the toast for
     */
    fun showToast(templateId: Int, resId: Int, xOffset: Int, yOffset: Int, toastLength: Int) {
        // The resource is resolved to text first, so the template's %s receives the string itself,
        // not the id.
        val text = context.getString(resId)
        showToast(templateId, text, xOffset, yOffset, toastLength)
    }

    /**
     * Show toast to specified resource to tell user about what is happening in the application.
     * Resource can be formatted by including %s in it.
     *
     * @param templateId resource of template string to tell user the status of the incoming call,
     * @param insert value to be inserted into the template string
     * @param xOffset amount to adjust horizontal alignment by (in pixels)
     * @param yOffset amount to adjust vertical alignment by (in pixels)
     * @param toastLength time to show the toast for
     */
    fun showToast(templateId: Int, insert: String, xOffset: Int, yOffset: Int, toastLength: Int) {
        // Fills the template's first %s with insert. For example, "Calling %s" with "voicemail"
        // gives "Calling voicemail".
        val string = context.getString(templateId, insert)
        log.d("showToast from template: $string")
        showToast(string, xOffset, yOffset, toastLength)
    }

    /**
     * Show toast with provided string to tell user about what is happening in the application.
     *
     * @param message text to show user
     * @param xOffset amount to adjust horizontal alignment by (in pixels)
     * @param yOffset amount to adjust vertical alignment by (in pixels)
     * @param toastLength time to show the toast for
     */
    fun showToast(message: String, xOffset: Int, yOffset: Int, toastLength: Int) {
        log.i("showToast from string: $message")
        // Cancels before creating the new toast, so rapid calls replace the visible toast instead
        // of queueing behind it.
        toast?.let {
            log.d("Hide existing toast")
            it.cancel()
        }
        // The toast holds the application context, not the context passed in. toastLength is
        // passed straight to Toast, so it should be LENGTH_SHORT or LENGTH_LONG.
        toast = Toast.makeText(context.applicationContext, message, toastLength)
        toast?.let {
            it.setGravity(Gravity.CENTER, xOffset, yOffset)

            styleToast(it)
            it.show()
        }
    }

    /**
     * Show toast at top of the screen.
     * @param messageId String resource to show in the toast
     * @param toastLength time to show the toast for
     */
    fun showToastTop(messageId: Int, toastLength: Int) {
        log.d("showToast at top of screen")
        toast?.let {
            log.d("Hide existing toast")
            it.cancel()
        }

        val message = context.getString(messageId)
        log.i("showToastAtTop with string: $message")
        toast = Toast.makeText(context.applicationContext, message, toastLength)
        toast?.let {
            // The 70 px offset is not scaled for density, so the gap looks smaller on denser
            // screens.
            it.setGravity(Gravity.TOP, 0, 70)

            styleToast(it)
            it.show()
        }
    }

    /**
     * Show toast with the specified string resource at the given offsets.
     *
     * @param resId String resource to show in the toast
     * @param xOffset amount to adjust horizontal alignment by (in pixels)
     * @param yOffset amount to adjust vertical alignment by (in pixels)
     * @param toastLength time to show the toast for
     */
    fun showToast(resId: Int, xOffset: Int, yOffset: Int, toastLength: Int) {
        // Four int arguments select this overload. Five select the template overload, so a
        // miscounted argument list changes the meaning silently.
        val message = context.getString(resId)
        showToast(message, xOffset, yOffset, toastLength)
    }
}
