/*
 * Extracts a downloaded archive into the game's folder on a background thread, and keeps the
 * game's stored record, its notification and the UI in step with each stage of the extraction. The
 * unzip routine reports back through a KTZipCallback. onStart and onProgress move the record to
 * DStatus.INSTALAR and then DStatus.INSTALANDO. onComplete looks for an ISO in the output and ends
 * at DONE or ERRO, and onError ends at ERRO. Record changes happen on the callback's own thread,
 * while notification and UI calls are posted to the main looper, which is also where the caller's
 * onComplete runs.
 */
package com.minetix.downloader.listeners

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.minetix.Utils
import com.minetix.downloader.DStatus
import com.minetix.downloader.KTZip.KTZipCallback
import com.minetix.downloader.KTZip.unzip
import com.minetix.modules.Downloader
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The Boolean given to onComplete is true when installation failed and false when it succeeded. It
 * is optional and is only called at the end of the callback's onComplete or onError handling.
 */
fun unzipOnComplete(
        filePath: String,
        gameId: String,
        gameTitle: String,
        downloadId: Long,
        onComplete: ((Boolean) -> Unit)?
) {
    // Bound to the main looper, so notifier updates, posted sendUI calls and the final callback
    // run on the UI thread whatever thread the unzip callbacks arrive on.
    val handler = Handler(Looper.getMainLooper())
    // A new pool is built for each call, and only one task is ever submitted to it, so only its
    // single core thread is used.
    val pool =
            ThreadPoolExecutor(
                    1, // Number of core threads
                    10, // Maximum number of threads
                    2L, // Keep-alive time
                    TimeUnit.MINUTES, // Time unit for keep-alive
                    LinkedBlockingQueue<Runnable>() // Task queue
                    )

    pool.execute {
        unzip(
                filePath = filePath,
                destinationFolderPath = Utils.getGameFolder(gameId),
                callback =
                        object : KTZipCallback {
                            override fun onStart() {
                                Log.d(
                                        "KTZip",
                                        "Unzip started! file: '$filePath', dest: '${Utils.getGameFolder(gameId)}'"
                                )
                                // If no record exists for gameId, the safe call skips the update
                                // silently, but the notification and UI update below still go out.
                                Downloader.appdata.storage.get(gameId)?.apply {
                                    status = DStatus.INSTALAR
                                    // This save persists the install stage. onProgress below
                                    // changes status and progress only in memory, so the saved
                                    // state stays INSTALAR until a final stage saves again.
                                    Downloader.appdata.save()
                                }
                                handler.post {
                                    // A progress of 0 marks the start. The notification id comes
                                    // from gameIdLong, the same id later used for the success
                                    // notification.
                                    Downloader.notificator.updateProgress(
                                            "Instalando: '$gameTitle'",
                                            0,
                                            0L,
                                            Utils.gameIdLong(gameId)
                                    )
                                    Downloader.appdata.sendUI(gameId)
                                }
                            }

                            override fun onProgress(progress: Double) {
                                Log.d("KTZip", "Unzip progress called: '${progress}%'")
                                Downloader.appdata.storage.get(gameId)?.apply {
                                    // progress is a percentage; for example, 37.8 is stored as is
                                    // but shown as 37 in the notification after toInt truncates
                                    // it.
                                    this.progress = progress
                                    status = DStatus.INSTALANDO
                                }
                                handler.post {
                                    Downloader.notificator.updateProgress(
                                            "Instalando: '$gameTitle'",
                                            progress.toInt(),
                                            0L,
                                            Utils.gameIdLong(gameId)
                                    )
                                    Downloader.appdata.sendUI(gameId)
                                }
                            }

                            override fun onComplete(path: String) {
                                // A null result means no ISO was found under the output folder.
                                // That case is handled as a corrupted install even though unzip
                                // itself reported success.
                                val newPath = Utils.findIsoFilesInDir(path)
                                if (newPath == null) {
                                    Log.e(
                                            "KTZip",
                                            "Unzip not found ISO!!! (link: ${Downloader.appdata.storage.get(gameId)?.url}) Showing all files below:"
                                    )
                                    // Logs the extracted files so the archive's actual contents
                                    // can be seen when no ISO was found.
                                    Utils.showFilesInDir(path)
                                    Downloader.appdata.storage.get(gameId)?.apply {
                                        // Points the record back at its zip path, so it no longer
                                        // refers to the extraction folder.
                                        this.path = zipPath
                                        status = DStatus.ERRO
                                        Downloader.appdata.sendUI(id)
                                        Downloader.appdata.save()
                                    }
                                    handler.post {
                                        // Uses downloadId as the notification id, unlike the
                                        // progress notifications, which use gameIdLong.
                                        Downloader.notificator.showFinishedNotification(
                                                "Houve um erro ao Salvar!",
                                                "Infelizmente após a inicialização do salvamento, o jogo \"$gameTitle\" foi corrompido. Você ainda pode tentar refazer o salvamento para jogar!",
                                                downloadId
                                        )
                                        Downloader.appdata.sendUI(gameId)

                                        // The game's zip is deleted only when a zip file is still
                                        // found in the extraction folder, and this happens before
                                        // the caller is told of the failure.
                                        Utils.findZipFileInDir(path)?.apply { Utils.deleteZip(gameId) }
                                        onComplete?.invoke(true)
                                    }
                                } else {
                                    Log.d(
                                            "KTZip",
                                            "Unzip completed!' newPath: '$newPath', from old path: '${Downloader.appdata.storage.get(gameId)?.path}'"
                                    )

                                    Downloader.appdata.storage.get(gameId)?.apply {
                                        // From here the record points at the ISO that was found,
                                        // not at the archive.
                                        this.path = newPath
                                        status = DStatus.DONE
                                        Downloader.appdata.sendUI(id)
                                        Downloader.appdata.save()
                                    }

                                    handler.post {
                                        // Removes the notification keyed by downloadId, then shows
                                        // the finished one under the id from gameIdLong.
                                        Downloader.notificator.dismissNotification(downloadId)
                                        Downloader.notificator.showFinishedNotification(
                                                "Terminou de Salvar!",
                                                gameTitle,
                                                Utils.gameIdLong(gameId)
                                        )
                                        Downloader.appdata.sendUI(gameId)

                                        onComplete?.invoke(false)
                                    }
                                }
                            }

                            override fun onError(message: String) {
                                Log.e("KTZip", "Unzip failed: $message")
                                // Unlike the failure branch of onComplete, this path leaves the
                                // record's path unchanged.
                                Downloader.appdata.storage.get(gameId)?.apply {
                                    status = DStatus.ERRO
                                    Downloader.appdata.save()
                                }
                                handler.post {
                                    Downloader.notificator.showFinishedNotification("Houve um erro ao Salvar!", gameTitle, downloadId)
                                    Downloader.appdata.sendUI(gameId)
                                    onComplete?.invoke(true)
                                }
                            }
                        },
                triggerUi = null
        )
    }
    // shutdown still lets the task submitted above run to the end. It only stops the pool from
    // taking new work, and lets its thread exit once idle.
    pool.shutdown()
}
