/*
 * Stand-in for Fetch2's com.tonyodev.fetch2core.DownloadBlock (Fetch2 is not served by any package
 * registry here): one block of a download, as FetchListener.onStarted and onDownloadBlockUpdated hand it.
 */
package com.tonyodev.fetch2core

/**
 * Lacks the blockPosition, startByte and progress of Fetch2's DownloadBlock.
 */
class DownloadBlock(val downloadId: Int, val downloadedBytes: Long, val endByte: Long)
