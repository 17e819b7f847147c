/*
 * Keeps the download library as a map from game id to LibraryGame, stored as one JSON string in
 * shared preferences and loaded once when the object is built. On load, any status that was
 * mid-work is reset to INTERROMPIDO and written back at once. Every public method that changes the
 * map then saves the whole map and sends an event to the React Native JavaScript side: either one
 * entry's fields or the full map as JSON.
 */
package com.minetix.downloader

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minetix.Game
import com.minetix.MainApplication
import com.minetix.OldGame
import com.minetix.Utils
import com.minetix.downloader.cover.downloadCover
import java.io.File
import java.util.concurrent.ConcurrentHashMap

const val TAG = "APP_DATA"

@Deprecated("Substituido por Storage")
class Appdata(val context: ReactApplicationContext) {
  val mainApp: MainApplication = context.applicationContext as MainApplication

  private val prefsName = "DownloadStorage"
  private val downloadsKey = "downloads"
  private val gson = Gson()
  /**
   * Shared between callers and always written and sent whole, so an edit to one entry rewrites
   * every entry.
   */
  val storage: ConcurrentHashMap<String, LibraryGame> = ConcurrentHashMap()

  init {
    val prefs: SharedPreferences =
      context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    val downloadsJson = prefs.getString(downloadsKey, null)


    val type = object : TypeToken<Map<String, LibraryGame>>() {}.type

    // With no saved string, Gson returns null and storage starts empty.
    gson.fromJson<Map<String, LibraryGame>>(downloadsJson, type)?.let { storage.putAll(it) }
    // Downloads still in progress when the app stopped are marked as interrupted
    storage.values.forEach { game ->
      game.status = when (game.status) {
        DStatus.SALVANDO -> DStatus.INTERROMPIDO
        DStatus.INSTALAR -> DStatus.INTERROMPIDO
        DStatus.INSTALANDO -> DStatus.INTERROMPIDO
        DStatus.INICIANDO -> DStatus.INTERROMPIDO
        DStatus.AGUARDANDO -> DStatus.INTERROMPIDO
        DStatus.RECUPERANDO -> DStatus.INTERROMPIDO
        else -> game.status
      }

    }
    // Writes the reset statuses back, so the stored JSON and the in-memory map agree.
    save()
    Log.d(TAG, toJson())
  }

  /**
   * Deletes the zip for this id and marks the entry interrupted, whatever its previous status.
   */
  private fun flushGame(game: LibraryGame) {
    Log.d("PLANS", "Flushing... ${game.id}, ${game.status}")
    game.status = DStatus.INTERROMPIDO
    Utils.deleteZip(game.id)
  }

  fun flushStorage() {
    for (storagePair in storage) {
      val key = storagePair.key
      val value = storagePair.value

      val game = storage[key] ?: continue
      // Only SALVANDO, AGUARDANDO, ERRO and PAUSADO entries are flushed. DONE, INSTALANDO and the
      // other statuses are left unchanged.
      when (value.status) {
        DStatus.SALVANDO -> flushGame(game)
        DStatus.AGUARDANDO -> flushGame(game)
        DStatus.ERRO -> flushGame(game)
        DStatus.PAUSADO -> flushGame(game)
        else -> {}
      }
    }
    save()
    sendUI()
  }

  fun update(gameId: String, status: DStatus, recovering: Boolean? = null) {
    // A null recovering keeps the current recoverMode. An unknown gameId changes nothing, but the
    // map is still saved, and sendUI(gameId) then returns without emitting.
    storage[gameId]?.recoverMode = recovering ?: storage[gameId]?.recoverMode
    storage[gameId]?.status = status
    save()
    sendUI(gameId)
  }

  fun addDownload(game: Game, zipPath: String) {
    try {


      val download = LibraryGame(
        id = game.id,
        url = game.link,
        title = game.title,
        zipPath = zipPath
      )

      // Replaces any entry with the same id, so a re-added game starts again at AGUARDANDO with
      // progress 0.0.
      storage[game.id] = download
      save()
      sendUI()
    } finally {
      // Runs in finally, so the cover download starts even if building the entry throws; the
      // exception still propagates afterwards.
      downloadCover(game.cover, game.id)

    }

  }


  fun removeDownload(taskId: String) {
    storage.remove(taskId)
    Utils.deleteFileAndParentDirectory(Utils.getGameFolder(taskId))
    save()
    sendUI()
  }

  fun toJson(): String {
    return gson.toJson(storage)
  }

  fun save() {
    try {
      // apply() writes in the background, and failures caught here are only logged.
      context
        .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        .edit()
        .putString(downloadsKey, toJson())
        .apply()
    } catch (e: Exception) {
      Log.e(TAG, e.toString())
    }
  }

  fun sendUI(gameId: String) {

    // Before React is ready, no event is sent, but the state is already saved by the caller.
    if (!mainApp.isReactInitialized) return
    val download = storage[gameId] ?: return
    val params: WritableMap = Arguments.createMap()

    Log.d(TAG, "id:" + download.id);
    params.putString("id", download.id);
    params.putString("status", download.status.toString());
    // Null progress or time is sent as 0.0.
    params.putDouble("progress", download.progress ?: 0.0);
    params.putDouble("time", download.time ?: 0.0);

    context
      .getJSModule<DeviceEventManagerModule.RCTDeviceEventEmitter>(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("IGDownloadUpdateSingle", params)
  }

  fun sendUI() {
    if (!mainApp.isReactInitialized) return
    // The full map goes out as a JSON string, not as a WritableMap.
    val json = toJson()

    context
      .getJSModule<DeviceEventManagerModule.RCTDeviceEventEmitter>(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("IGDownloadRawStorage", json);
  }

  fun addOldGame(old: OldGame) {

    // Entries whose path no longer exists are skipped silently. Found ones are added as DONE at
    // 100.0 progress, using the same path for path and zipPath.
    if (File(old.path).exists()) {
      val download = LibraryGame(
        id = old.id,
        title = old.title,
        path = old.path,
        progress = 100.0,
        zipPath = old.path,
        coverPath = old.cover,
        status = DStatus.DONE,
        url = ""
      )
      storage[old.id] = download
      save()
      sendUI()
    }
  }

}
