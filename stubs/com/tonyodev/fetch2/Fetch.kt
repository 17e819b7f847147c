/*
 * Stand-in for the Fetch2 download library (com.tonyodev.fetch2), which no package registry here
 * serves. It keeps only what the app calls: Fetch.getInstance, addListener, removeListener, enqueue,
 * pause, resume, cancel and remove, FetchConfiguration, Request, Download, Error and FetchListener.
 * Downloads really run over HTTP (OkHttp) on background threads, resume with a Range request from
 * the bytes already in the file, and the listeners are called on the main thread.
 */
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.DownloadBlock
import okhttp3.Call
import okhttp3.OkHttpClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class FetchConfiguration private constructor(val downloadConcurrentLimit: Int) {
    /**
     * The context is unused in this stub, while Fetch2 needs it, among other things for its
     * download database.
     */
    class Builder(context: Context) {
        private var limit = 1

        fun setDownloadConcurrentLimit(limit: Int): Builder {
            this.limit = limit
            return this
        }

        fun build() = FetchConfiguration(limit)
    }
}

open class Request(val url: String, val file: String) {
    val id: Int = url.hashCode() * 31 + file.hashCode()
}

class Download internal constructor(val request: Request) {
    val id: Int get() = request.id
    val file: String get() = request.file
    @Volatile var downloaded: Long = 0L
        internal set
    @Volatile var total: Long = -1L
        internal set
    @Volatile internal var state = State.QUEUED
    @Volatile internal var call: Call? = null

    internal enum class State { QUEUED, DOWNLOADING, PAUSED, CANCELLED, DONE, FAILED }
}

/**
 * An IOException message wrapped in a class here, whereas Fetch2's Error is an enum of error
 * codes.
 */
class Error(val message: String) {
    override fun toString() = message
}

interface FetchListener {
    fun onAdded(download: Download)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onWaitingNetwork(download: Download)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onPaused(download: Download)
    fun onResumed(download: Download)
    fun onCompleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
    fun onCancelled(download: Download)
    fun onRemoved(download: Download)
    fun onDeleted(download: Download)
}

class Fetch private constructor(configuration: FetchConfiguration) {
    companion object {
        fun getInstance(configuration: FetchConfiguration): Fetch = Fetch(configuration)
    }

    private val client = OkHttpClient()
    private val executor = Executors.newFixedThreadPool(configuration.downloadConcurrentLimit)
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<FetchListener>()
    /**
     * Downloads live only in this in-memory map, so they vanish with the instance, while Fetch2
     * keeps them in a database across app restarts.
     */
    private val downloads = ConcurrentHashMap<Int, Download>()

    fun addListener(listener: FetchListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: FetchListener) {
        listeners.remove(listener)
    }

    /**
     * func2 is never called by this stub; Fetch2 invokes it when the request cannot be enqueued.
     */
    fun enqueue(request: Request, func: ((Request) -> Unit)?, func2: ((Error) -> Unit)?) {
        val download = Download(request)
        downloads[request.id] = download
        notify { onAdded(download) }
        notify { onQueued(download, false) }
        handler.post { func?.invoke(request) }
        executor.execute { transfer(download) }
    }

    fun pause(id: Int) {
        val download = downloads[id] ?: return
        if (download.state != Download.State.QUEUED && download.state != Download.State.DOWNLOADING) return
        download.state = Download.State.PAUSED
        download.call?.cancel()
        notify { onPaused(download) }
    }

    fun resume(id: Int) {
        val download = downloads[id] ?: return
        if (download.state != Download.State.PAUSED) return
        download.state = Download.State.QUEUED
        notify { onResumed(download) }
        executor.execute { transfer(download) }
    }

    fun cancel(id: Int) {
        val download = downloads[id] ?: return
        download.state = Download.State.CANCELLED
        download.call?.cancel()
        notify { onCancelled(download) }
    }

    fun remove(id: Int) {
        // Drops only the in-memory entry and does not stop a running transfer, while Fetch2
        // removes its stored record of the download and keeps the file.
        val download = downloads.remove(id) ?: return
        notify { onRemoved(download) }
    }

    private fun notify(event: FetchListener.() -> Unit) {
        handler.post { listeners.forEach { it.event() } }
    }

    private fun transfer(download: Download) {
        if (download.state != Download.State.QUEUED) return
        download.state = Download.State.DOWNLOADING
        val file = File(download.file)
        val kept = if (file.exists()) file.length() else 0L
        val builder = okhttp3.Request.Builder().url(download.request.url)
        if (kept > 0) builder.header("Range", "bytes=$kept-")
        try {
            val call = client.newCall(builder.build())
            download.call = call
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body ?: throw IOException("Empty body")
                val append = response.code == 206
                download.downloaded = if (append) kept else 0L
                download.total = if (body.contentLength() < 0) -1L else download.downloaded + body.contentLength()
                // Always reports one block spanning the whole file, whereas Fetch2 can split a
                // download into several parallel blocks.
                notify { onStarted(download, listOf(DownloadBlock(download.id, download.downloaded, download.total)), 1) }
                file.parentFile?.mkdirs()
                val startedAt = System.currentTimeMillis()
                val startBytes = download.downloaded
                var lastProgress = 0L
                FileOutputStream(file, append).use { output ->
                    val input = body.byteStream()
                    val buffer = ByteArray(8192)
                    while (download.state == Download.State.DOWNLOADING) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        download.downloaded += read
                        val now = System.currentTimeMillis()
                        if (now - lastProgress >= 1000) {
                            lastProgress = now
                            val speed = (download.downloaded - startBytes) * 1000 / maxOf(1L, now - startedAt)
                            val eta = if (speed > 0 && download.total > 0) (download.total - download.downloaded) * 1000 / speed else -1L
                            notify { onProgress(download, eta, speed) }
                        }
                    }
                }
            }
            if (download.state != Download.State.DOWNLOADING) return
            download.total = download.downloaded
            download.state = Download.State.DONE
            notify { onProgress(download, 0L, 0L) }
            notify { onCompleted(download) }
        } catch (e: IOException) {
            if (download.state != Download.State.DOWNLOADING) return
            download.state = Download.State.FAILED
            notify { onError(download, Error(e.message ?: e.toString()), e) }
        }
    }
}
