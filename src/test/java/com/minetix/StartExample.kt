package com.minetix

import com.facebook.react.bridge.NativeModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as React Native does, with no JavaScript: the MainApplication, the
 * ReactApplicationContext on it and the modules of the app's package, then asks the
 * Downloader for its storage list and the NeoDownloader for its data.
 * Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // Modules are keyed by their React Native name.
        val (_, modules) = startModules()
        println("Modules: ${modules.keys}")

        val storageList = TestPromise()
        (modules["Downloader"] as com.minetix.modules.Downloader).getStorageList(storageList)
        // The value is read right away, so it holds only what the module resolved before
        // returning, otherwise null. Nothing is asserted.
        println("Downloader.getStorageList: ${storageList.value}")

        val data = TestPromise()
        (modules["NeoDownloader"] as com.minetix.modules.NeoDownloader).getData(data)
        println("NeoDownloader.getData: ${data.value}")
    }
}
