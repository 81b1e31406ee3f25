package com.cysadex.common

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger

/** Handler that delivers Intents to [onHandleIntent] on its looper thread, either immediately or after a delay.
 */
abstract class IntentHandler(looper: Looper, @JvmField protected val context: EngineContext) : Handler(looper) {
    /** Handles messages sent to the handler.
     * @param msg Message.
     */
    override fun handleMessage(msg: Message) {
        // Any message whose obj is not an Intent is logged and dropped. It is never delivered to
        // onHandleIntent.
        val arg = msg.obj
        if (arg is Intent) {
            onHandleIntent(arg, msg.arg1)
        } else {
            log.e("Unexpected message: $msg")
        }
    }

    /** Handle the delivery of the intent.
     * @param intent Intent to deliver.
     * @param startId ID specified in first parameter to [Service.onStartCommand].
     */
    protected abstract fun onHandleIntent(intent: Intent, startId: Int)

    /** Send the specified intent to be handled.
     * @param intent Intent to deliver.
     * @param startId ID specified in first parameter to [Service.onStartCommand].
     */
    fun send(intent: Intent, startId: Int) {
        val message = obtainMessage()
        message.arg1 = startId
        message.obj = intent
        message.what = WHAT_SEND
        // sendMessage returns false when the looper is quitting. The intent is then lost, and only
        // a log line records it.
        if (!sendMessage(message)) {
            log.e("Unable to send message to handler thread")
        }
    }

    /** Send the specified intent to be handled after the delay.
     * @param intent Intent to deliver.
     * @param startId ID specified in first parameter to [Service.onStartCommand].
     * @param millisDelay Delay before intent is delivered.
     */
    fun sendDelayed(intent: Intent, startId: Int, millisDelay: Long) {
        val message = obtainMessage()
        message.arg1 = startId
        message.obj = intent
        // Delayed sends are tagged WHAT_DELAY so that cancel() removes only these and leaves
        // immediate sends queued.
        message.what = WHAT_DELAY
        if (!sendMessageDelayed(message, millisDelay)) {
            log.e("Unable to send message to handler thread")
        }
    }

    /** Cancel sending the specified intent.
     * @param intent Intent to delete from Intent queue.
     */
    fun cancel(intent: Intent) {
        // This removes only pending delayed messages whose obj is this same Intent object; an
        // equal but different Intent is not matched. Messages already delivered are unaffected.
        removeMessages(WHAT_DELAY, intent)
    }

    companion object {
        private val log = Logger(IntentHandler::class.java)

        protected const val WHAT_SEND: Int = 0

        protected const val WHAT_DELAY: Int = 1
    }
}
