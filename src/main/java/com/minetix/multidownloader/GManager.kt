/*
 * Runs game downloads through one GDownload group. start records the game and its zip path in
 * Downloader.appdata, then queues a Download whose numeric id comes from the game id. pause, stop
 * and resume pass that same numeric id to the group. The group is built once in init and allows
 * one running download at a time, with progress every two seconds on the main thread. cancel looks
 * up the stored zip path, stops the download and deletes its saved record by that path.
 */
package com.minetix.multidownloader

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.minetix.Game
import com.minetix.Utils
import com.minetix.downloader.LibraryGame
import com.minetix.downloader.threadCount
import com.minetix.downloader.listeners.lisenerGDownload
import com.minetix.modules.Downloader
import com.tanodxyz.gdownload.Download
import com.tanodxyz.gdownload.GDownload
import com.tanodxyz.gdownload.Group
import com.tanodxyz.gdownload.NetworkType
import com.tanodxyz.gdownload.database.SQLiteManager
import java.io.IOException

class GManager(private val reactContext: ReactApplicationContext) : MultiDownloader() {

    val context: ReactApplicationContext = reactContext
    private val group: Group

    init {
        this.group = createGroup(reactContext)
    }

    @Throws(IOException::class)
    override fun start(game: Game) {
        // The entry is stored before queuing, so cancel can later find this zip path.
        Downloader.appdata.addDownload(game, createZipPath(game.id))
        groupStart(this.group, game, createZipPath(game.id))
    }

    override fun pause(id: Long) {
        this.group.freezeDownload(id)
    }

    override fun stop(id: Long) {
        this.group.stopDownload(id)
    }

    override fun resume(id: Long) {
        this.group.resumeDownload(id)
    }

    override fun cancel(game: Game) {
        // Returns without stopping anything if the game has no stored entry or zip path.
        val gameData: LibraryGame = Downloader.appdata.storage[game.id] as LibraryGame? ?: return
        val zipPath = gameData.zipPath ?: return

        this.group.stopDownload(Utils.gameIdLong(game.id))
        SQLiteManager.getInstance(this.context).deleteDownloadByFilePath(zipPath)
    }

    private fun createGroup(context: Context): Group {
        // The group is assigned inside the configuration block; reading this lateinit afterwards
        // throws if the block has not run.
        lateinit var group: Group
        GDownload.freeGroup(context) {
            id = 1L
            concurrentDownloadsRunningCapacity = 1
            progressUpdateTimeMilliSecs = 2000L
            networkType = NetworkType.ALL
            progressCallbacksOnMainThread = true
            group = this.group!!
        }
        return group
    }

    @Throws(IOException::class)
    private fun groupStart(group: Group, game: Game, zipPath: String): Long {
        // The id comes from Utils.gameIdLong, the same mapping pause, stop, resume and cancel rely
        // on to reach this download.
        val download = Download(
                id = gameIdLong(game.id),
                url = game.link,
                path = zipPath,
                capabilities = threadCount,
                progressUpdateTimeMilliSecs = 2000L
        )

        group.add(download, lisenerGDownload(game))
        return download.id
    }

    private fun gameIdLong(id: String): Long {
        return Utils.gameIdLong(id)
    }

    private fun createZipPath(id: String): String {
        return Utils.getGameFolder(id) + "/game.zip"
    }
}
