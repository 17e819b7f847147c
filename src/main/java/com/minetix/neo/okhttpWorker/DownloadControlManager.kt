package com.minetix.neo.okhttpWorker

import java.util.concurrent.ConcurrentHashMap

/**
 * Gerenciador seguro para comunicar a intenção do usuário (Pausar/Cancelar)
 * para o Worker assíncrono (DownloadWorker), indexado pelo GameId.
 */
object DownloadControlManager {
    /**
     * Concurrent map because the UI writes reasons while the worker reads them on another thread;
     * a newer reason for a game replaces the older one.
     */
    private val cancellationReasons = ConcurrentHashMap<Int, DownloadCancellationReason>()

    /**
     * Define o motivo da interrupção manual.
     */
    fun setCancellationReason(gameId: Int, reason: DownloadCancellationReason) {
        cancellationReasons[gameId] = reason
    }

    /**
     * Retorna e remove o motivo do cancelamento.
     */
    fun getAndClearCancellationReason(gameId: Int): DownloadCancellationReason? {
        // Removing makes each reason one-shot: a later call returns null until a reason is set
        // again.
        return cancellationReasons.remove(gameId)
    }
}
