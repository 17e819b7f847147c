package com.minetix.neo.okhttpWorker

private const val TAG = "NEO_DownloadWorker"
