/*
 * Tracks whether the app is in the foreground, in state kept in the companion object and shared
 * across the process. Building an instance stores a weak reference to the activity. onPause and
 * onResume notify the registered callback first and only then update onForeground.
 */
package com.minetix.modules

import androidx.lifecycle.DefaultLifecycleObserver
import com.facebook.react.ReactActivity
import java.lang.ref.WeakReference

class StateManager (activity: ReactActivity): DefaultLifecycleObserver {
    companion object {
        private var activity: WeakReference<ReactActivity>? = null
        private var callback: StatesCallback? = null
        var onForeground: Boolean = false
        fun init(activity: ReactActivity) {
            this.activity = WeakReference(activity)
        }

        fun setCallback(c: StatesCallback) {
            callback = c
        }

        fun onPause() {
            // The callback runs before the flag changes, so it still sees the old value.
            callback?.onBackground()
            onForeground = false
        }

        fun onResume() {
            callback?.onForeground()
            onForeground = true
        }
    }
    init {
        StateManager.init(activity)
    }
}
