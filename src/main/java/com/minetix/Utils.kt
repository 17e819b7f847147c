/*
 * Resolves the app's storage paths from an Android Context and offers static file helpers for
 * per-game folders, PSP emulator data and cleanup. A Utils instance must be constructed before any
 * companion member reads the lateinit paths, or that read throws
 * UninitializedPropertyAccessException. Game content lives under zips/<id>: getGameISO and
 * getGameZIP resolve that folder, creating it if needed, then return the first matching entry.
 * isMod searches for a PSP directory, copyFolder mirrors a tree recursively, and deleteDirectory
 * removes a tree depth-first.
 */
package com.minetix

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.IOException

class Utils(context: Context) {

    val context = context

    init {
        // Falls back to an empty string when the external files directory is unavailable, and
        // PSP_FOLDER below is built from this value.
        visibleFiles = context.getExternalFilesDir(null)?.absolutePath ?: ""
        files = context.filesDir.absolutePath
        zips = "$files/zips"
        PSP_FOLDER = "$visibleFiles/PSP"
        TEMP = context.cacheDir.absolutePath

        // Makes sure the root of all per-game folders exists as soon as the paths are known.
        createFolder(zips)
    }

    companion object {
        lateinit var files: String
        lateinit var visibleFiles: String
        lateinit var zips: String
        lateinit var PSP_FOLDER: String
        lateinit var TEMP: String
        /**
         * Names are lowercased before they are compared, so these entries must stay lowercase.
         */
        val ISO_EXTENSIONS = arrayOf(".iso", ".cso")
        val ZIP_EXTENSIONS = arrayOf(".zip")

        @Throws(IOException::class)
        fun removeSettings(settings: Array<String>) {
            val ppssppIniFile = File("$PSP_FOLDER/SYSTEM/ppsspp.ini")

            if (ppssppIniFile.exists() && ppssppIniFile.isFile) {
                val lines: MutableList<String> = ppssppIniFile.readLines().toMutableList()

                for (setting in settings) {
                    // Only lines written as "key =" match, with exactly one space before the
                    // equals sign. For example, "FrameSkip" removes "FrameSkip = 1" but keeps
                    // "FrameSkip=1" and "FrameSkipType = 0".
                    lines.removeAll { it.startsWith("$setting =") }
                }

                // readLines drops line terminators, so the rewritten file ends without a trailing
                // newline.
                ppssppIniFile.writeText(lines.joinToString("\n"))
            }
        }

        /**
         * reified lets T::class.java be resolved at the call site, and any parse exception is
         * turned into null.
         */
        inline fun <reified T> fromJson(gameData: String): T? {
            return try {
                val gson = Gson()
                gson.fromJson(gameData, T::class.java)
            } catch (e: Exception) {
                null
            }
        }

        fun getGameISO(id: String): String? {
            return findIsoFilesInDir( getGameFolder(id) ) ?: run {
                Log.d("ERROR_ISO", "ISO não encontrada para o jogo $id")
                null
            }
        }

        fun getGameZIP(id: String): String? {
            return findZipFileInDir( getGameFolder(id) )
        }

        /**
         * Creates the folder on every call, so lookups and deletes also leave an empty folder
         * behind for unknown ids.
         */
        fun getGameFolder(id: String): String {
            createFolder("$zips/$id")
            return "$zips/$id"
        }

        private fun createFolder(path: String) {
            var file: File = File(path)

            Log.d("UTILS", "Creating folder $path")
            if(!file.exists()) file.mkdirs()
            else Log.d("UTILS", "Folder already exists! $path")
        }

        /**
         * Returns " --mod" with a leading space when a PSP directory exists anywhere under the
         * file's parent, otherwise "".
         */
        fun isMod(filePath: String?): String {
            filePath ?: run {
                return ""
            }

            val parentPath = File(filePath).parent ?: return ""

            return findPSP(parentPath)?.let { " --mod" } ?: ""
        }

        fun findPSP(sourcePath: String): String? {
            Log.d("PSP_MOD", "Looking for PSP folder at source path $sourcePath")
            val sourceDir = File(sourcePath)

            // walk goes top-down and includes sourceDir itself, so a sourcePath whose own name is
            // PSP returns itself.
            return sourceDir.walk()
                .firstOrNull { it.isDirectory && it.name == "PSP" }
                ?.absolutePath
        }

        fun copyFolder(sourcePath: String, destinationPath: String) {
            val source = File(sourcePath)
            val destination = File(destinationPath)

            Log.d("PSP_MOD", "Source folder: $sourcePath")
            Log.d("PSP_MOD", "Destination folder: $destinationPath")

            if (!destination.exists()) {
                Log.d("PSP_MOD", "Destination folder does not exist, creating it...")
                destination.mkdirs()
                Log.d("PSP_MOD", "Destination folder created: $destinationPath")
            }

            // listFiles is null when source is not a readable directory, and then nothing is
            // copied.
            source.listFiles()?.forEach { file ->
                file.setReadable(true)
                file.setWritable(true)
                file.setExecutable(true)

                Log.d("PSP_MOD", "Processing file: ${file.absolutePath} (origin) -> ${destination.absolutePath}/${file.name} (destination)")

                val destFile = File(destination, file.name)
                if (file.isDirectory) {
                    copyFolder(file.absolutePath, destFile.absolutePath)
                } else {
                    // Ignorar cópia de ppsspp.ini
                    if (file.path.endsWith("ppsspp.ini")) return@forEach

                    file.copyTo(destFile, overwrite = true)
                }
            }
        }

        fun showFilesInDir(path: String, overrideTag: String? = null) {
            val dir = File(path)
            Log.d(overrideTag ?: "UTILS", "showFilesInDir > next lines")

            // Returns without logging entries when path is not a directory.
            for (file in dir.listFiles() ?: return) {
                Log.d(overrideTag ?: "UTILS", file.absolutePath)
            }
        }

        fun gameIdLong(input: String): Long {
            // Takes the first run of digits. For example, "ULUS10041" gives 10041 and "abc" gives
            // 0, while a run too long for a Long throws NumberFormatException.
            return Regex("\\d+").find(input)?.value?.toLong() ?: 0L
        }

        fun findIsoFilesInDir(path: String): String? {
            val dir = File(path)
            // The filter also logs the contents of every subdirectory it sees. It accepts .iso or
            // .cso files in any case, and directories whose names end in "_PBP" with exactly that
            // case.
            val isoFiles = dir.listFiles { file ->
                if (file.isDirectory) {
                    logFilesInDirectory(file.path)
                }
                (file.isFile && (ISO_EXTENSIONS.any { file.name.lowercase().endsWith(it) })) ||
                        (file.isDirectory && (file.name.endsWith("_PBP")))
            }
            // The result is the first match in listFiles order.
            return isoFiles?.firstOrNull()?.absolutePath
        }

        private fun logFilesInDirectory(path: String) {
            val dir = File(path)
            for (file in dir.listFiles() ?: return) {
                Log.d("UTILS", file.absolutePath)
            }
        }

        fun findZipFileInDir(path: String): String? {
            val dir = File(path)
            val zipFiles = dir.listFiles { file ->
                file.isFile && file.name.lowercase().endsWith(".zip")
            }
            return zipFiles?.firstOrNull { it.exists() }?.absolutePath
        }

        fun deleteZip(taskId: String) {
            Log.d("DELETE", "Deleting zip...")

            val path = getGameFolder(taskId)

            // Returns without deleting anything when the resolved folder path ends in "zips".
            if(path.endsWith("zips")) {
                Log.e("DELETE", "Almost deleted all games!")
                return
            }

            findZipFileInDir(path)?.let {
                if (File(it).isFile) {
                    Log.d("DELETE", "Deleting zip... $it")
                    File(it).delete()
                }
            }
        }

        fun deleteFileAndParentDirectory(filePath: String) {
            val file = File(filePath)

            if(file.path.endsWith("/zips")) {
                Log.e("DELETE", "Almost deleted ZIPS!")
                return
            }

            deleteDirectory(file)
        }

        /**
         * Returns true when the path is already absent and false for a regular file. The results
         * of deleting children are ignored, so the final delete fails if any child remains.
         */
        private fun deleteDirectory(directory: File): Boolean {
            if (!directory.exists()) {
                return true
            }

            if (!directory.isDirectory) {
                return false
            }

            Log.d("DELETE", "Deleting Directory: ${directory.path}")

            val files = directory.listFiles()
            if (files != null) {
                for (file in files) {
                    if (file.isDirectory) {
                        deleteDirectory(file)
                    } else {
                        file.delete()
                    }
                }
            }

            return directory.delete()
        }

        fun String.endsWithAny(vararg suffixes: String): Boolean {
            // Both sides are lowercased, so the comparison ignores case.
            return suffixes.any { this.lowercase().endsWith(it.lowercase()) }
        }
    }
}
