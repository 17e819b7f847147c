/*
 * Posts and updates Android notifications for long-running progress on one shared channel.
 * Construction decodes the large icon, gets the notification manager and, on Android O and later,
 * registers the channel. Each public method builds through buildNotification and posts under the
 * caller's id cut to Int, so calls with the same id replace one another. The usual sequence is
 * showProgressNotification, repeated updateProgress, then showFinishedNotification.
 */
package com.minetix.notificator

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle

import com.minetix.MainActivity
import com.minetix.R

class Notificator(val context: Context) {

  private val CHANNEL_ID = "MINETIX"

  private val largeIcon: Bitmap =
    BitmapFactory.decodeResource(context.resources, R.drawable.ic_igames)
  /**
   * This is declared before the init block, so it is already set when the channel is created,
   * because Kotlin runs initializers in declaration order.
   */
  private val notificationManager: NotificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  fun showProgressNotification(
    title: String,
    subtitle: String?,
    deepLink: String?,
    notificationId: Long
  ) {
    // Only this first notification carries the deep_link extra, because updateProgress builds with
    // an empty Bundle.
    val extras = Bundle().apply {
      putString("deep_link", deepLink)
    }
    val notification = buildNotification(title, subtitle, extras, true)
    notificationManager.notify(notificationId.toInt(), notification)
  }

  fun updateProgress(title: String?, progress: Int, startTime: Long, notificationId: Long) {
    val extras = Bundle()
    // The subtitle is the time estimate followed by the percentage, so progress 25 gives
    // "<estimate> (25%)".
    val notification = buildNotification(title, estimateTime(startTime, progress.toDouble()) + " (" + progress + "%)", extras, true, progress)
    notificationManager.notify(notificationId.toInt(), notification)
  }

  fun showFinishedNotification(title: String?, subtitle: String?, notificationId: Long) {
    // Cancels the ongoing version, then posts a non-ongoing one under the same id, whose tap
    // intent passes that id as the game id.
    dismissNotification(notificationId)
    val notification = buildNotification(title, subtitle, null, false, null, notificationId.toInt())
    notificationManager.notify(notificationId.toInt(), notification)
  }

  private fun buildNotification(
    title: String?,
    subtitle: String?,
    extras: Bundle?,
    ongoing: Boolean,
    progress: Int? = null,
    gameId: Int? = null
  ): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, CHANNEL_ID)
    } else {
      Notification.Builder(context)
    }

    // setOnlyAlertOnce keeps repeated posts under one id from alerting again. When a progress
    // value is given, the bar always has a maximum of 100.
    builder
      .setContentTitle(title)
      .setContentText(subtitle)
      .setSmallIcon(R.drawable.ic_igames)
      .also {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          builder.setBadgeIconType(Notification.BADGE_ICON_SMALL)
        }
      }
      .setLargeIcon(largeIcon)
      .setOnlyAlertOnce(true)
      .setOngoing(ongoing)
      .setExtras(extras)
      .also { if (null != progress) it.setProgress(100, progress, false) }
      .also { if (null != gameId) it.setContentIntent(openInfoIntent(context, gameId)) }

    return builder.build()
  }

  /**
   * @param context The context (Activity or Application).
   * @param gameId an id of game to be found
   */
  private fun openInfoIntent(context: Context, gameId: Int): PendingIntent {
    val appIntent = Intent(context, MainActivity::class.java)
    appIntent.putExtra("gameId", gameId)
    // A request code per game keeps each notification's extras apart
    return PendingIntent.getActivity(
      context,
      gameId,
      appIntent,
      PendingIntent.FLAG_MUTABLE
    )
  }

  fun dismissNotification(notificationId: Long) {
    notificationManager.cancel(notificationId.toInt())
  }

  /**
   * Creating a channel whose id already exists does not duplicate it, so every new instance can
   * safely run this.
   */
  init {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationChannel = NotificationChannel(
        CHANNEL_ID,
        "Progress Notification",
        NotificationManager.IMPORTANCE_DEFAULT,
      )
      notificationManager.createNotificationChannel(notificationChannel)
    }
  }
}
