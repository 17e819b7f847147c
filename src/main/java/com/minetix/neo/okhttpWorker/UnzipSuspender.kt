package com.minetix.neo.okhttpWorker

import android.util.Log
import com.minetix.neo.utils.findIsoInDir
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import net.lingala.zip4j.ZipFile

suspend fun unzipFileSuspend(filePath: String, onProgress: (Double) -> Unit = {}): String {
    // The archive's own folder is the destination. If the path has no '/', the whole path is used.
    val destDirectory = filePath.substringBeforeLast('/')
    val unzippedGameDir = unzip(filePath, destDirectory, {progress -> onProgress(progress)})

    return findIsoInDir(unzippedGameDir)
        ?: throw IOException("Erro ao instalar o jogo: ISO não encontrada")
}

/**
 * Descompacta um arquivo ZIP usando zip4j, com suporte a UTF-8, progresso e coroutines.
 *
 * @param zipFilePath O caminho completo para o arquivo .zip de entrada.
 * @param destDirectory O caminho para a pasta onde os arquivos serão extraídos.
 * @param onProgress Callback para a porcentagem de progresso (0.0 a 100.0).
 * @param password A senha para o ZIP (se houver).
 * @return O caminho da pasta de destino.
 * @throws IOException Se ocorrer um erro de E/S.
 */
suspend fun unzip(
    zipFilePath: String,
    destDirectory: String,
    onProgress: (Double) -> Unit = {},
    password: String? = null
): String =
    withContext(Dispatchers.IO) {
        val zipFile = ZipFile(zipFilePath)
        // Define o charset para ler nomes de arquivos com acentos
        zipFile.setCharset(Charset.forName("UTF-8"))

        // An encrypted archive with no password fails before anything is extracted.
        if (zipFile.isEncrypted && password != null) {
            zipFile.setPassword(password.toCharArray())
        } else if (zipFile.isEncrypted) {
            throw IOException("Arquivo zip está protegido por senha, mas nenhuma senha foi fornecida.")
        }

        val fileHeaders = zipFile.fileHeaders
        val totalEntries = fileHeaders.size
        var processedEntries = 0
        var lastProgressUpdate = System.currentTimeMillis()

        // Itera sobre as entradas do zip
        for (fileHeader in fileHeaders) {
            processedEntries++

            // --- Validação de segurança manual ---
            val entryFile =
                File(
                    destDirectory,
                    fileHeader.fileName
                ).canonicalPath

            // The trailing separator stops a sibling folder such as "games2" from passing the
            // prefix check for "games". Canonical paths also resolve "..".
            val destDirCanonicalPath = File(destDirectory).canonicalPath + File.separator
            if (!entryFile.startsWith(destDirCanonicalPath)) {
                throw SecurityException("Zip Path Traversal detectado: $entryFile")
            }

            // Extrai o arquivo. A biblioteca zip4j cuida de criar os diretórios necessários.
            if (!fileHeader.isDirectory) {
                zipFile.extractFile(fileHeader, destDirectory)
            }

            // --- Lógica de Progresso ---
            val currentProgress = (processedEntries * 100.0) / totalEntries
            // Progress is reported at most every 500 ms, but the last entry always reports,
            // because processedEntries equals totalEntries there and gives exactly 100.0. With 4
            // entries, the steps are 25, 50, 75 and 100.
            if (System.currentTimeMillis() - lastProgressUpdate >= 500 || currentProgress == 100.0) {
                onProgress(currentProgress)
                lastProgressUpdate = System.currentTimeMillis()
            }
        }

        // Copia a pasta PSP do jogo (MODs) para a pasta PSP do emulador
        try {
            val game = File(destDirectory)
            // This lists the whole destination folder, not only the extracted entries, so any
            // "PSP" folder there is copied.
            val contents = game.listFiles()

            // listFiles returns null when the path is not a readable directory.
            if (contents == null) {
                Log.d("UNZIP", "Não contém MODs")
                return@withContext destDirectory
            }

            for (mod in contents) {
                if (mod.isDirectory && mod.name == "PSP") {
                    Log.d("UNZIP", "Game contém MODs! Copiando para ${UnzipPaths.PSP_FOLDER}")
                    copyFolder(mod.path, UnzipPaths.PSP_FOLDER)
                }
            }
        } catch (e: Exception) {
            Log.e("UNZIP", "Erro ao instalar o MOD: ${e.message}")
        }

        destDirectory
    }

suspend fun copyFolder(source: String, dest: String) = withContext(Dispatchers.IO) {
    val source: File = File(source)
    val destination: File = File(dest)

    doCopy(source, destination)
}

private fun doCopy(source: File, destination: File) {
    if (!destination.exists()) destination.mkdirs()

    source.listFiles()?.forEach { file ->
        val destFile = File(destination, file.name)

        // recursão
        if (file.isDirectory) {
            doCopy(file, destFile)
        } else {
            // Files ending in "ppsspp.ini" are never copied, so existing ones at the destination
            // are kept. Other files overwrite.
            if (!file.name.endsWith("ppsspp.ini")) {
                file.copyTo(destFile, overwrite = true)
            }
        }
    }
}
