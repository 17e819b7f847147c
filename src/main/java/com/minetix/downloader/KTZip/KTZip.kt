/*
 * Unpacks a zip into a folder while reporting progress, and packs files and folders into a zip,
 * both through zip4j. unzip sends every callback through post, which queues it on the given
 * Handler or, with no Handler, runs it at once on the calling thread. It reports onStart first and
 * then either progress followed by onComplete, or onError with the exception's message. zip
 * reports only the path of the finished zip, and its failures throw to the caller.
 */
package com.minetix.downloader.KTZip

import android.os.Handler
import net.lingala.zip4j.ZipFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset

/**
 * Receives unzip's events. Progress is a whole percent from 0 to 100 passed as a Double, and
 * onComplete gets the destination folder exactly as it was given.
 */
interface KTZipCallback {
    fun onStart()
    fun onProgress(progress: Double)
    fun onComplete(path: String)
    fun onError(message: String)
}

/**
 * Extrai o zip na pasta de destino, informando o progresso em porcentagem.
 * @param triggerUi quando informado, os callbacks rodam nele
 */
fun unzip(filePath: String, destinationFolderPath: String, callback: KTZipCallback, triggerUi: Handler?) {
    // With a Handler the action is queued on that Handler's thread and post returns at once.
    // Without one the action runs inline, before post returns.
    val post: (() -> Unit) -> Unit = { action -> triggerUi?.post(action) ?: action() }
    post { callback.onStart() }
    try {
        val zipFile = ZipFile(filePath)
        val headers = zipFile.fileHeaders
        // Percentages are based on the sum of the entries' uncompressed sizes. For example,
        // entries of 300 and 700 bytes give a total of 1000. coerceAtLeast(1) keeps a zip of only
        // empty entries from dividing by zero below.
        val total = headers.sumOf { it.uncompressedSize }.coerceAtLeast(1)
        var copied = 0L
        // Starts at -1 so that the first computed percent, even 0, differs from it and gets
        // reported.
        var lastPercent = -1
        // The canonical path ends in a separator, so the prefix check rejects a sibling folder
        // such as dest2 when the destination is dest. It also rejects entries like ../x, which
        // resolve outside the destination.
        val destination = File(destinationFolderPath).canonicalPath + File.separator
        for (header in headers) {
            val file = File(destinationFolderPath, header.fileName)
            // An entry outside the destination aborts the whole unzip through the catch below.
            // Files already written are left in place.
            if (!file.canonicalPath.startsWith(destination)) {
                throw IOException("Entrada fora da pasta de destino: ${header.fileName}")
            }
            if (header.isDirectory) {
                file.mkdirs()
                continue
            }
            // Creates parent folders for files whose folder has no entry of its own in the zip.
            file.parentFile?.mkdirs()
            zipFile.getInputStream(header).use { input ->
                FileOutputStream(file).use { output ->
                    Utils.copy(input, output, object : Utils.ProgressCallback {
                        // bytesRead is added to copied, so it is counted as the size of the latest
                        // chunk. With a total of 1000 and chunks of 400 and 600, it reports 40 and
                        // then 100. A percent equal to the last one reported is not posted again.
                        override fun onCopyProgress(bytesRead: Long) {
                            copied += bytesRead
                            val percent = (copied * 100 / total).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                post { callback.onProgress(percent.toDouble()) }
                            }
                        }
                    })
                }
            }
        }
        post { callback.onComplete(destinationFolderPath) }
    } catch (e: Exception) {
        // Covers any failure, such as an unreadable zip, an entry path outside the destination or
        // a write error. toString is used when the exception has no message.
        post { callback.onError(e.message ?: e.toString()) }
    }
}

/**
 * Compacta cada pasta (com o próprio nome) ou arquivo da lista em zipPath e devolve o caminho do zip.
 */
fun zip(files: List<String>, zipPath: String, password: String, charset: String, callback: (String) -> Unit) {
    // Removes any existing zip at this path so the entries go into a fresh archive.
    File(zipPath).delete()
    val zipFile = ZipFile(zipPath, password.toCharArray())
    // Charset.forName throws for an unknown charset name before any entry is added.
    zipFile.charset = Charset.forName(charset)
    for (path in files) {
        val file = File(path)
        if (file.isDirectory) zipFile.addFolder(file) else zipFile.addFile(file)
    }
    // Runs on the caller's thread after every entry has been added.
    callback(zipPath)
}
