/*
 * Keeps in-progress downloads and the game library as two concurrent maps keyed by game id,
 * persisted as Gson JSON in a private SharedPreferences file. The constructor loads both maps,
 * registers itself with StaticStorage, and only then runs StorageMigration, so StaticStorage
 * already serves this instance during the migration. Library changes persist both maps together.
 * removeDownload changes memory alone, so a later saveDownloads or save must write it.
 */
package com.minetix.neo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.minetix.neo.utils.DataMigrationKt;
import com.minetix.neo.utils.GameData;
import com.minetix.neo.utils.GameDownload;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Armazenamento dos salvamentos e da biblioteca, guardado em JSON nas SharedPreferences.
 */
public class Storage {
    private static final String PREFS_NAME = "NeoStorage";
    private static final String DOWNLOADS_KEY = "downloads";
    private static final String LIBRARY_KEY = "library";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    /**
     * Handed out by reference through the getters, so StaticStorage and other callers mutate these
     * maps directly.
     */
    private final ConcurrentHashMap<Integer, GameDownload> downloadList = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, GameData> library = new ConcurrentHashMap<>();

    public Storage(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A missing key passes null to fromJson, which Gson returns as null, so a first run leaves
        // the map empty. The TypeToken turns stored keys back into Integer, e.g. {"5":{...}}
        // becomes key 5.
        Map<Integer, GameDownload> downloads = gson.fromJson(prefs.getString(DOWNLOADS_KEY, null), new TypeToken<Map<Integer, GameDownload>>() {}.getType());
        if (downloads != null) downloadList.putAll(downloads);
        Map<Integer, GameData> games = gson.fromJson(prefs.getString(LIBRARY_KEY, null), new TypeToken<Map<Integer, GameData>>() {}.getType());
        if (games != null) library.putAll(games);

        // Registration comes before the migration call, so StaticStorage.get() already returns
        // this instance while the migration runs.
        StaticStorage.INSTANCE.init(this);
        DataMigrationKt.StorageMigration(context, this);
    }

    public ConcurrentHashMap<Integer, GameDownload> getDownloadList() {
        return downloadList;
    }

    public ConcurrentHashMap<Integer, GameData> getLibrary() {
        return library;
    }

    public void addToLibrary(GameData game) {
        library.put(game.getId(), game);
        save();
    }

    public void removeFromLibrary(int gameId) {
        library.remove(gameId);
        save();
    }

    public void removeDownload(int gameId) {
        // Only the in-memory map changes; the removal reaches the preferences with the next
        // saveDownloads or save.
        downloadList.remove(gameId);
    }

    /**
     * @return JSON com os salvamentos e a biblioteca
     */
    public String getData() {
        // Uses the same keys as the preferences, e.g. {"downloads":{...},"library":{...}}.
        Map<String, Object> data = new HashMap<>();
        data.put(DOWNLOADS_KEY, downloadList);
        data.put(LIBRARY_KEY, library);
        return gson.toJson(data);
    }

    public void saveDownloads() {
        // Rewrites only the downloads entry, leaving the library JSON as last saved; apply()
        // writes asynchronously.
        prefs.edit().putString(DOWNLOADS_KEY, gson.toJson(downloadList)).apply();
    }

    public void save() {
        prefs.edit()
                .putString(DOWNLOADS_KEY, gson.toJson(downloadList))
                .putString(LIBRARY_KEY, gson.toJson(library))
                .apply();
    }
}
