/*
 * Downloads a cover image on a one-off background thread, re-encodes it as JPEG into the folder
 * returned by Utils.getGameFolder, and hands the saved path to a callback, or null if a step
 * threw. downloadCover creates the executor and a main-looper Handler, downloadCoverBackground
 * does the blocking network and file work, and getFileExtension picks the file suffix from the
 * URL.
 */
package com.minetix.downloader.cover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.minetix.Utils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

@Deprecated("Substituido por donwloadImage")
fun downloadCover(url: String, gameId: String) {
    Log.d("COVER", "downloadCover pre log")
    val executor = Executors.newSingleThreadExecutor()
    val handler = Handler(Looper.getMainLooper())
    executor.execute { downloadCoverBackground(url, gameId, DownloadCoverHandlerCallback(handler, gameId)) }
    // shutdown still runs the task already submitted and then ends the thread, so each call
    // creates and frees its own executor.
    executor.shutdown()
}

@Deprecated("Substituido por donwloadImage")
private fun downloadCoverBackground(link: String, gameId: String, callback: DownloadCoverCallback): String? {
    Log.d("COVER", "Cover started download $link")
    var localCoverPath: String? = null
    var urlConnection: HttpURLConnection? = null
    var input: InputStream? = null
    var output: FileOutputStream? = null
    try {
        val url = URL(link)
        urlConnection = url.openConnection() as HttpURLConnection
        urlConnection.doInput = true
        urlConnection.connect()
        input = urlConnection.inputStream
        val folder = File(Utils.getGameFolder(gameId))
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val file = File(folder, "cover." + getFileExtension(link))
        output = FileOutputStream(file)
        val myBitmap = BitmapFactory.decodeStream(input)
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
        output.close()
        input.close()
        localCoverPath = file.absolutePath
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        urlConnection?.disconnect()
        input?.close()
        output?.close()
    }
    // Reached after both success and a caught exception, so the callback gets the path or null.
    callback.onComplete(localCoverPath)
    return localCoverPath
}

fun getFileExtension(urlString: String, default: String = "jpg"): String {
    val fileName = urlString.substringBefore('?').substringAfterLast('/')
    val lastIndex = fileName.lastIndexOf('.')
    return if (lastIndex == -1) default else fileName.substring(lastIndex + 1)
}
