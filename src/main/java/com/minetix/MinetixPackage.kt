/*
 * Tells React Native which native modules to create for a React context. These are Downloader,
 * Emulator, NeoDownloader and SaveDataModule, each built with that context.
 */
package com.minetix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.minetix.modules.Downloader
import com.minetix.modules.Emulator
import com.minetix.modules.NeoDownloader
import com.minetix.modules.SaveDataModule

/**
 * Registra os módulos nativos do app no React Native
 */
class MinetixPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(Downloader(reactContext), Emulator(reactContext), NeoDownloader(reactContext), SaveDataModule(reactContext))

    /**
     * An empty list, so no native UI components are exposed to JavaScript.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
