package com.minetix.neo.okhttpWorker

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call

/**
 * Handler de cancelamento do download.
 *
 * Quando o trabalho é cancelado, cancela também a conexão HTTP (OkHttp)
 * e repassa ao worker o motivo registrado no [DownloadControlManager].
 */
internal class DownloadCancellationHandler(
    private val call: Call,
    private val scope: CoroutineScope,
    private val gameId: Int,
    private val worker: DownloadWorker
) : (Throwable?) -> Unit {

    /**
     * Only a cancellation acts. Normal completion and other failures pass through untouched.
     */
    override fun invoke(e: Throwable?) {
        if (e is CancellationException) {
            // The call is cancelled first so a blocking read on the body stops.
            call.cancel()

            scope.launch(Dispatchers.IO) {
                // Read and cleared together, so a later cancellation of the same game does not
                // reuse this reason.
                val reason = DownloadControlManager.getAndClearCancellationReason(gameId)
                Log.d("NEO_DownloadWorker", "Salvamento $gameId cancelado pelo WorkManager. Motivo: $reason")

                worker.handleCancellation(gameId, reason)
            }
        }
    }
}
