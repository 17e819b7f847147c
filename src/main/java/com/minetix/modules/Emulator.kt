/*
 * Exposes emulator and game-library actions to JavaScript as the React Native module "Emulator":
 * reinstalling a game from its stored zip, reinstalling a mod, launching PPSSPP on a game's ISO,
 * opening emulator settings, saving a cover and uninstalling. The module registers itself as an
 * activity event listener when it is built, so the launch in start and the result check in
 * onActivityResult are linked by request code 1001. When the emulator activity returns, JavaScript
 * receives an "onEmulatorClosed" event. Launching also stamps lastSession in both game stores: the
 * StaticStorage library, keyed by number, and Downloader.appdata, keyed by the "game_" string id.
 */
package com.minetix.modules

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.turbomodule.core.interfaces.TurboModule
import com.minetix.Utils
import com.minetix.downloader.LibraryGame
import com.minetix.downloader.cover.downloadCover
import com.minetix.downloader.listeners.unzipOnComplete
import com.minetix.neo.StaticStorage
import com.minetix.neo.ui.StaticBridge
import com.minetix.neo.utils.findIsoInDir
import com.minetix.neo.utils.installMod
import com.minetix.neo.utils.GameData
import org.ppsspp.ppsspp.PpssppActivity
import java.io.File

class Emulator(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), TurboModule, ActivityEventListener {
    /**
     * Null when getExternalFilesDir returns no directory, for example when shared storage is
     * unavailable.
     */
    val externalDir = reactContext.getExternalFilesDir(null)?.absolutePath
    val context =  reactContext

    init {
        // Without this registration onActivityResult is never called, so the close event after
        // start would never reach JavaScript.
        reactContext.addActivityEventListener(this);
    }


    @ReactMethod
    fun reinstallGame(gameId: String, promise: Promise) {
        val game: LibraryGame? = Downloader.appdata.storage.get(gameId)
        // A missing record and a missing zip file both lead to the same rejection as a failed
        // unzip.
        if (game != null && File(game.zipPath).exists()) {
            Log.d("EMULATOR_MODULE", "Reinstalling: ${game.path}")
            // The callback's flag is true on failure, so only a false value resolves the promise.
            unzipOnComplete(game.zipPath, game.id, game.title, Utils.gameIdLong(game.id)) { err ->
                if (!err) {
                    promise.resolve("Sucesso!")
                } else {
                    promise.reject("Erro", "Não foi possível reinstalar jogo! Tente salvá-lo novamente!")
                }
            }
        } else {
            promise.reject("Erro", "Não foi possível reinstalar jogo! Tente salvá-lo novamente!")
        }
    }

    @ReactMethod
    fun resinstallMod(gameId: String, promise: Promise) {
        try {
            // Any exception from installMod becomes a rejection whose message includes the
            // exception text.
            installMod(gameId)
            promise.resolve("Sucesso")
        } catch (e: Exception) {
            promise.reject("Erro!", "Não foi possível reinstalar MOD! ${e}")
        }
    }

    @ReactMethod
    fun start(gameIdString: String, promise: Promise) {
        Log.d("EMULATOR_MODULE", "Starting game: $gameIdString")
        // The ISO is looked up under the internal files dir, for example "game_42" searches
        // filesDir/zips/game_42.
        val gameIsoPath = findIsoInDir(context.filesDir.absolutePath + "/zips/" + gameIdString)

        // Null and empty both mean no ISO was found; the game folder's contents are passed to
        // Utils.showFilesInDir before rejecting.
        if (gameIsoPath.isNullOrEmpty()) {
            Utils.showFilesInDir(Utils.getGameFolder(gameIdString))
            promise.reject("Erro", "ISO não foi encontrada!")
            return
        }
        try {
            // An Activity is needed because only startActivityForResult delivers the emulator's
            // exit back to onActivityResult.
            val currentActivity = currentActivity
            if (currentActivity == null) {
                promise.reject("NO_ACTIVITY", "Activity atual é nula")
                return
            }

            val intent = Intent(context, PpssppActivity::class.java).apply {
                // The argument string is the ISO path with Utils.isMod's result appended directly,
                // followed by " -d".
                putExtra("org.ppsspp.ppsspp.Args", "${gameIsoPath}${Utils.isMod(gameIsoPath)} -d")
            }
            // The request code must match the 1001 check in onActivityResult, or the close event
            // is not emitted.
            currentActivity.startActivityForResult(intent, 1001)
            // Strips the prefix, so "game_42" gives 42; a non-numeric remainder throws, and the
            // promise is rejected even though the emulator has already been started.
            val gameIntId = Integer.parseInt(gameIdString.replace("game_", ""))

            // Atualiza NeoDownloader's storage
            val game: GameData? = StaticStorage.get().library.get(gameIntId)
            // Only a game already in the library is stamped, saved and pushed to the UI again.
            game?.let {
                it.lastSession = System.currentTimeMillis()
                StaticStorage.save()
                StaticBridge.sendLibraryList()
            }

            // Atualiza Downloader's storage
            val legacyGame: LibraryGame? = Downloader.appdata.storage.get(gameIdString)
            legacyGame?.let {
                it.lastSession = System.currentTimeMillis()
            }
            // Saved even when no legacy record was found.
            Downloader.appdata.save()

            // Resolves once the activity is launched; the end of the session is reported only
            // through the "onEmulatorClosed" event.
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("EMULATOR_MODULE", e.message.toString())
            promise.reject("Emulator Error", e)
        }
    }

    @ReactMethod
    fun startSettings(gameId: String?, promise: Promise) {
        Log.d("EMULATOR_MODULE", "Openning settings " + gameId)
        try {
            // gameId is only logged; every call opens the same settings screen.
            val intent = Intent(context, PpssppActivity::class.java).apply {
                putExtra("org.ppsspp.ppsspp.Args", "--gamesettings")
                // Needed because the activity is started from the application context rather than
                // from an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("EMULATOR_MODULE", e.message.toString())
            promise.reject("Emulator Error", e)
        }
    }

    @ReactMethod
    fun saveCover(gameId: String, coverUrl: String, promise: Promise) {
        try {
            // The promise resolves as soon as downloadCover returns; only an exception it throws
            // leads to a rejection.
            downloadCover(coverUrl, gameId)
            promise.resolve("cover downloaded")
        } catch (e: Exception) {
            promise.reject("Error", e)
        }
    }

    @ReactMethod
    fun uninstall(gameId: String, promise: Promise) {
        try {
            Downloader.appdata.removeDownload(gameId)
            // The UI receives the store's JSON only after the removal, so it shows the list
            // without the game.
            Downloader.appdata.sendUI(Downloader.appdata.toJson())
            promise.resolve("Uninstalled")
        } catch (e: Exception) {
            promise.reject("Error", e)
        }
    }

    override fun getName(): String {
        // JavaScript reaches this module under this name.
        return "Emulator"
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
       // Only the launch made by start is handled; resultCode and data are ignored.
       if (requestCode == 1001) {
           val map = Arguments.createMap().apply {
               putBoolean("closed", true)
           }
           reactApplicationContext
               .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
               .emit("onEmulatorClosed", map);
       }
    }

    /**
     * Required by ActivityEventListener; new intents are not handled.
     */
    override fun onNewIntent(intent: Intent?) {
    }
}
