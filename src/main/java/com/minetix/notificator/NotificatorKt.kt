/*
 * Turns elapsed time and percent done into a remaining-time label for progress notifications.
 */
@file:JvmName("NotificatorKt")

package com.minetix.notificator

private fun formatTime(ms: Long): String {
  val secondsInMillis = 1000
  val minutesInMillis = secondsInMillis * 60
  val hoursInMillis = minutesInMillis * 60
  val hours = (ms / hoursInMillis).toInt()
  val minutes = (ms % hoursInMillis / minutesInMillis).toInt()
  val seconds = (ms % minutesInMillis / secondsInMillis).toInt()

  if (hours > 0)
    return String.format("%02d:%02d:%02d", hours, minutes, seconds)
  if (minutes > 0)
    return String.format("%02dm %02ds", minutes, seconds)
  return String.format("%01ds", seconds)
}

// Estimates the remaining time from the elapsed time and the share already done
fun estimateTime(elapsedTimeMillis: Long, donePercentage: Double): String {
  // A zero or negative percentage returns early, which also avoids dividing by zero.
  if (donePercentage <= 0) return "Estimando..."
  val timePassedSeconds = elapsedTimeMillis / 1000
  val quotient = (100 - donePercentage) / donePercentage
  // For example, 60000 ms elapsed at 25% gives 60 s and a quotient of 3, so 180000 ms formats as
  // "03m 00s". Elapsed time below one second truncates to zero.
  return formatTime((quotient * timePassedSeconds * 1000).toLong())
}
