package com.minetix.neo.okhttpWorker

import android.content.Context

/**
 * Containers estáticos para caminhos de diretório do Worker.
 */
object UnzipPaths {
    lateinit var PSP_FOLDER: String
    lateinit var ZIPS: String

    /**
     * Must run before either property is read, or the lateinit access throws.
     */
    fun initStatic(context: Context) {
        PSP_FOLDER = context.getExternalFilesDir(null)?.absolutePath + "/PSP"
        ZIPS = context.filesDir.absolutePath + "/zips"
    }
}
