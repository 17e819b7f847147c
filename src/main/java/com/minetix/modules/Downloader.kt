/*
 * Exposes download control to JavaScript as the React Native module `"Downloader"`. Constructing
 * the module runs `initInstance`, which fills the shared companion fields `appdata`, `notificator`
 * and `tonyoManager`. The other methods use these fields, as does other code through
 * `Downloader.appdata`, so a module must be constructed before they are touched. New downloads go
 * through a fresh `FetchOkhttpManager`. Pause, resume, cancel and recover go through the Fetch
 * manager. `recover` first restarts a download through Fetch and, if that fails, discards the
 * entry and downloads again through the OkHttp path.
 */
package com.minetix.modules

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.turbomodule.core.interfaces.TurboModule
import com.google.gson.Gson
import com.minetix.Game
import com.minetix.MainApplication
import com.minetix.OldGame
import com.minetix.Utils
import com.minetix.downloader.Appdata
import com.minetix.downloader.DStatus
import com.minetix.downloader.LibraryGame
import com.minetix.downloader.managers.FetchOkhttpManager
import com.minetix.downloader.managers.FetchTonyodev2Manager
import com.minetix.notificator.Notificator

class Downloader (private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), TurboModule {
    val mainApp: MainApplication
    private val TAG = "DOWNLOADER_MODULE"
    private val TAG_PREM = "DOWNLOADER_MODULE_PREM"

    companion object {
        /**
         * Replaces all three shared instances every time a module is constructed.
         */
        fun initInstance(reactContext: ReactApplicationContext) {
            val ctx = reactContext.applicationContext
            this.notificator = Notificator(ctx);
            this.tonyoManager = FetchTonyodev2Manager(reactContext)

            this.appdata = Appdata(reactContext)
        }

        // Drops the old download and builds a fresh game entry for the given link
        private fun recoverRefetch(gameId: String, game: LibraryGame, url: String): Game { 
            // `finally` removes the stored entry even if stopping throws; that exception still
            // propagates. Otherwise a new `Game` with the given url is returned.
            try {
                tonyoManager.stopAndClear(gameId)
            } finally {
                appdata.removeDownload(gameId)
            }

            return Game(gameId, game.title, url, game.coverPath)
        }

        lateinit var appdata: Appdata
        lateinit var notificator: Notificator

        lateinit var tonyoManager: FetchTonyodev2Manager
    }

    init {
        mainApp = reactContext.applicationContext as MainApplication
        // Must run before `initDependencies`, because the state callbacks read `appdata`.
        initInstance(reactContext)
        initDependencies()
    }

    private fun initDependencies() {
      val callback = object: StatesCallback {
          override fun onForeground() {
              // Until React is initialized, app state changes are neither sent to the UI nor
              // emitted to JavaScript.
              if (!this@Downloader.mainApp.isReactInitialized) return
              Log.d(TAG, "App in foreground >")
              appdata.sendUI()

              reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                  .emit("AppStateChange", "foreground")
          }

          override fun onBackground() {
              if (!this@Downloader.mainApp.isReactInitialized) return
              Log.d(TAG, "App in background <")
              reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                  .emit("AppStateChange", "background")
          }
      }

      StateManager.setCallback(callback)
      Utils(reactContext)
    }

    override fun initialize() {
        super.initialize()
    }

    @ReactMethod
    fun downloadFile(gameData: String, promise: Promise) {
        try {
            // Malformed JSON throws here and rejects the promise.
            val obj = Gson().fromJson<Game>(gameData, Game::class.java)
            download(obj, promise)
        } catch (error: Exception) {
            promise.reject(error)
        }
    }
     
    private fun download(game: Game, promise: Promise) {
        // A new manager is created on each call, and the promise is passed on for it to settle.
        val fetchOkhttpManager = FetchOkhttpManager()
        fetchOkhttpManager.download(game, promise)
    }

    @ReactMethod
    fun downloadPremium(gameData: String, promise: Promise) {
        try {
            // Logs the raw payload, then follows the same path as `downloadFile`.
            Log.d(TAG_PREM, gameData)

            val fetchOkhttpManager = FetchOkhttpManager()
            val obj = Gson().fromJson<Game>(gameData, Game::class.java)
            fetchOkhttpManager.download(obj, promise)
        } catch (error: Exception) {
            promise.reject(error)
        }
    }

    @ReactMethod
    fun pause(gameId: String) {
        try {
            tonyoManager.pauseDownload(gameId)
        } catch (error: Error) {
            Log.e(TAG, error.message.toString())
        }
    }

    @ReactMethod
    fun resume(gameId: String, promise: Promise) {
        tonyoManager.resumeDownload(gameId)
        // Resolves with the whole storage JSON whether or not the game was found.
        promise.resolve(appdata.toJson())
    }

    @ReactMethod
    fun setPlan(plan: Int) {

    }

    @ReactMethod
    fun recover(gameId: String, promise: Promise) {
        Log.d(TAG, "Recuperando Download... $gameId")
        val game = appdata.storage[gameId]
        if (game == null) {
            Log.e(TAG, "Jogo nao encontrado na lista de downloads")
            promise.reject("Error", "Jogo nao encontrado na lista de downloads")

            return
        }

        Log.d(TAG, "Jogo Armazenado: $game")

        // The status is set and pushed to the UI before restarting, so the screen shows recovery
        // in progress.
        appdata.update(gameId, DStatus.RECUPERANDO)
        appdata.sendUI(gameId)

        Log.d(TAG, "Novo Link foi gerado: ${game.url}")
        // Reuses the stored url; no new link is produced here.
        val retryGame = Game(game.id, game.title, game.url, game.coverPath)
        tonyoManager.retryDownload(retryGame, {
            Log.d(TAG, "Iniciado usando sistema premium...")

            // On success the status becomes `AGUARDANDO`, is saved, and the promise resolves with
            // the storage JSON.
            appdata.update(gameId, DStatus.AGUARDANDO)
            appdata.save()

            promise.resolve(appdata.toJson())
        }, {
            Log.e(TAG, "Erro ao utilizar sistema premium...")
            appdata.update(gameId, DStatus.RECUPERANDO)
            appdata.save()

            // On failure the old Fetch request and entry are dropped, and the OkHttp path settles
            // the promise.
            download(recoverRefetch(gameId, game, game.url), promise)
        })

    }

    @ReactMethod
    fun cancel(gameId: String) {
        try {
            tonyoManager.stopAndClear(gameId)
        } finally {
            appdata.removeDownload(gameId)
            appdata.sendUI()
        }
    }

    @ReactMethod
    fun getStorageList(promise: Promise) {
        promise.resolve(appdata.toJson())
    }

    @ReactMethod
    fun oldGameRecover(raw: String) {
        val game = Gson().fromJson<OldGame>(raw, OldGame::class.java)
        // A null result from Gson is ignored.
        if (game != null)
            appdata.addOldGame(game)
    }

    override fun getName(): String {
        return "Downloader"
    }
}
