package com.minetix.neo

import okhttp3.OkHttpClient

/**
 * Cliente HTTP usado pelo DownloadWorker
 */
class OkHttpFetch {
    val client: OkHttpClient = OkHttpClient()
}
