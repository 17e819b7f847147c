package com.minetix.neo

import com.minetix.neo.utils.DownloadStatus
import com.minetix.neo.utils.GameData
import com.minetix.neo.utils.GameDownload

/**
 * Static storage for easier usage: serves the last Storage created
 */
object StaticStorage {
    private lateinit var instance: Storage

    fun get(): Storage = instance

    fun addDownload(id: Int, download: GameDownload) {
        instance.downloadList[id] = download
        instance.saveDownloads()
    }

    fun download(id: Int): GameDownload? = instance.downloadList[id]

    /**
     * The download is done: the game enters the library with the ISO path
     */
    fun finishDownload(id: Int, path: String) {
        val download = instance.downloadList.remove(id) ?: return
        download.status = DownloadStatus.DONE
        download.progress = 100
        instance.addToLibrary(GameData(id, download.title, path, download.coverPath))
    }

    fun save() = instance.save()
    fun saveDownloads() = instance.saveDownloads()

    fun init(storage: Storage) {
        instance = storage
    }
}
