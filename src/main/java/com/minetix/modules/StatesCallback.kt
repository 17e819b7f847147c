/*
 * Receives the background and foreground notifications forwarded by StateManager.
 */
package com.minetix.modules

interface StatesCallback {
    fun onBackground()
    fun onForeground()
}
