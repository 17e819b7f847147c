/*
 * Downloads one game archive as a WorkManager coroutine job, resuming a partial file with an HTTP
 * Range request and streaming the body to disk in 1 MiB reads. doWork builds a GameDownload record
 * and registers it in StaticStorage. Each status change then mutates that shared record, persists
 * the downloads and pushes the record to the UI bridge and the notification. A completion handler
 * on the job and a watchdog coroutine are both handed the OkHttp call and this worker, and
 * onDownloadTimeout and handleCancellation are internal so that code outside doWork can call them.
 */
package com.minetix.neo.okhttpWorker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.minetix.downloader.cover.getFileExtension
import com.minetix.neo.GameNotificator
import com.minetix.neo.OkHttpFetch
import com.minetix.neo.StaticStorage
import com.minetix.neo.ui.StaticBridge
import com.minetix.neo.utils.DownloadStatus
import com.minetix.neo.utils.GameDownload
import com.minetix.neo.utils.deleteDirRecursively
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import okhttp3.Request

private const val TAG = "NEO_DownloadWorker"

class DownloadWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {
    /**
     * Both lateinit fields are assigned at the start of doWork, so any helper called before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var notificator: GameNotificator
    private lateinit var currentDownload: GameDownload
    override suspend fun doWork(): Result = coroutineScope {
        // A missing gameId reads as -1 and is not rejected, so it still keys storage,
        // notifications and the path.
        val gameId = inputData.getInt("gameId", -1)
        // A missing title or url fails the work at once, before any record is stored or
        // notification shown.
        val title = inputData.getString("title") ?: return@coroutineScope Result.failure()
        val url = inputData.getString("url") ?: return@coroutineScope Result.failure()
        val coverPath = inputData.getString("coverPath") ?: ""

        val context = applicationContext
        val client = OkHttpFetch()
        notificator = GameNotificator(context)

        val extension = "." + getFileExtension(url, "zip")
        // Each game gets its own directory under filesDir/zips, the same directory that
        // USER_CANCELLED_CLEARED deletes.
        val downloadPath = context.filesDir.absolutePath + "/zips/game_$gameId/game$extension"

        // Inicializa o objeto de download e o armazena globalmente para atualizações da UI.
        val downloadFile = File(downloadPath)
        currentDownload = GameDownload(
            id = gameId,
            downloadId = gameId,
            url = url,
            title = title,
            filepath = downloadPath,
            status = DownloadStatus.STARTING,
            coverPath = coverPath
        )
        // The record is registered before onDownloadStarted, because that method and every later
        // callback mutate and broadcast this same object.
        StaticStorage.addDownload(gameId, currentDownload)
        onDownloadStarted(gameId)

        try {
            val requestBuilder = Request.Builder().url(url)
            var downloadedBytes = 0L

            if (!downloadFile.exists()) {
                Log.d(TAG, "Starting new salvamento for $url")
                downloadFile.parentFile?.mkdirs()
                // Failing to create the file returns failure rather than retry, so WorkManager
                // does not run this work again.
                if (!downloadFile.createNewFile()) {
                    Log.e(TAG, "Erro ao criar arquivo: $downloadPath")
                    onDownloadError(gameId, IOException("Erro: Não foi possível criar o arquivo"))
                    return@coroutineScope Result.failure()
                }
            } else {
                // Descarta o trecho final incompleto e retoma a partir de um múltiplo de 1 MiB
                val fileLength = downloadFile.length()
                val chunkSize = 1024 * 1024L
                // Integer division rounds down to whole MiB, e.g. 5,500,000 bytes / 1,048,576 = 5,
                // so the file is cut to 5,242,880 bytes and the partial last chunk is fetched
                // again.
                val alignedSize = (fileLength / chunkSize) * chunkSize
                if (alignedSize != fileLength) {
                    RandomAccessFile(downloadFile, "rw").use { raf ->
                        raf.setLength(alignedSize)
                    }
                }
                downloadedBytes = alignedSize
            }

            if (downloadedBytes > 0) {
                Log.d(TAG, "Resuming salvamento for $url, already downloaded: ${downloadedBytes} (rounded) bytes.")
                // The open-ended range asks for everything from the first missing byte, e.g.
                // "bytes=5242880-".
                requestBuilder.addHeader("Range", "bytes=$downloadedBytes-")
            }

            val call = client.client.newCall(requestBuilder.build())

            // The handler is registered before the blocking execute, so it covers the whole
            // request, including the time spent waiting for the response.
            coroutineContext.job.invokeOnCompletion(DownloadCancellationHandler(call, this, gameId, this@DownloadWorker))

            // execute blocks this coroutine's thread; use closes the response and its body on
            // every exit path.
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    // Non-2xx codes become IOException, which the outer catch turns into
                    // Result.retry.
                    throw IOException("Erro HTTP: ${response.code} - ${response.message}")
                }

                val body = response.body ?: throw IOException("Corpo da resposta vazio")
                // Only 206 means the server honoured Range; a plain 200 carries the whole file, so
                // writing restarts from byte 0.
                val isResuming = response.code == HttpURLConnection.HTTP_PARTIAL
                Log.d(TAG, "onResponse código ${response.code} para downloadId: $gameId, tamanho: ${body.contentLength()} bytes. Resumido: $isResuming")
                // contentLength covers only the remaining bytes, e.g. 5,242,880 already on disk
                // plus 47,185,920 sent gives a total of 52,428,800.
                val totalBytes = if (isResuming) downloadedBytes + body.contentLength() else body.contentLength()

                val inputStream = body.byteStream()
                // append is false for a full response, which truncates the old partial file
                // instead of appending a second copy after it.
                val outputStream = FileOutputStream(downloadFile, isResuming)
                val buffer = ByteArray(1024 * 1024)
                var bytesRead: Int
                var totalBytesRead = if (isResuming) downloadedBytes else 0L
                // The timestamp sits in an AtomicReference because this loop and the watchdog
                // coroutine share the same instance.
                val lastUpdateTime = AtomicReference<Long?>(System.currentTimeMillis())
                onDownloadProgress(gameId, 0, DownloadStatus.SAVING)
                // The watchdog runs as a child of this coroutineScope, which waits for its
                // children, so it is cancelled on both the success and failure paths.
                val watchdogJob = launch(block = DownloadWatchdog(lastUpdateTime, call, this@DownloadWorker, gameId))

                try {
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        // After the job is cancelled this throws CancellationException, which the
                        // outer catch routes to handleCancellation.
                        ensureActive()
                        outputStream.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead

                        // contentLength is -1 when unknown, so a non-resumed download of unknown
                        // size reports 0; otherwise e.g. 26,214,400 of 52,428,800 bytes gives 50.
                        val progress = if (totalBytes > 0) {
                            (totalBytesRead.toFloat() / totalBytes * 100).toInt()
                        } else {
                            0
                        }

                        val currentTime = System.currentTimeMillis()
                        // UI and notification updates are throttled to one per 2.5 s, but reaching
                        // 100 always reports, and each report refreshes the shared timestamp.
                        if (currentTime - lastUpdateTime.get()!! >= 2500 || progress == 100) {
                            onDownloadProgress(gameId, progress, DownloadStatus.SAVING)
                            lastUpdateTime.set(currentTime)
                        }
                    }
                    outputStream.close()
                    inputStream.close()
                    watchdogJob.cancel()

                    // These lines set status directly instead of using onDownloadProgress, so no
                    // notification update happens before installGame.
                    currentDownload.progress = 100
                    currentDownload.status = DownloadStatus.UNZIP
                    StaticStorage.saveDownloads()
                    StaticBridge.get().sendDownloadInfo(currentDownload)

                    installGame(currentDownload, notificator)
                    Log.d(TAG, "Salvamento $id concluído. Pronto para instalar.")
                    Result.success()
                } catch (e: Exception) {
                    // Rethrowing keeps the original exception type, which decides between retry,
                    // cancellation and failure below.
                    watchdogJob.cancel() // Encerra o watchdog quando o download é cancelado ou falha
                    throw e
                } finally {
                    // This runs after the explicit close on success too; closing a
                    // FileOutputStream twice has no further effect.
                    outputStream.close()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Retrying reruns doWork, which finds the partial file and resumes from its aligned
            // size.
            if (e is IOException) {
                Log.e(TAG, "Erro de IO no salvamento $gameId", e)
                onDownloadError(gameId, e)
                Result.retry()
            } else if (e is CancellationException) {
                Log.d(TAG, "Download $gameId finalizado devido a cancelamento.")
                handleCancellation(gameId, DownloadControlManager.getAndClearCancellationReason(gameId))
                Result.success()
            } else {
                Log.e(TAG, "Erro inesperado no salvamento $gameId.", e)
                onDownloadError(gameId, IOException("Erro inesperado durante o salvamento."))
                Result.failure()
            }
        }
    }

    private fun onDownloadStarted(id: Int) {
        currentDownload.status = DownloadStatus.STARTING
        StaticStorage.saveDownloads()
        StaticBridge.get().sendDownloadInfo(currentDownload)
        notificator.showProgressNotification(currentDownload.title, "Iniciando salvamento...", "minetix://game/$id", id)
        Log.d(TAG, "Download $id iniciado.")
    }

    private fun onDownloadProgress(id: Int, progress: Int, status: DownloadStatus) {
        currentDownload.progress = progress
        currentDownload.status = status
        StaticStorage.saveDownloads()
        StaticBridge.get().sendDownloadInfo(currentDownload)
        notificator.updateProgress(currentDownload.title, progress, null, id)
    }

    internal suspend fun onDownloadComplete(id: Int) {
    }

    private fun onDownloadError(id: Int, e: IOException) {
        Log.e(TAG, "Erro no salvamento $id: ${e.message}", e)

        // A PAUSED or ERROR status set elsewhere is kept; only other states are turned into ERROR.
        if (currentDownload.status != DownloadStatus.PAUSED && currentDownload.status != DownloadStatus.ERROR) {
            currentDownload.status = DownloadStatus.ERROR
        }

        StaticStorage.saveDownloads()
        StaticBridge.get().sendDownloadInfo(currentDownload)
        notificator.showProgressNotification(currentDownload.title, "Erro: ${e.message}", "minetix://game/$id", id)
    }

    /**
     * Same status handling as onDownloadError, but it shows a finished notification about the
     * timeout instead of a progress notification.
     */
    internal fun onDownloadTimeout(id: Int, e: IOException) {
        Log.e(TAG, "Erro no salvamento $id: ${e.message}", e)

        if (currentDownload.status != DownloadStatus.PAUSED && currentDownload.status != DownloadStatus.ERROR) {
            currentDownload.status = DownloadStatus.ERROR
        }

        StaticStorage.saveDownloads()
        StaticBridge.get().sendDownloadInfo(currentDownload)
        notificator.showFinishedNotification("Tempo Excedido!", "Verifique sua conexão e tente salvar o jogo novamente.", id)
    }

