/*
 * Base receiver that registers itself with the app-local LocalBroadcastManager for the one action
 * given at construction; unregister must be called on the same instance that was registered.
 */
package com.cysadex.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlin.jvm.JvmField

abstract class AccessionLocalBroadcastReceiver(@JvmField val action: String) : BroadcastReceiver() {

    fun register(context: Context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, IntentFilter(action))
    }

    open fun unregister(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
    }
}
