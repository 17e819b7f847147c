/*
 * Hosts the React Native root component "minetix" and, after each base onCreate, onResume and
 * onPause step, passes that lifecycle event on to StateManager, constructing it with the activity
 * on create.
 */
package com.minetix

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.minetix.modules.StateManager

class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "minetix"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StateManager(this)
    }

    override fun onResume() {
        super.onResume()
        StateManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        StateManager.onPause()
    }
}
