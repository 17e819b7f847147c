/*
 * Downloads an image over HTTP or HTTPS into app-private storage as
 * zips/game_<id>/cover.<extension> and returns that file. Control runs through URL checks, the
 * connection, directory creation and a streamed copy. Any exception, a non-200 response included,
 * ends in onError and a null return, while onSuccess receives the saved file's absolute path.
 */
package com.minetix.neo.core

import android.content.Context
import android.util.Log
import com.minetix.downloader.cover.getFileExtension
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.copyTo

private const val TAG = "NEO_DownloadImage"

/**
 * This blocks on network I/O, so callers must run it off Android's main thread; both callbacks run
 * on the calling thread before the function returns.
 */
fun downloadImage(
    context: Context,
    urlImagem: String,
    id: Int,
    onSuccess: (String) -> Unit = {},
    onError: () -> Unit = {}
): File? {
    Log.d(TAG, "Iniciando download da imagem: $urlImagem")
    return try {
        // Cria o objeto URL a partir da string fornecida
        val url = URL(urlImagem.replace(" ","%20"))
        // Schemes other than http and https, such as file, are rejected before any connection
        // opens.
        if (url.protocol != "http" && url.protocol != "https") {
            Log.e(TAG, "Protocolo inválido na URL: ${url.protocol}")
            throw IllegalArgumentException("URL inválida: $urlImagem")
        }
        Log.d(TAG, "URL criada: $url")

        // Obtém a extensão do arquivo da URL
        val extension = getFileExtension(urlImagem)
        Log.d(TAG, "Extensão do arquivo: $extension")

        // Abre a conexão HTTP
        val connection = url.openConnection() as HttpURLConnection
        Log.d(TAG, "Conexão aberta")
        connection.connect()
        Log.d(TAG, "Conexão estabelecida")

        // Only 200 counts as success; any other code goes to the catch below.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val inputStream = connection.inputStream
            Log.d(TAG, "InputStream obtido")

            // Cria o diretório de destino
            val destinationDir = "${context.filesDir.absolutePath}/zips/game_$id"
            val dir = File(destinationDir)
            if (!dir.exists()) {
                Log.d(TAG, "Criando diretório: $destinationDir")
                dir.mkdirs()
            } else {
                Log.d(TAG, "Diretório já existe: $destinationDir")
            }

            // Cria o arquivo com o nome cover.<extension>
            val destinationFile = File(destinationDir, "cover.$extension")
            // Refuses an extension that would resolve outside game_<id>, e.g. "png/../x" would
            // give a parent of zips rather than game_<id>.
            if (destinationFile.canonicalFile.parentFile != dir.canonicalFile) {
                Log.e(TAG, "Extensão inválida na URL: $extension")
                throw IllegalArgumentException("URL inválida: $urlImagem")
            }
            Log.d(TAG, "Arquivo criado: ${destinationFile.absolutePath}")

            // Inicia o OutputStream para o novo arquivo
            val outputStream = FileOutputStream(destinationFile)
            Log.d(TAG, "OutputStream criado")

            // Copia o conteúdo do InputStream para o OutputStream e fecha os streams, mesmo em falha
            inputStream.use { outputStream.use { inputStream.copyTo(outputStream) } }
            Log.d(TAG, "Imagem copiada para o arquivo")
            Log.d(TAG, "Streams fechados")

            // Because this runs inside the try, an exception from onSuccess still triggers onError
            // and a null return, although the file was written.
            onSuccess(destinationFile.absolutePath)
            Log.d(TAG, "Download concluído com sucesso")
            destinationFile
        } else {
            Log.e(TAG, "Erro ao conectar: ${connection.responseCode}")
            connection.disconnect()
            throw Exception("Erro ao conectar: ${connection.responseCode}")
        }
    } catch (e: Exception) {
        Log.e(TAG, "Erro no download: ${e.message}")
        onError()
        e.printStackTrace()
        null
    }
}
