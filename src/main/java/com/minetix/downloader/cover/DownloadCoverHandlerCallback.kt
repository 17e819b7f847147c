/*
 * Posts a cover result to the Handler's thread, stores the path on the saved game with this id,
 * and saves app data; any exception there is only logged.
 */
package com.minetix.downloader.cover

import android.os.Handler
import android.util.Log
import com.minetix.modules.Downloader

class DownloadCoverHandlerCallback(private val handler: Handler, private val gameId: String) : DownloadCoverCallback {
    override fun onComplete(path: String?) {
        handler.post {
            try {
                Log.d("COVER", "Download Cover Finished! $path")
                val savedGame = Downloader.appdata.storage[gameId]
                if (savedGame != null) {
                    savedGame.coverPath = path ?: "" //If cover is emtpy/not found, replace saved path, removing past paths
                }

                // Saving runs even when no game matched gameId.
                Downloader.appdata.save()

            } catch (ex: Exception){
                Log.e("COVER", ex.toString())
            }
        }
    }

}
