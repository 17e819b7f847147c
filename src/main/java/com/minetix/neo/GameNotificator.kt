/*
 * Adapts Notificator for callers that key notifications by Int. Each method widens the id to Long
 * and forwards the call unchanged, so id 7 and 7L address the same notification.
 */
package com.minetix.neo

import android.content.Context
import com.minetix.notificator.Notificator

/**
 * Notificações dos salvamentos do NeoDownloader, com ids Int
 */
class GameNotificator(context: Context) {
    private val notificator = Notificator(context)

    fun showProgressNotification(title: String, subtitle: String?, deepLink: String?, id: Int) =
        notificator.showProgressNotification(title, subtitle, deepLink, id.toLong())

    /**
     * A null startTime reaches Notificator as 0L, so it never receives null here.
     */
    fun updateProgress(title: String?, progress: Int, startTime: Long?, id: Int) =
        notificator.updateProgress(title, progress, startTime ?: 0L, id.toLong())

    fun showFinishedNotification(title: String?, subtitle: String?, id: Int) =
        notificator.showFinishedNotification(title, subtitle, id.toLong())

    fun dismissNotification(id: Int) = notificator.dismissNotification(id.toLong())
}
