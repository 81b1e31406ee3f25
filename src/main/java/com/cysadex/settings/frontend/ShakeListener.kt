/*
 * Watches accelerometer readings and calls OnShakeListener.onShake when enough strong movements
 * arrive close together. Construction registers at once through resume. pause or onDestroy
 * unregisters and clears the manager, and resume can register again. A reading is processed only
 * when more than TIME_THRESHOLD ms have passed since the last processed one. It is compared with
 * that reading to estimate a force, and a run of strong readings fires a shake, with more than
 * SHAKE_DURATION ms between shakes.
 */
package com.cysadex.settings.frontend

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.Toast

import androidx.core.content.ContextCompat

/**
 * Detects a quick shaking motion of the device using the accelerometer and notifies the
 * given listener.
 */
class ShakeListener(private val context: Context,
                    private val onShakeListener: OnShakeListener) : SensorEventListener {
    private var sensorMgr: SensorManager? = null
    private var lastX: Float = 0f
    private var lastY: Float = 0f
    private var lastZ: Float = 0f
    /**
     * Time of the last reading above FORCE_THRESHOLD. A gap of more than SHAKE_TIMEOUT since then
     * resets shakeCount.
     */
    private var lastForce: Long = 0
    private var lastTime: Long = 0
    private var lastShake: Long = 0
    private var shakeCount: Int = 0

    interface OnShakeListener {
        fun onShake()
    }

    init {
        lastX = -1.0f
        lastY = -1.0f
        lastZ = -1.0f
        resume()
    }

    fun onDestroy() {
        pause()
    }

    fun resume() {
        sensorMgr = ContextCompat.getSystemService(context, SensorManager::class.java)
                ?: throw NullPointerException("Sensor manager is null")

        val registered: Boolean

        // registerListener returns false when the device has no accelerometer, and a throwing call
        // shows a toast. In either case the listener is unregistered, while sensorMgr stays set.
        registered = try {
            sensorMgr!!.registerListener(this,
                    sensorMgr!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME)
        } catch (e: Exception) {
            Toast.makeText(context, "Shaking not supported", Toast.LENGTH_LONG).show()
            false
        }

        if (!registered) {
            sensorMgr!!.unregisterListener(this)
        }
    }

    fun pause() {
        if (sensorMgr != null) {
            sensorMgr!!.unregisterListener(this)
            sensorMgr = null
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val sensor = event.sensor
        if (sensor.type != Sensor.TYPE_ACCELEROMETER) {
            return
        }

        val currTime = System.currentTimeMillis()

        // This is checked before the sampling gate, so a pause of more than 500 ms in strong
        // movement throws away a partial count.
        if (currTime - lastForce > SHAKE_TIMEOUT) {
            shakeCount = 0
        }

        if (currTime - lastTime > TIME_THRESHOLD) {
            // On the first reading lastTime is 0, so diffTime is the whole epoch time and the
            // force comes out near zero, which means the first sample never counts.
            val diffTime = currTime - lastTime

            val dx = event.values[0]
            val dy = event.values[1]
            val dz = event.values[2]

            // Force is the change in the summed axes per millisecond, times 10000. For example, a
            // change of 4 over 120 ms gives 4 / 120 * 10000 ≈ 333, which is above 300.
            val currForce = Math.abs(dx + dy + dz - lastX - lastY - lastZ) / diffTime * 10000
            if (currForce > FORCE_THRESHOLD) {
                shakeCount += 1
                // Ten strong samples are needed, each more than 100 ms after the previous one, so
                // a shake takes just over 900 ms of movement.
                if (shakeCount >= SHAKE_COUNT) {
                    // If a shake fired within the last second, the count keeps growing instead. It
                    // then fires on the first strong sample after the second has passed.
                    if (currTime - lastShake > SHAKE_DURATION) {
                        lastShake = currTime
                        shakeCount = 0
                        onShakeListener.onShake()
                    }
                }
                lastForce = currTime
            }

            // The stored time and axis values advance only on processed samples, so the next force
            // is measured against a sample more than 100 ms old.
            lastTime = currTime
            lastX = event.values[0]
            lastY = event.values[1]
            lastZ = event.values[2]
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // no op
    }

    companion object {
        private const val SHAKE_DURATION = 1000 // time between two consecutive shake triggers

        private const val FORCE_THRESHOLD = 300 // Threshold of the delta of accelerometer values
        // How often the sensor should be sampled and tested.
        private const val TIME_THRESHOLD = 100
        private const val SHAKE_TIMEOUT = 500 // time without a strong force before the shake count resets
        private const val SHAKE_COUNT = 10 // a shake is roughly 5 back-and-forths, so we detect 10 changes in direction
    }
}
