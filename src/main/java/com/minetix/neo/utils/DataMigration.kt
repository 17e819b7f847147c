package com.minetix.neo.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minetix.downloader.DStatus
import com.minetix.downloader.LibraryGame
import com.minetix.neo.Storage
import java.util.concurrent.ConcurrentHashMap

/**
 * Migrate the old storage to the new one.
 * @param context The context.
 * @param newStorage The new storage to add the games to.
 */
fun StorageMigration(context: Context, newStorage: Storage) {
    // Load old storage
    val parser = Gson()
    // A ConcurrentHashMap lets the loop below remove entries while iterating without
    // ConcurrentModificationException.
    val oldStorage =
        ConcurrentHashMap<String, LibraryGame>().apply {
            val old = context.getSharedPreferences("DownloadStorage", Context.MODE_PRIVATE)
                .getString("downloads", null)
            val type = object : TypeToken<Map<String, LibraryGame>>() {}.type
            // When the preference is missing, Gson returns null and nothing is loaded.
            parser.fromJson<Map<String, LibraryGame>>(old, type)?.let(::putAll)
        }

    // Looking for the old games:
    for ((_, game) in oldStorage) {
        // Verify if the key is valid
        val id = game.id.replace("game_", "").toIntOrNull() ?: continue
        // The stored JSON is rewritten after each removal. DONE games that migrated stay stored,
        // but a rerun skips them through containsKey.
        if (game.status != DStatus.DONE || newStorage.library.containsKey(id)) {
            // Not finished or already in the library, remove it from the downloads
            oldStorage.remove(game.id)
            context.getSharedPreferences("DownloadStorage", Context.MODE_PRIVATE)
                .edit().putString("downloads", parser.toJson(oldStorage)).apply()
            continue
        }

        // A missing path falls back to filesDir/game_<id>, and a missing lastSession becomes 0.
        // For example, "game_42" becomes id 42.
        val gameData = GameData(
            id,
            game.title,
            game.path ?: "${context.filesDir.absolutePath}/game_${id}",
            game.coverPath,
            game.lastSession ?: 0
        )
        // Add the old game to the new library
        newStorage.addToLibrary(gameData)
    }
}