    internal fun handleCancellation(gameId: Int, reason: DownloadCancellationReason?) {
        Log.d(TAG, "Salvamento $gameId cancelado. Motivo: $reason")
        when (reason) {
            // The partial file stays on disk, so a later run resumes through the alignment branch
            // of doWork.
            DownloadCancellationReason.USER_PAUSED -> {
                currentDownload.status = DownloadStatus.PAUSED
                StaticStorage.saveDownloads()
                StaticBridge.sendDownloadInfo(currentDownload)
                notificator.dismissNotification(gameId)
            }
            // The record is removed and the whole game directory deleted, so a new request starts
            // from byte 0.
            DownloadCancellationReason.USER_CANCELLED_CLEARED -> {
                StaticStorage.get().removeDownload(currentDownload.id)
                StaticStorage.saveDownloads()
                StaticBridge.sendDownloadInfo(currentDownload)
                notificator.dismissNotification(gameId)
                deleteDirRecursively(applicationContext.filesDir.absolutePath + "/zips/game_$gameId")
                Log.d(TAG, "Salvamento $gameId cancelado e limpo pelo usuário.")
            }
            // With no recorded reason it is treated as an error, and the whole download list is
            // pushed instead of this one record.
            null -> {
                Log.d(TAG, "Motivo de cancelamento não especificado. Considerando como erro genérico.")
                currentDownload.status = DownloadStatus.ERROR
                StaticStorage.saveDownloads()
                StaticBridge.sendDownloadList()
                notificator.showProgressNotification(currentDownload.title,"Salvamento cancelado inesperadamente.", "minetix://game/$gameId", gameId)
            }
            else -> {
                currentDownload.status = DownloadStatus.ERROR
                StaticStorage.saveDownloads()
                StaticBridge.sendDownloadInfo(currentDownload)
                notificator.showProgressNotification(currentDownload.title, "Salvamento cancelado inesperadamente.", "minetix://game/$gameId", gameId)
            }
        }
    }
}
