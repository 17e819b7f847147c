package com.minetix.neo.utils

/**
 * Data class for the game data
 * @param id The id of the game.
 * @param title The title of the game.
 * @param directory The directory of the game.
 * @param coverPath The path of the cover of the game.
 * @param lastSession The last session of the game.
 */
data class GameData(
    var id: Int,
    val title: String,
    var directory: String,
    var coverPath: String,
    var lastSession: Long = 0,
)
