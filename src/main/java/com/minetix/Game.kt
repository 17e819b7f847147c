package com.minetix

/**
 * Jogo enviado pelo JS para salvar (JSON lido pelo Gson)
 */
data class Game(
    val id: String,
    val title: String,
    val link: String,
    val cover: String
)
