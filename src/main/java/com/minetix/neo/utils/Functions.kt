package com.minetix.neo.utils

/**
 * For example, 3725000 ms gives "01:02:05", 125000 ms gives "02m 05s", and 4000 ms gives "4s".
 */
private fun formatTime(millis: Long): String {
    var totalSeconds = millis / 1000
    val hours = (totalSeconds / 3600).toInt()
    var mins = ((totalSeconds % 3600) /60).toInt()
    val secs = (totalSeconds % 60).toInt()

    return when {
        hours > 0 -> String.format("%02d:%02d:%02d", hours, mins, secs)
        mins > 0 -> String.format("%02dm %02ds", mins, secs)
        else -> String.format("%01ds", secs)
    }
}

/**
 * Estimate the time left for the download to finish.
 * @param elapsedTimeMillis The time elapsed in milliseconds.
 * @param donePercentage The percentage done from 0,0 to 100.0.
 */
fun estimateTime(elapsedTimeMillis: Long, donePercentage: Double ): String {
    return when {
        // Zero or negative progress cannot be extrapolated.
        donePercentage <= 0 -> "Estimando..."
        else -> {
            // Elapsed time is truncated to whole seconds first. For example, 25% after 10500 ms
            // gives 3 * 10 * 1000 = 30000 ms, which formats as "30s".
            val remainingMillis = (100 - donePercentage) / donePercentage * (elapsedTimeMillis / 1000) * 1000
            formatTime(remainingMillis.toLong())
        }
    }
}
