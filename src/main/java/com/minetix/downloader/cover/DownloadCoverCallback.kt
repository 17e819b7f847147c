/*
 * Receives the path of a saved cover, or null when none was saved.
 */
package com.minetix.downloader.cover

interface DownloadCoverCallback {
    fun onComplete(path: String?)
}
