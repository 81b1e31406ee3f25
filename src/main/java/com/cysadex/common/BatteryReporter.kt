/*
 * Reads the sticky battery-changed intent, turns its status, health, level, voltage, plug type and
 * temperature into one text line, and adds any fuel-gauge values BatteryManager supports. Each
 * line goes both to the logger and to a rolling file that is opened on first use. The singleton
 * keeps the previous level and time across calls, so each line also shows the change since the
 * last reading. On the first call that change is reported as "delta 0% in 0s".
 */
package com.cysadex.common

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import androidx.core.content.ContextCompat

import com.cysadex.log.Logger
import com.cysadex.log.RollingLogFile

import java.util.Date

import kotlin.jvm.JvmStatic

object BatteryReporter {

    const val BATTERY_LOG_FILE_NAME = "battery.txt"

    /** Battery log file size 250kB.
     */
    private const val BATTERY_LOG_FILE_SIZE = (1000 * 250).toLong()

    private val log = Logger(BatteryReporter::class.java)

    /**
     * Created on the first reading that finds a battery intent, then reused for every later call.
     */
    private var batteryLog: RollingLogFile? = null

    /**
     * Level and time of the previous reading; a null time means there has been no reading yet.
     */
    private var lastBatteryLevel = 0
    private var lastBatteryTime: Date? = null

    /**
     * Read battery level and status and log it.
     * @param context Context used to log the battery level.
     */
    @JvmStatic
    fun logBatteryLevel(context: Context) {
        // A null receiver registers nothing and just returns the current sticky intent; if there
        // is none, the method logs nothing and keeps its state.
        val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (batteryStatus != null) {
            // Missing extras come back as -1, which falls through to "unknown".
            val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            var stateName: String
            stateName = when (status) {
                BatteryManager.BATTERY_STATUS_UNKNOWN -> "unknown"
                BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                BatteryManager.BATTERY_STATUS_FULL -> "full"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not charging"
                else -> "unknown"
            }

            val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Converts the raw level to a percentage with integer division, e.g. level 45 on scale
            // 50 gives 90; a missing or zero scale gives 0.
            val cappedLevel = if (scale > 0) 100 * level / scale else 0

            // Cache the current date and time so that we don't get a difference caused by
            // slightly different times each time we ask for it.
            val nowTime = Date()

            val health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
            var healthName: String
            healthName = when (health) {
                BatteryManager.BATTERY_HEALTH_GOOD -> "good"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "overvoltage"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "overheat"
                BatteryManager.BATTERY_HEALTH_DEAD -> "dead"
                BatteryManager.BATTERY_HEALTH_COLD -> "cold"
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "unspecified"
                else -> "unknown"
            }

            val plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            var pluggedName = ""
            // Plug type is a bitmask checked in the order AC, USB, wireless, and only the first
            // match is named; unplugged (0) leaves the name empty. The trailing space separates
            // the name from the temperature.
            if (plugged != -1) {
                if (plugged and BatteryManager.BATTERY_PLUGGED_AC > 0) {
                    pluggedName = "mains "
                } else if (plugged and BatteryManager.BATTERY_PLUGGED_USB > 0) {
                    pluggedName = "usb "
                } else if (plugged and BatteryManager.BATTERY_PLUGGED_WIRELESS > 0) {
                    pluggedName = "wireless "
                }
            }

            val rawTemperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
            // The extra is in tenths of a degree Celsius, e.g. 253 becomes 25.3.
            val temperature = if (rawTemperature != -1) rawTemperature / 10.toFloat() else 0f

            val rawVoltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
            // The extra is in millivolts, e.g. 4123 becomes 4.123 V.
            val voltage = if (rawVoltage != -1) rawVoltage / 1000.toFloat() else 0f

            var delta = 0
            var duration = 0L

            /* Log difference between this read of battery and a previous reading, to see rate of discharge */
            if (lastBatteryTime != null) {
                // Change measured against the previous reading, e.g. 80% earlier and 78% ten
                // minutes later gives delta -2 in 600s.
                delta = cappedLevel - lastBatteryLevel
                duration = (nowTime.time - lastBatteryTime!!.time) / 1000
            }

            // Example: "Battery at 78% state:discharging health:good 4.123V 25.3C delta -2% in
            // 600s" followed by the fuel-gauge text.
            val logText = "Battery at $cappedLevel% state:$stateName health:$healthName $voltage" +
                          "V $pluggedName$temperature" + "C delta $delta% in ${duration}s" + getFuelGauge(context)

            log.i(logText)

            if (batteryLog == null) {
                batteryLog = RollingLogFile(context, BATTERY_LOG_FILE_NAME, BATTERY_LOG_FILE_SIZE)
            }

            batteryLog!!.log(logText)

            // Updated only after the line is written, so the next call compares against this
            // reading.
            lastBatteryTime = nowTime
            lastBatteryLevel = cappedLevel
        }
    }

    /**
     * Each property is Long.MIN_VALUE when the device doesn't support it, and such values are left
     * out; if the service is unavailable the result is empty.
     */
    private fun getFuelGauge(context: Context): String {
        val bm = ContextCompat.getSystemService(context, BatteryManager::class.java)
        if (bm != null) {
            val cic = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            val cil = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
            val ci = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            val cec = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)
            var result = ""
            result += if (cic == Long.MIN_VALUE) "" else " capacity ${cic}uA"
            result +=  if (cil == Long.MIN_VALUE) "" else " av current ${cil}uA"
            result +=  if (ci == Long.MIN_VALUE) "" else " instant ${ci}uA"
            return result + if (cec == Long.MIN_VALUE) "" else " ${cec}nWh"
        }
        return ""
    }
}
