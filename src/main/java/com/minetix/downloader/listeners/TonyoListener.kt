/*
 * Builds the Fetch listeners that link library download ids to saved games. listenerAddHelper
 * stores a Game under a download id the first time onAdded or onQueued reports that id, then
 * unregisters itself. listenerTonyoFetch looks the game up in FetchTonyodev2Manager.downloadList
 * on each event and forwards to start, pause, resume, completed, errored or progress. Events whose
 * id has no entry cause no status change. Entries are removed on cancel, remove, delete,
 * completion and error, so later events for those ids are ignored.
 */
package com.minetix.downloader.listeners

import android.util.Log
import com.minetix.Game
import com.minetix.downloader.managers.FetchTonyodev2Manager
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2core.DownloadBlock

fun listenerTonyoFetch(): FetchListener {
    return object : FetchListener {
        override fun onAdded(download: Download) {
            Log.d("FetchListener", "onAdded: ${download.id} - Game ${download.id} está presente no array? ${FetchTonyodev2Manager.downloadList[download.id] != null}")
            // start runs only if the helper has already stored the game for this id when this
            // callback fires; otherwise the AGUARDANDO status and the progress notification are
            // skipped.
            val savedGame = FetchTonyodev2Manager.downloadList[download.id]
            if (savedGame != null) {
                start(savedGame.id, savedGame.title, download.id.toLong())
            }
        }

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
            Log.d("FetchListener", "onQueued: ${download.id} - waitingOnNetwork: $waitingOnNetwork")
        }

        override fun onWaitingNetwork(download: Download) {
            Log.d("FetchListener", "onWaitingNetwork: ${download.id}")
        }
        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
            Log.d("FetchListener", "onStarted: ${download.id}")
        }
        override fun onPaused(download: Download) {
            Log.d("FetchListener", "onPaused: ${download.id} - Game ${download.id} está presente no array? ${FetchTonyodev2Manager.downloadList[download.id] != null}")
            val savedGame = FetchTonyodev2Manager.downloadList[download.id]
            if (savedGame != null) {
                pause(savedGame.id)
            }
        }

        override fun onCancelled(download: Download) {
            Log.d("FetchListener", "onCancelled: ${download.id}")
            // Dropping the entry turns later events for this id into no-ops, and the game's stored
            // status stays as it was.
            FetchTonyodev2Manager.downloadList.remove(download.id)
        }
        override fun onRemoved(download: Download) {
            Log.d("FetchListener", "onRemoved: ${download.id}")
            FetchTonyodev2Manager.downloadList.remove(download.id)
        }
        override fun onResumed(download: Download) {
            Log.d("FetchListener", "onResumed: ${download.id} - Game ${download.id} está presente no array? ${FetchTonyodev2Manager.downloadList[download.id] != null}")
            val savedGame = FetchTonyodev2Manager.downloadList[download.id]
            if (savedGame != null) {
                resume(savedGame.id)
            }
        }

        override fun onCompleted(download: Download) {
            Log.d("FetchListener", "onCompleted: ${download.id} - Game ${download.id} está presente no array? ${FetchTonyodev2Manager.downloadList[download.id] != null}")
            val savedGame = FetchTonyodev2Manager.downloadList[download.id]
            if (savedGame != null) {
                completed(savedGame.id, savedGame.title, download.id.toLong(), download.file)
            }
            // The entry is removed whether or not a game was found, after completed has already
            // received the game's id and title.
            FetchTonyodev2Manager.downloadList.remove(download.id)
        }
        override fun onDeleted(download: Download) {
            Log.d("FetchListener", "onDeleted: ${download.id}")
            FetchTonyodev2Manager.downloadList.remove(download.id)
        }

        override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {
            Log.d("FetchListener", "onDownloadBlockUpdated: ${download.id}")
        }

        override fun onError(download: Download, error: Error, throwable: Throwable?) {
            Log.d("FetchListener", "onError: ${download.id} - $error - Game ${download.id} está presente no array? ${FetchTonyodev2Manager.downloadList[download.id] != null}")
            val savedGame = FetchTonyodev2Manager.downloadList[download.id]
            if (savedGame != null) {
                errored(savedGame.id, download.id.toLong())
            }
            FetchTonyodev2Manager.downloadList.remove(download.id)
        }

        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            val savedGame = FetchTonyodev2Manager.downloadList[download.id]

            if (savedGame != null) {
                // Percent from byte counts, with 0.0 while total is not positive: 512 of 2048
                // bytes gives 25.0.
                val progress = if (download.total > 0) download.downloaded.toDouble() / download.total * 100 else 0.0
                progress(savedGame.id, progress, etaInMilliSeconds, download.id.toLong())
            }
        }
    }
}

/**
 * The returned listener maps game to the first unmapped download id it is told about, whichever
 * download that is.
 */
fun listenerAddHelper(game: Game): DefaultFetchListener    {
    return object : DefaultFetchListener() {
        override fun onAdded(download: Download) {
            super.onAdded(download)
            // Only the first event for an unmapped id stores the game; the listener then
            // unregisters, so it cannot claim later downloads.
            if (FetchTonyodev2Manager.downloadList[download.id] == null) {
                FetchTonyodev2Manager.downloadList[download.id] = game
                FetchTonyodev2Manager.fetch.removeListener(this)
            }
        }

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
            super.onQueued(download, waitingOnNetwork)
            // This repeats the onAdded check, so whichever of onAdded or onQueued arrives first
            // records the mapping.
            if (FetchTonyodev2Manager.downloadList[download.id] == null) {
                FetchTonyodev2Manager.downloadList[download.id] = game
                FetchTonyodev2Manager.fetch.removeListener(this)
            }
        }
    }
}
