/*
 * Base receiver that registers itself with the app-local LocalBroadcastManager using a filter the
 * subclass defines, so one instance can handle several actions; register and unregister act on
 * this same instance.
 */
package com.cysadex.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** Like AccessionLocalBroadcastReceiver, but registers for a group of related actions.
 *
 */
abstract class AccessionMultiLocalBroadcastReceiver : BroadcastReceiver() {

    fun register(context: Context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter)
    }

    fun unregister(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
    }

    /**
     * Read when register is called, so the filter must be ready by then and may list any number of
     * actions.
     */
    protected abstract val intentFilter: IntentFilter
}
