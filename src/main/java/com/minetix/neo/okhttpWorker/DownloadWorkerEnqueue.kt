/*
 * Builds a one-time DownloadWorker request carrying the game's id, title, url and cover path, runs
 * it only on a connected network, and enqueues it as unique work per game.
 */
package com.minetix.neo.okhttpWorker

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.concurrent.TimeUnit

/**
 * Helper para enfileirar o DownloadWorker com um Data bem formatado
 * e constraints obrigatórias (Rede Disponível).
 */
fun enqueueDownloadWorker(
    context: Context,
    gameId: Int,
    title: String,
    url: String,
    coverPath: String
) {
    val data = workDataOf(
        "gameId" to gameId,
        "title" to title,
        "url" to url,
        "coverPath" to coverPath
    )

    // With linear backoff, each retry waits 30 s times the attempt count, e.g. 30 s, then 60 s,
    // then 90 s.
    val request = OneTimeWorkRequestBuilder<DownloadWorker>()
        .setInputData(data)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
        .build()

    // REPLACE cancels any pending or running work with the same "download_game_<id>" name, so
    // enqueueing the same game again restarts it, while other games keep running.
    WorkManager.getInstance(context).enqueueUniqueWork(
        "download_game_$gameId",
        ExistingWorkPolicy.REPLACE,
        request
    )
}
