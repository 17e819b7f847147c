package com.minetix.neo.okhttpWorker

import com.minetix.neo.GameNotificator
import com.minetix.neo.StaticStorage
import com.minetix.neo.ui.StaticBridge
import com.minetix.neo.utils.DownloadStatus
import com.minetix.neo.utils.GameDownload

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Instala um jogo já baixado.
 *
 * Executa o processo de extração (unzip) do arquivo ZIP,
 * atualizando o progresso via notificações e catalogando o jogo finalizado.
 *
 * @param game O objeto [GameDownload] contendo as informações de onde o pacote zip está.
 * @param notificator Instância para exibição de progresso da instalação e relatório de erros.
 */
suspend fun installGame(game: GameDownload, notificator: GameNotificator? = null) {
    // The IO dispatcher is used because extraction and saving both touch the disk.
    withContext(Dispatchers.IO) {
        try {
            // Progress restarts at 0 for the unzip phase, separate from download progress.
            updateGameState(game.id, DownloadStatus.UNZIP, 0)

            // The callback runs many times, and each call saves the downloads and refreshes the
            // notification.
            val pathResult = unzipFileSuspend(game.filepath) { prog ->
                updateGameState(game.id, DownloadStatus.UNZIP, prog.toInt())

                notificator?.showProgressNotification(
                    game.title,
                    "Instalando: ${prog.toInt()}%",
                    "minetix://game/${game.id}",
                    game.downloadId
                )
            }

            // Mark the game finished with the extracted path, push the change to the UI, then
            // persist it.
            StaticStorage.finishDownload(game.id, pathResult)
            StaticBridge.sendAll()
            StaticStorage.saveDownloads()

            notificator?.showFinishedNotification(
                "Jogo Instalado!",
                "O jogo \"${game.title}\" foi instalado com sucesso!",
                game.downloadId
            )
        } catch (e: Exception) {
            markAsError(game, notificator, e)
            // Rethrown after the error is recorded so that the caller also sees the failure.
            throw e
        }
    }
}

/**
 * Atualiza o status e progresso de um jogo tanto na UI (StaticBridge) quanto no armazenamento.
 */
private fun updateGameState(gameId: Int, status: DownloadStatus, progress: Int) {
    val dl = StaticStorage.download(gameId)
    if (dl != null) {
        dl.status = status
        dl.progress = progress
    }
    StaticBridge.get().sendDownloadInfo(StaticStorage.download(gameId)!!)
    StaticStorage.saveDownloads()
}

/**
 * Marca a instalação como falha e notifica o usuário.
 */
private fun markAsError(game: GameDownload, notificator: GameNotificator?, e: Exception) {
    // A missing entry is tolerated here so that reporting the error does not throw a second time.
    val dl = StaticStorage.download(game.id)
    if (dl != null) {
        dl.status = DownloadStatus.ERROR
        dl.progress = 0
    }
    StaticBridge.sendAll()
    StaticStorage.saveDownloads()

    notificator?.showFinishedNotification(
        "Erro na Instalação",
        "Falha ao instalar \"${game.title}\": ${e.message}",
        game.downloadId
    )
}
