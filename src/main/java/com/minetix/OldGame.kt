package com.minetix

/**
 * Jogo já salvo pela versão antiga do app (JSON lido pelo Gson)
 */
data class OldGame(
    val id: String,
    val title: String,
    val path: String,
    val cover: String
)
