package com.minetix.neo.okhttpWorker

/**
 * Motivo do cancelamento de um download (pausa, cancelamento pelo usuário ou pelo sistema).
 */
enum class DownloadCancellationReason {
    /**
     * Each value is stored per game in DownloadControlManager and read once.
     */
    USER_PAUSED,
    USER_CANCELLED_CLEARED,
    SYSTEM_CANCELED
}
