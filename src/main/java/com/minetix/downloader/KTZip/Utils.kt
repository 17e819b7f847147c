/*
 * Copies an input stream into an output stream through a 4 KiB buffer, returning the bytes copied
 * and reporting each chunk to an optional callback.
 */
package com.minetix.downloader.KTZip

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object Utils {
    private const val BUF_SIZE = 0x1000 // 4K

    @Throws(IOException::class)
    fun copy(from: InputStream, to: OutputStream, callback: ProgressCallback?): Long {
        var total: Long = 0
        val buf = ByteArray(BUF_SIZE)
        do {
            val r = from.read(buf)
            if (r == -1) {
                break
            }
            to.write(buf, 0, r)
            val bytesRead = r.toLong()
            total += bytesRead
            // Passes this chunk's size, not the running total, so a listener must sum the values
            // itself.
            callback?.onCopyProgress(bytesRead)
        } while (true)
        return total
    }

    interface ProgressCallback {
        fun onCopyProgress(bytesRead: Long)
    }
}
