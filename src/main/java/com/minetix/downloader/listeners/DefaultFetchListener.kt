/*
 * Gives the FetchListener callbacks empty bodies, so a subclass overrides only the events it
 * needs. Because the class is open, anonymous objects can extend it, as listenerAddHelper does.
 */
package com.minetix.downloader.listeners

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2core.DownloadBlock

/**
 * Classe vazia criada para facilitar listeners temporários. Estes sendo necessarios em festches de "Add" a Queue
 */
open class DefaultFetchListener : FetchListener {
    /**
     * Since every body is empty, an override that calls super, as listenerAddHelper's does, adds
     * no side effect.
     */
    override fun onWaitingNetwork(download: Download) {}
    override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}
    override fun onResumed(download: Download) {}
    override fun onRemoved(download: Download) {}
    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {}
    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}
    override fun onPaused(download: Download) {}
    override fun onError(download: Download, error: Error, throwable: Throwable?) {}
    override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {}
    override fun onDeleted(download: Download) {}
    override fun onCompleted(download: Download) {}
    override fun onCancelled(download: Download) {}
    override fun onAdded(download: Download) {}
}
