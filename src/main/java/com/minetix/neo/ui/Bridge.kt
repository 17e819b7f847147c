package com.minetix.neo.ui

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.Gson
import com.minetix.MainApplication
import com.minetix.modules.StateManager
import com.minetix.modules.StatesCallback
import com.minetix.neo.StaticStorage
import com.minetix.neo.utils.GameDownload

const val TAG = "NEO_BRIDGE"

/**
 * Pushes download and library state to the React frontend as device events. Constructing one also
 * makes it the instance StaticBridge forwards to.
 */
class Bridge(
    val context: ReactApplicationContext,
    val mainApp: MainApplication
) {
    private var last: GameDownload? = null
    private val parser = Gson()

    init {
        // Registered first, so StaticBridge calls work as soon as this constructor runs. A later
        // Bridge replaces this one.
        StaticBridge.init(this)

        // Initialize state manager callback
        StateManager.setCallback(object : StatesCallback {
            override fun onForeground() {
                // Nothing is sent until React is up. Events emitted before that point would have
                // no listener.
                if (!mainApp.isReactInitialized()) return
                // When the app returns to the foreground, update the downloads and library
                sendDownloadList()
                // The lists are sent before the AppStateChange event, so the frontend already has
                // fresh data when it reacts to "foreground".
                sendLibraryList()
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(
                        "AppStateChange",   // Event name React
                        "foreground"        // Event payload (string)
                    )
            }

            override fun onBackground() {
                if (!mainApp.isReactInitialized()) return
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(
                        "AppStateChange",   // Event name React
                        "background"        // Event payload (string)
                    )
            }
        })
    }

    /**
     * Send the download information to the frontend.
     * It only sends the information if the download is different from the last one sent.
     * @param game The game download information.
     */
    fun sendDownloadInfo(game: GameDownload) {
        // An update dropped here leaves `last` unchanged, so the same state is not treated as
        // already sent next time.
        if (!mainApp.isReactInitialized() || !context.hasActiveReactInstance()) return

        // If the download is the same as the last one, return
        last?.apply {
            // Only the id, status and progress are compared. A repeat of the same triple is
            // dropped, but alternating updates from two games are all sent.
            if (this.id == game.id && this.status == game.status && this.progress == game.progress) return
        }
        last = game.copy()

        Log.d(TAG, "Downloads.Update ${game.id}")
        val params = Arguments.createMap().apply {
            putInt("id", game.id)
            putString("status", game.status.toString())
            putInt("progress", game.progress)
            // Time is always sent as 0.0.
            putDouble("time", 0.0) //TODO: Add time to the download
        }
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("Downloads.Update", params)
    }

    /**
     * Send the list of downloads to the frontend.
     */
    fun sendDownloadList() {
        if (!mainApp.isReactInitialized() || !context.hasActiveReactInstance()) return
        Log.d(TAG, "Downloads.Initial")
        // The list goes out as a JSON string, not a WritableMap, so the frontend has to parse it.
        val json = parser.toJson(StaticStorage.get().downloadList)
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("Downloads.Initial", json)
    }

    /**
     * Send the library information to the frontend.
     */
    fun sendLibraryList() {
        if (!mainApp.isReactInitialized() || !context.hasActiveReactInstance()) return
        Log.d(TAG, "Library.Initial")
        val json = parser.toJson(StaticStorage.get().library)
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("Library.Initial", json)
    }
}
