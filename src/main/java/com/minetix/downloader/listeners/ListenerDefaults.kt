/*
 * Turns download events for one game into status changes, progress fields, notifications and
 * app-data saves. Status writes from start, pause, resume, restart, completed and errored go
 * through updateGameStatus, which leaves a game already in DONE or INSTALAR unchanged. progress
 * uses its own skip list and sets the status directly. completed moves the game to INSTALAR and
 * then starts the unzip.
 */
package com.minetix.downloader.listeners

import android.util.Log
import com.minetix.Utils
import com.minetix.downloader.DStatus
import com.minetix.modules.Downloader

//CONSTANTE
const val listenerTag = "LISTENER"

fun start(gameId: String, gameTitle: String, downloadId: Long) {
    updateGameStatus(gameId, DStatus.AGUARDANDO)
    Downloader.notificator.showProgressNotification(gameTitle, "Iniciando Salvamento...", "minetix://game/" + gameId, downloadId)
}

fun pause(gameId: String) {
    updateGameStatus(gameId, DStatus.PAUSADO)
}

fun resume(gameId: String) {
    val game = Downloader.appdata.storage[gameId]
    if (game?.status != DStatus.DONE) {
        updateGameStatus(gameId, DStatus.SALVANDO)
    }
}

fun restart(gameId: String) {
    updateGameStatus(gameId, DStatus.SALVANDO)
}

fun progress(gameId: String, progress: Double, eta: Long, downloadId: Long) {
    val game = Downloader.appdata.storage[gameId]
    if (game != null) when (game.status) {
        // Progress is ignored in these states; in any other state it forces SALVANDO without going
        // through updateGameStatus.
        DStatus.PAUSADO, DStatus.INSTALANDO, DStatus.INTERROMPIDO, DStatus.DONE -> {}
        else -> {
            game.status = DStatus.SALVANDO
            game.progress = progress
            // eta arrives in milliseconds and is stored as whole seconds: 12345 ms becomes 12.0.
            game.time = (eta / 1000).toDouble()
            Downloader.appdata.save()
            Downloader.appdata.sendUI(game.id)
            Log.d(listenerTag, "$gameId, onProgress: $progress")
            Downloader.notificator.updateProgress(game.title, progress.toInt(), eta, Utils.gameIdLong(gameId))
        }
    }
}

fun completed(gameId: String, gameTitle: String, downloadId: Long, filePath: String) {
    Downloader.notificator.dismissNotification(downloadId)
    Log.d(listenerTag, "Download Succeeded! File: $filePath")
    updateGameStatus(gameId, DStatus.INSTALAR)
    unzipOnComplete(filePath, gameId, gameTitle, downloadId, null)
}

fun errored(gameId: String, downloadId: Long) {
    Log.d(listenerTag, "Listener errored... $gameId")
    updateGameStatus(gameId, DStatus.ERRO, false)
    Downloader.notificator.dismissNotification(downloadId)
}

/**
 * Atualiza o status no update appdata apenas se o status atual não for DONE ou INSTALAR
 */
fun updateGameStatus(gameId : String, newStatus : DStatus, recovering : Boolean? = null) {
    val stopListStatus = listOf(DStatus.DONE, DStatus.INSTALAR)
    val game = Downloader.appdata.storage[gameId]
    // A game absent from storage has a null status, which is not in the list, so the update still
    // proceeds.
    if(stopListStatus.contains(game?.status)){
        return
    }
    Downloader.appdata.update(gameId, newStatus, recovering)
    Downloader.appdata.sendUI(gameId)
}
