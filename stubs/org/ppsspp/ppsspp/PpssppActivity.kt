/*
 * Stand-in for PPSSPP's org.ppsspp.ppsspp.PpssppActivity, the emulator, a host program that no
 * package registry serves. It takes the "org.ppsspp.ppsspp.Args" extra the app starts it with,
 * logs it and finishes, so the app gets its result back as it does when the emulator closes.
 */
package org.ppsspp.ppsspp

import android.app.Activity
import android.os.Bundle
import android.util.Log

class PpssppActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("PPSSPP", "Args: ${intent.getStringExtra("org.ppsspp.ppsspp.Args")}")
        finish()
    }
}
