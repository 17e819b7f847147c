/*
 * Exposes game download control to JavaScript as the React Native module "NeoDownloader". Each
 * download runs as WorkManager unique work named "download_game_<id>". download fetches the cover
 * first and then enqueues that work. pause and cancel record a reason in DownloadControlManager
 * before cancelling the same named work, so the reason is already stored when the work stops.
 * resume and retry enqueue again from the saved entry in Storage's download list. uninstall
 * deletes the game's folder on a background thread and then removes the game from the
 * StaticStorage library.
 */
package com.minetix.modules

import android.util.Log
import androidx.work.WorkManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.minetix.MainApplication
import com.minetix.Utils
import com.minetix.neo.StaticStorage
import com.minetix.neo.Storage
import com.minetix.neo.core.downloadImage
import com.minetix.neo.okhttpWorker.DownloadCancellationReason
import com.minetix.neo.okhttpWorker.DownloadControlManager
import com.minetix.neo.okhttpWorker.enqueueDownloadWorker
import com.minetix.neo.ui.Bridge
import com.minetix.neo.utils.GameDownload
import com.minetix.neo.utils.deleteDirRecursively
import com.minetix.neo.utils.getGameDir
import java.util.concurrent.Executors

private const val TAG="NEO_DOWNLOADER_MODULE"

class NeoDownloader(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val reactContext = reactContext
    /**
     * The cast fails when the module is built unless the app's Application class is
     * MainApplication.
     */
    private val mainApp = reactContext.applicationContext as MainApplication
    val utils = Utils(mainApp.baseContext)
    val bridge = Bridge(reactContext, mainApp)
    /**
     * Holds the download list that resume and retry read and the data that getData returns.
     */
    val storage = Storage(mainApp.baseContext)


    @ReactMethod
    fun download(id: Int, title: String, url: String, coverUrl: String, promise: Promise) {
        // Download e salva a capa do jogo
        Log.d(TAG, "Iniciando salvamento para id $id, $title, $url")
        // Both callbacks enqueue the worker and resolve "Iniciado", so JavaScript is never
        // rejected; a failed cover fetch only leaves the cover path empty.
        downloadImage(
            context = reactContext,
            urlImagem = coverUrl,
            id = id,
            onSuccess = { coverPath ->
                // Usa o caminho da capa baixada
                enqueueDownloadWorker(mainApp.baseContext, id, title, url, coverPath)
                promise.resolve("Iniciado")
            },
            // Em caso de erro (download da capa falhou), continua mesmo assim
            onError = {
                enqueueDownloadWorker(mainApp.baseContext, id, title, url, "")
                promise.resolve("Iniciado")
            }
        )
    }

    @ReactMethod
    fun pause(id: Int) {
        Log.d(TAG, "Pausando download (via WorkManager) para ID: $id")
        // Define o motivo do cancelamento ANTES de cancelar
        DownloadControlManager.setCancellationReason(id, DownloadCancellationReason.USER_PAUSED)
        // Cancela o Worker correspondente
        WorkManager.getInstance(mainApp.baseContext).cancelUniqueWork("download_game_$id")
    }

    @ReactMethod
    fun resume(id: Int) {
        Log.d(TAG, "Retomando download (via WorkManager) para ID: $id")
        // When no entry exists for the id, nothing happens, and since there is no promise the
        // caller gets no feedback.
        val download = storage.getDownloadList().get(id)
        if (download != null) {
            enqueueDownloadWorker(
                mainApp.baseContext,
                download.id,
                download.title,
                download.url,
                download.coverPath
            )
        }
    }

    @ReactMethod
    fun cancel(id: Int) {
        Log.d(TAG, "Cancelando download (via WorkManager + limpeza) para ID: $id")
        // Differs from pause only in the recorded reason; both cancel the same unique work name.
        DownloadControlManager.setCancellationReason(id, DownloadCancellationReason.USER_CANCELLED_CLEARED)

        // Cancela o Worker
        WorkManager.getInstance(mainApp.baseContext).cancelUniqueWork("download_game_$id")
    }

    @ReactMethod
    fun retry(id: Int) {
        // Same path as resume: the stored title, url and cover path are enqueued again under the
        // same id.
        val download = storage.getDownloadList().get(id)

        if (download != null) {
            enqueueDownloadWorker(
                mainApp.baseContext,
                download.id,
                download.title,
                download.url,
                download.coverPath
            )
        }
    }
    @ReactMethod
    fun getData(promise: Promise) {
        // Returns Storage.getData's value unchanged.
        promise.resolve(storage.getData())
    }

    @ReactMethod
    fun uninstall(gameId:Int) {
        // A new single-thread executor is made for each call, and the task shuts it down when it
        // finishes so the thread can end.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val dir = getGameDir(gameId)
            // The library entry is removed only when deletion succeeds; a failure is just logged,
            // and JavaScript gets no result either way.
            if (deleteDirRecursively(dir)) {
                Log.d(TAG, "Game uninstalled successfully: $gameId")
                StaticStorage.get().removeFromLibrary(gameId)
            }
            else
                Log.e(TAG, "Failed to uninstall game: $gameId")
            executor.shutdown()
        }
    }


    override fun getName(): String {
        return "NeoDownloader"
    }
}
