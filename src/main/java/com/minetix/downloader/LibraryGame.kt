/*
 * One download record that Gson saves and loads as JSON through Appdata; new records start at
 * AGUARDANDO with progress 0.0 and path "/".
 */
package com.minetix.downloader

data class LibraryGame(
  val id: String,
  val url: String,
  val title: String,
  val zipPath: String,
  var path: String? = "/",
  var coverPath: String = "",
  var status: DStatus = DStatus.AGUARDANDO,
  var progress: Double? = 0.0,
  var time: Double? = 0.0,
  var lastSession: Long? = null,
  var recoverMode: Boolean? = null
)
