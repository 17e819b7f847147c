/*
 * Wraps the Fetch2 download library to start, pause, resume, retry and cancel game downloads by
 * game id. The Fetch instance lives in the companion object, so every instance shares it, and a
 * global listener is attached once in init. start enqueues a request, remembers its request id
 * under the game id, and records the download in Downloader.appdata. The pause, resume and cancel
 * methods look that id up and do nothing for a game that start never enqueued.
 */
package com.minetix.downloader.managers

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.minetix.Game
import com.minetix.Utils
import com.minetix.downloader.DStatus
import com.minetix.downloader.listeners.listenerAddHelper
import com.minetix.downloader.listeners.listenerTonyoFetch
import com.minetix.modules.Downloader
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.Request
import java.util.concurrent.ConcurrentHashMap

class FetchTonyodev2(private val context: ReactApplicationContext) {
    /**
     * Holds one request id per game id; a later start for the same game overwrites the earlier
     * entry.
     */
    private var ids = ConcurrentHashMap<String, Int>()
    private var fetchInitialized = true

    companion object {
        lateinit var fetch: Fetch
        var downloadList =
            ConcurrentHashMap<Int, Game>()
    }

    init {
        val config = FetchConfiguration.Builder(context)
            .setDownloadConcurrentLimit(5)
            .build()
        fetch = Fetch.getInstance(config)
        fetch.addListener(listenerTonyoFetch())
    }

    fun pauseDownload(gameId: String) {
        val id: Int = ids[gameId] ?: return
        fetch.pause(id)
    }

    fun resumeDownload(gameId:String){
        val id: Int = ids[gameId] ?: return
        fetch.resume(id)
    }
    fun retryDownload(game: Game){
            // No promise is passed, so nothing is resolved back to the caller and only a fresh
            // request is enqueued.
            start(game, null)
    }

    fun stopAndClear(gameId: String){
        val id: Int = ids[gameId] ?: return
        // Cancels first and then removes the request from Fetch, and then deletes the game's zip
        // on disk.
        fetch.cancel(id)
        fetch.remove(id)
        Utils.deleteZip(gameId)
    }
    fun start(game: Game, promise: Promise?) {
        if (!fetchInitialized) {
            val config = FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(5)
                .build()
            fetch = Fetch.getInstance(config)
            fetch.addListener(listenerTonyoFetch())
        }

        val gamePath = Utils.getGameFolder(game.id)
        // The substring keeps the leading slash, so for a link ending in "/files/game.zip" the
        // target becomes gamePath plus "/game.zip".
        val fileExtension = game.link.substring(game.link.lastIndexOf('/'))

        try {
            // A new per-game helper listener is added on every call, including each retry.
            fetch.addListener(listenerAddHelper(game))
            val request = Request(game.link, gamePath + fileExtension)
            ids[game.id] = request.id
            fetch.enqueue(request, null, null)
        } catch (e: Exception) {
            Downloader.appdata.addDownload(game, gamePath)
            Downloader.appdata.storage[game.id]?.status = DStatus.ERRO
            Downloader.appdata.save()
            promise?.resolve(Downloader.appdata.toJson())
            return
        }
        Downloader.appdata.addDownload(game, gamePath)
        promise?.resolve(Downloader.appdata.toJson())
    }


}
