/*
 * Holds one game download's ids, URL and file path, plus mutable status, progress and start.
 */
package com.minetix.neo.utils

data class GameDownload(
  val id: Int,
  val downloadId: Int,
  val url: String,
  val title: String,
  val filepath: String,
  var status: DownloadStatus = DownloadStatus.STARTING,
  var progress: Int = 0,
  var startedAt: Long? = null,
  var coverPath: String = ""
)
