/*
 * Wraps a Fetch download client for games. The constructor builds a client with a limit of five
 * concurrent downloads, stores it in the companion field `fetch` and attaches a general listener.
 * `start` enqueues one request per game, records its request id in `ids` and registers the game in
 * `Downloader.appdata`. `pauseDownload`, `resumeDownload` and `stopAndClear` act through that
 * recorded id. `ids` belongs to each instance, while `fetch` and `downloadList` are shared by all
 * instances.
 */
package com.minetix.downloader.managers

import android.annotation.SuppressLint
import com.facebook.react.bridge.ReactApplicationContext
import com.minetix.Game
import com.minetix.Utils
import com.minetix.downloader.DStatus
import com.minetix.downloader.LibraryGame
import com.minetix.downloader.listeners.listenerAddHelper
import com.minetix.downloader.listeners.listenerTonyoFetch
import com.minetix.modules.Downloader
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.Request
import java.util.concurrent.ConcurrentHashMap

class FetchTonyodev2Manager(private val context: ReactApplicationContext) {

    /**
     * Maps a game id to its Fetch request id; only `start` writes to it, so the other methods
     * ignore games that this instance never started.
     */
    private var ids = ConcurrentHashMap<String, Int>()

    @SuppressLint("StaticFieldLeak")
    companion object {
        var downloadList = ConcurrentHashMap<Int, Game>()
        // Each construction overwrites this with the client built in `init`.
        lateinit var fetch: Fetch
    }

    private var fetchInitialized = false

    init {
        val fetchConfiguration = FetchConfiguration.Builder(context)
            .setDownloadConcurrentLimit(5)
            .build()

        fetch = Fetch.getInstance(fetchConfiguration)
        fetch.addListener(listenerTonyoFetch())

        fetchInitialized = true
    }

    fun pauseDownload(gameId: String) {
       // An unknown game id returns without doing anything.
       val id = ids[gameId] ?: return   
       fetch.pause(id)
    }

    fun resumeDownload(gameId: String) {
        var id = ids[gameId]
        if (id == null) {
            // Not known to Fetch anymore: start it again from the stored entry
            val obj: LibraryGame = Downloader.appdata.storage[gameId] ?: return
            // The stored entry supplies title, url and cover, and the game is then enqueued as a
            // fresh request.
            this.retryDownload(Game(gameId, obj.title, obj.url, obj.coverPath))
            return
        }

        fetch.resume(id)
    }

    fun retryDownload(game: Game, onSuccess: (() -> Unit)? = null, onFailed: (() -> Unit)? = null) {
        this.start(game, {
            onSuccess?.invoke()
        }, {
            onFailed?.invoke()
        })

    }

    fun stopAndClear(gameId: String) {
        val id = ids[gameId] ?: return
        fetch.cancel(id)
        // Cancels the request first, then removes it from Fetch, and finally deletes the game's
        // zip.
        fetch.remove(id)

        Utils.deleteZip(gameId)
    }


    fun start(game: Game, onStart: ((data: String) -> Unit)? = null, onFailed: (() -> Unit)?) {
        try {
            if (!fetchInitialized) {
                val configuration = FetchConfiguration.Builder(context)
                    .setDownloadConcurrentLimit(5).build()
    

                fetch = Fetch.getInstance(configuration)
                fetch.addListener(listenerTonyoFetch())
            }

            val folder = Utils.getGameFolder(game.id)
            // The `'/'` is kept, so a link ending in `.../game.zip` gives `"/game.zip"` and the
            // target path becomes `folder + "/game.zip"`.
            val fileName = game.link.substring(game.link.lastIndexOf('/'))

            try {
                // A listener bound to this game is added on every call, next to the general
                // listener from the constructor.
                fetch.addListener(listenerAddHelper(game))
                val request = Request(game.link, "$folder$fileName")
                // The id is recorded before enqueueing, so a pause can find the request at once.
                ids[game.id] = request.id
                fetch.enqueue(request, null, null)
            } catch (e: Exception) {
                // The game still gets a storage entry, marked `ERRO` and saved, so it stays listed
                // and can be recovered.
                Downloader.appdata.addDownload(game, folder)
                val libraryGame = Downloader.appdata.storage[game.id]
                libraryGame?.status = DStatus.ERRO

                Downloader.appdata.save()
                onFailed?.invoke()

                return
            }
            // The download is registered and reported once enqueueing worked
            Downloader.appdata.addDownload(game, folder)
            onStart?.invoke(Downloader.appdata.toJson())
        } catch (error: Error) {
            onFailed?.invoke()
        }
    }

}
