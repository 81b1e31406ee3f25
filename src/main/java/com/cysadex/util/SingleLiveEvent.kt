package com.cysadex.util

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.cysadex.log.Logger

import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 *
 * This avoids a common problem with events: on configuration change (like rotation)
 * an update can be emitted if the observer is active. This LiveData only calls the
 * observable if there's an explicit call to setValue() or call().
 *
 * Note that only one observer is going to be notified of changes - if more than one
 * was registered, a warning will be logged.
 */

class SingleLiveEvent<T> : MutableLiveData<T>() {

    /**
     * One flag shared by all observers, so the first wrapper to see a new value consumes it and
     * the rest skip it.
     */
    private val pending = AtomicBoolean(false)
    private val foreverMap = HashMap<Observer<in T>, Observer<in T>>()

    companion object {
        private val log = Logger(SingleLiveEvent::class.java)
    }

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Only warns; a second observer is still registered.
        if (hasActiveObservers()) {
            log.w("Multiple observers registered but only one will be notified of changes.")
        }
        // The caller's observer is wrapped so it fires only when setValue has set pending since
        // the last delivery.
        super.observe(owner, Observer<T> {
            if (this.pending.compareAndSet(true, false)) {
                observer.onChanged(it)
            }
        })
    }

    @MainThread
    override fun observeForever(observer: Observer<in T>) {
        if (hasActiveObservers()) {
            log.w("Multiple observers registered but only one will be notified of changes.")
        }
        Observer<T> {
            if (this.pending.compareAndSet(true, false)) {
                observer.onChanged(it)
            }
        }.also {
            super.observeForever(it)
            // Maps the caller's observer to its wrapper, because the wrapper is what was
            // registered.
            foreverMap[observer] = it
        }
    }

    @MainThread
    override fun removeObserver(observer: Observer<in T>) {
        // Observers added through observeForever are found here; any other is the wrapper that
        // observe registered, which LiveData hands back when its owner is destroyed.
        val registered: Observer<in T> = foreverMap[observer] ?: observer
        super.removeObserver(registered)
        foreverMap.remove(observer)
    }

    @MainThread
    override fun setValue(t: T?) {
        // Set before super.setValue so the wrappers see the flag during delivery.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Used for cases where the subscriber has no data to send, only notifications.
     */
    @MainThread
    fun call() {
        // The value is null, so observers of call() must accept a null argument.
        value = null
    }
}
