/*
 * Downloads a game archive over HTTP with OkHttp and reports each stage back through the start,
 * progress, completed and errored listener functions. download records the game in
 * Downloader.appdata, resolves the caller's promise at once, and then hands the URL and four
 * callbacks to startDownload. startDownload clears any earlier archive, enqueues the request, and
 * streams the body to disk on OkHttp's callback thread. Each callback reposts its listener call to
 * the main looper, so listeners run on the main thread while logging stays on the worker thread.
 */
package com.minetix.downloader.managers

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Promise
import com.minetix.Game
import com.minetix.Utils
import com.minetix.downloader.listeners.completed
import com.minetix.downloader.listeners.errored
import com.minetix.downloader.listeners.progress
import com.minetix.downloader.listeners.start
import com.minetix.modules.Downloader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class FetchOkhttp {
    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The work queue is unbounded, so the pool never grows past its single core thread and
     * download setup tasks run one after another.
     */
    private val executor = ThreadPoolExecutor(1, 10, 5, TimeUnit.MINUTES, LinkedBlockingQueue())
    companion object {
        // Shared by every instance; it maps a game id to the numeric download id passed to all
        // listener calls for that game.
        var downloadList =
            ConcurrentHashMap<String, Long>()

    }
    fun download(game: Game, promise: Promise) {
        executor.execute {
            val fileDir = Utils.getGameFolder(game.id) + "/game.zip"
            Downloader.appdata.addDownload(game,fileDir)
            // The promise resolves before any network work starts, so the caller gets the updated
            // download list even if the transfer later fails.
            promise.resolve(Downloader.appdata.toJson())
            val onStart: (Long) -> Unit = { id ->
                handler.post {
                    start(game.id, game.title, id)
                }
                Log.d("DownloadListener", "onStarted")
            }
            val onProgress: (Long, Double) -> Unit = { id, progress ->
                handler.post {
                    progress(game.id, progress, 0, id)
                }
                Log.d("DownloadListener", "onProgress: $progress%")
            }
            val onComplete: (Long, String) -> Unit = { id, path ->
                handler.post {
                    completed(game.id, game.title, id, path)
                }
                Log.d("DownloadListener", "onComplete: ${game.id} $path")
            }
            // The exception is dropped here; listeners only learn the game id and numeric id of
            // the failed download.
            val onError: (Long, IOException) -> Unit = { id, _ ->
                handler.post {
                    errored(game.id, id)
                }
            }
            // Falls back to 0 only if the entry is missing when read back on the next line.
            downloadList[game.id] = Utils.gameIdLong(game.id)
            startDownload(
                game.link,
                downloadList[game.id] ?: 0L,
                fileDir,
                onStart,
                onProgress,
                onComplete,
                onError
            )
        }
    }

    private fun startDownload(
        url: String,
        id: Long,
        fileDir: String,
        onStart: (Long) -> Unit,
        onProgress: (Long, Double) -> Unit,
        onComplete: (Long, String ) -> Unit,
        onError: (Long, IOException) -> Unit
    ) {
        var file = File(fileDir)
        // Any non-empty archive left from an earlier attempt is deleted, so each download starts
        // from byte zero with no resume.
        if(file.length() > 0){
            file.delete();
            file = File(fileDir)
        }
        val request = Request.Builder()
            .url(url)
            .build()
        // onStart fires before the request is sent, so listeners see a start even when the
        // connection then fails.
        onStart(id)
        Log.d("DownloadListener","$url, $fileDir")

        // Captured and updated inside the callback to throttle progress; it starts at enqueue
        // time, so the first report waits 2500 ms after the request was queued.
        var lastProgressUpdate = System.currentTimeMillis()
        // enqueue returns at once and runs the callback on OkHttp's dispatcher thread, so the
        // executor task ends before any bytes arrive.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onError(id, e)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Non-2xx responses are closed and reported as an IOException carrying the HTTP
                // status code, and nothing is written.
                if (!response.isSuccessful) {
                    response.close()
                    onError(id, IOException("Erro HTTP: ${response.code}"))
                    return
                }
                val responseBody = response.body!!
                val contentLength = responseBody.contentLength()
                val inputStream = responseBody.byteStream()
                val outputStream = FileOutputStream(file)
                val buffer = ByteArray(1024 * 1024)
                var bytesRead: Int
                var totalBytesRead = 0L

                try {
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead
                        val currentTime = System.currentTimeMillis()

                        // contentLength is -1 when the server sends no length, and then progress
                        // stays 0.0; for example 52,428,800 of 104,857,600 bytes gives 50.0.
                        val progress = if (contentLength > 0) (totalBytesRead.toFloat() / contentLength * 100).toDouble() else 0.0

                        // Emitir onProgress somente se passaram pelo menos 2500 ms desde a última atualização ou ao chegar a 100%
                        if (currentTime - lastProgressUpdate >= (2500) || progress.toInt() == 100) {
                            onProgress(id, progress)
                            lastProgressUpdate = currentTime // Atualiza o tempo da última atualização de progresso
                        }
                    }
                    // Reached only when the stream hits end of input without an IOException, and
                    // it reports the archive path.
                    onComplete(id, fileDir)
                } catch (e: IOException) {
                    onError(id, e)
                } finally {
                    outputStream.close()
                    inputStream.close()
                    response.close()
                }
            }
        })
    }

}
