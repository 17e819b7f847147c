package com.minetix.neo.ui

import com.minetix.neo.utils.GameDownload

/**
 * Static bridge for easier usage:
 */
object StaticBridge {
    /**
     * Any call made before a Bridge is constructed throws UninitializedPropertyAccessException.
     */
    private lateinit var instance: Bridge

    fun get(): Bridge = instance
    /**
     * Sends the downloads before the library.
     */
    fun sendAll() {
        instance.sendDownloadList()
        instance.sendLibraryList()
    }

    /**
     * Send the download information to the frontend.
     * @param game The game download information.
     */
    fun sendDownloadInfo(game: GameDownload) = instance.sendDownloadInfo(game)
    fun sendDownloadList() = instance.sendDownloadList()
    fun sendLibraryList() = instance.sendLibraryList()

    fun init(bridge: Bridge) {
        instance = bridge
    }
}
