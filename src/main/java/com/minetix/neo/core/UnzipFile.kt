/*
 * Extracts a downloaded game archive next to itself and keeps the stored download record, the UI
 * bridge and the notifications in step with its progress, success or failure. Both game entry
 * points follow one pattern: progress sets the record to UNZIP with a whole-number percentage,
 * success hands the extracted path to StaticStorage.finishDownload, and failure marks the record
 * ERROR with progress 0, each followed by a push through StaticBridge and a save. unzipGame works
 * through callbacks over unzipFile, which extracts on a one-thread pool and posts every callback
 * to the main looper. unzipGameSuspend awaits unzipFileSuspend and rethrows any exception after
 * recording it.
 */
package com.minetix.neo.core

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.minetix.downloader.KTZip.KTZipCallback
import com.minetix.downloader.KTZip.unzip
import com.minetix.neo.GameNotificator
import com.minetix.neo.StaticStorage
import com.minetix.neo.okhttpWorker.unzipFileSuspend
import com.minetix.neo.ui.StaticBridge
import com.minetix.neo.utils.DownloadStatus
import com.minetix.neo.utils.GameDownload
import com.minetix.neo.utils.deleteFile
import com.minetix.neo.utils.findByExtension
import com.minetix.neo.utils.findIsoInDir

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

private const val TAG = "NEO_UnzipFile"

fun unzipGame(
    game: GameDownload,
    notificator: GameNotificator? = null
) {
    unzipFile(
        game.filepath,
        {
            val download = StaticStorage.download(game.id)

            // The Double progress is truncated, so 42.9 is stored as 42, while the notification
            // text below shows the raw value, "Instalando: 42.9%".
            download?.progress = it.toInt()
            download?.status = DownloadStatus.UNZIP
            // Only an existing record is sent to the bridge; when the record is missing, the save
            // and the notification still run.
            download?.let { download ->
                StaticBridge.get().sendDownloadInfo(download)
            }

            StaticStorage.save()

            notificator?.showProgressNotification(
                game.title,
                "Instalando: ${it}%",
                "minetix://game/${game.id}",
                game.downloadId
            )
        },
        {
            // The path here is the one unzipFile found through findIsoInDir, not the extraction
            // directory.
            StaticStorage.finishDownload(game.id, it)

            StaticBridge.sendAll()
            StaticStorage.save()

            notificator?.showFinishedNotification(
                "Jogo Instalado!",
                "O jogo \"${game.title}\" foi instalado com sucesso!",
                game.downloadId
            )
        },
        {
            val download = StaticStorage.download(game.id)

            download?.status = DownloadStatus.ERROR
            // Progress is reset so that an errored record shows no partial value.
            download?.progress = 0

            StaticBridge.sendAll()
            StaticStorage.save()

            notificator?.showFinishedNotification(
                "Houve um erro ao Salvar!",
                "Infelizmente após a inicialização do salvamento, o jogo \"${game.title}\" foi corrompido. Você ainda pode tentar refazer o salvamento para jogar!",
                game.downloadId
            )
        }
    )
}

/**
 * Descompacta o arquivo no diretório onde ele está; os callbacks rodam na main thread
 * @param filePath filepath do arquivo onde o unzip sera usado
 */
fun unzipFile(
    filePath: String,
    onProgress: (progress: Double) -> Unit = {},
    onSuccess: (file: String) -> Unit = {},
    onError: (message: String) -> Unit = {},
    onStart: () -> Unit = {},
) {
    // The archive is extracted into its own directory, so "/games/x.zip" gives "/games". filePath
    // must contain a '/'.
    val destDirectory = filePath.substring(0, filePath.lastIndexOf('/'))
    val mainExecutor = Handler(Looper.getMainLooper())
    // A new single-thread pool is created on each call, so concurrent calls extract in parallel
    // rather than queueing behind one another.
    val executor =
        ThreadPoolExecutor(1, 1, 2, TimeUnit.MINUTES, LinkedBlockingQueue())

    executor.execute {
        unzip(filePath, destDirectory, object : KTZipCallback {
            override fun onStart() {
                Log.d(TAG, "Unzip started! file: '${filePath}', dest: '${destDirectory}'")
                mainExecutor.post { onStart() }
            }

            override fun onProgress(progress: Double) {
                Log.d(TAG, "Unzipping, '$progress'")
                mainExecutor.post { onProgress(progress) }
            }

            override fun onComplete(path: String) {
                // Extraction only counts as a success if an ISO is found in the output. Without
                // one, the caller gets an error and the .zip found there is deleted on the main
                // thread.
                val destFile = findIsoInDir(path)

                if (destFile == null) {
                    mainExecutor.post {
                        onError("Erro ao instalar o jogo")
                        deleteFile(findByExtension(path, ".zip"))
                    }
                } else {
                    mainExecutor.post { onSuccess(destFile) }
                }
            }

            // The library's own message is replaced with the same fixed text used for the
            // missing-ISO case, so callers cannot tell the two failures apart.
            override fun onError(message: String) {
                mainExecutor.post {
                    onError("Erro ao instalar o jogo")
                }
            }

        }, null)
    }
    // shutdown does not cancel the task already submitted. It only rejects new ones, letting the
    // thread end once extraction finishes.
    executor.shutdown()
}

suspend fun unzipGameSuspend(
    game: GameDownload,
    notificator: GameNotificator? = null
) {
    try {
        // This suspends until extraction ends and returns the extracted path. Any failure arrives
        // as an exception handled below.
        val extractedPath = unzipFileSuspend(
            game.filepath,
            { progress ->
                val download = StaticStorage.download(game.id)

                download?.progress = progress.toInt()
                download?.status = DownloadStatus.UNZIP

                download?.let { download ->
                    StaticBridge.get().sendDownloadInfo(download)
                }

                StaticStorage.saveDownloads()

                notificator?.showProgressNotification(
                    game.title,
                    "Instalando: ${progress}%",
                    "minetix://game/${game.id}",
                    game.downloadId
                )
            }
        )

        StaticStorage.finishDownload(game.id, extractedPath)

        StaticBridge.sendAll()
        StaticStorage.saveDownloads()

        notificator?.showFinishedNotification(
            "Jogo Instalado!",
            "O jogo \"${game.title}\" foi instalado com sucesso!",
            game.downloadId
        )

        Log.d(TAG, "Jogo ${game.id} (${game.title}) descompactado e instalado em: $extractedPath")
    } catch (e: Exception) {
        val download = StaticStorage.download(game.id)

        download?.status = DownloadStatus.ERROR
        download?.progress = 0

        StaticBridge.sendAll()
        StaticStorage.saveDownloads()

        notificator?.showFinishedNotification(
            "Houve um erro ao Salvar!",
            "Infelizmente após a inicialização do salvamento, o jogo \"${game.title}\" foi corrompido: ${e.message}. Você ainda pode tentar refazer o salvamento para jogar!",
            game.downloadId
        )

        Log.e(TAG, "Erro ao descompactar jogo ${game.id}: ${e.message}", e)
        // The exception is rethrown after the record is marked ERROR and saved, so the caller
        // still sees the failure.
        throw e
    }
}
