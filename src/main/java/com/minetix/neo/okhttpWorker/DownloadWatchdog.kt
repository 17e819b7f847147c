package com.minetix.neo.okhttpWorker

import android.util.Log

import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import okhttp3.Call

/**
 * Job de watchdog/timeout para o download.
 *
 * Monitora periodicamente se o download está progredindo. Se o último
 * progresso excede o limite (2 minutos), cancela tanto a coroutine
 * quanto a conexão HTTP e notifica o worker do timeout.
 */
internal class DownloadWatchdog(
    private val lastProgressUpdate: AtomicReference<Long?>,
    private val call: Call,
    private val worker: DownloadWorker,
    private val gameId: Int
) : suspend (CoroutineScope) -> Unit {
    /**
     * lastProgressUpdate must be set before this runs, or the !! below throws.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // Checked every 30 s against a 2 min limit, so a stall is caught 2 to 2.5 min after
            // the last progress.
            delay(30 * 1000L)
            val elapsed = System.currentTimeMillis() - lastProgressUpdate.get()!!
            if (elapsed > 2 * 60 * 1000L) {
                Log.e("NEO_DownloadWorker", "Timeout por inatividade: $elapsed ms sem progresso.")
                call.cancel()
                worker.onDownloadTimeout(gameId, IOException("Tempo excedido sem progresso."))
                // Cancelling the scope ends the loop, since delay then throws.
                scope.cancel("Timeout por inatividade")
            }
        }
    }
}
