package com.minetix.neo.utils

import android.util.Log
import com.minetix.neo.okhttpWorker.UnzipPaths
import java.io.File

/**
 * Get the game directory.
 * @param gameId The id of the game.
 * @return The game directory.
 */
fun getGameDir(gameId: Int): String {
    // For example, id 7 gives "<ZIPS>/game_7".
    return "${UnzipPaths.ZIPS}/game_${gameId}"
}

/**
 * Search for file that end with the given extension.
 * @param inDir The directory to search in.
 * @param extension The extension to search for in format ".zip" (default), ".iso", ".pbp"
 * @return The first file found with the given extension or null if not found.
 */
fun findByExtension(inDir: String, extension: String = ".zip"): String? {
    val directory = File(inDir)
    // Only the file name is lowercased, so `extension` must be lowercase. ".ZIP" never matches.
    val files = directory.listFiles { file ->
        file.isFile && file.name.lowercase().endsWith(extension)
    } ?: return null
    return files.firstOrNull { it.exists() }?.absolutePath
}

/**
 * Search iso or cso files inside the given directory or its parent directory.
 * @param path The path to search in (can be a file or a directory)
 * @return The first iso or cso file found or null if not found.
 */
fun findIsoInDir(path: String): String? {
    // A file path means its siblings are searched.
    var directory = File(path)
    if (directory.isFile) {
        directory = directory.parentFile ?: return null
    }
    val files = directory.listFiles { file ->
        if (file.isFile) {
            listOf(".iso", ".cso").any { file.name.lowercase().endsWith(it) }
        } else {
            // Directories ending in "_PBP" (case-sensitive) also match. With several matches,
            // which one comes first depends on listFiles order.
            file.isDirectory && file.name.endsWith("_PBP")
        }
    } ?: return null

    return files.firstOrNull()?.absolutePath
}

/**
 * Delete a file.
 * @param filePath The path of the file to delete.
 * @return True if the file was deleted, false otherwise.
 */
fun deleteFile(filePath: String? = null): Boolean {
    // Null or empty returns false without touching the file system.
    if (filePath.isNullOrEmpty()) return false
    return File(filePath).delete()
}

/**
 * Delete a folder and all its contents.
 * @param directoryPath The path of the folder to delete.
 * @return True if the folder was deleted, false otherwise.
 */
fun deleteDirRecursively(directoryPath: String): Boolean {
    val directory = File(directoryPath)

    if (directory.exists() && directory.isDirectory) {
        // Failed child deletes are ignored. The final delete then fails, so the result is false.
        val files = directory.listFiles() ?: return false
        for (file in files) {
            if (file.isDirectory) {
                deleteDirRecursively(file.absolutePath)
            } else {
                file.delete()
            }
        }
        return directory.delete()
    }
    // Also false for a missing path or a plain file.
    return false
}

/**
 * Install the mod files from the ZIPs folder to the PSP_FOLDER.
 * @param gameFolderId The folder to copy the files from.
 */
fun installMod(gameFolderId: String) {
    val sourceFolder = File("${UnzipPaths.ZIPS}/$gameFolderId")
    if (!sourceFolder.exists() || !sourceFolder.isDirectory) return

    // Exceptions are only logged, so a failed copy can leave the mod partly installed.
    try {
        Log.d("PSP_MOD", "Installing mod from: ${sourceFolder.absolutePath}")

        copyFolder(sourceFolder.absolutePath, UnzipPaths.PSP_FOLDER)
        Log.d("PSP_MOD", "Mod installed successfully!")

    } catch (e: Exception) {
        Log.e("PSP_MOD", "Error installing mod: ${e.message}")
    }
}

/**
 * Copy the contents of a folder to another folder, skipping ppsspp.ini files.
 * @param sourcePath The source folder.
 * @param destinationPath The destination folder.
 */
fun copyFolder(sourcePath: String, destinationPath: String) {
    val sourceFolder = File(sourcePath)
    val destFolder = File(destinationPath)

    Log.d("PSP_MOD", "Source folder: $sourcePath")
    Log.d("PSP_MOD", "Destination folder: $destinationPath")
    // The mkdirs result is unchecked. If it fails, copyTo below throws.
    if (!destFolder.exists()) {
        Log.d("PSP_MOD", "Destination folder does not exist, creating it...")
        destFolder.mkdirs()
        Log.d("PSP_MOD", "Destination folder created: $destinationPath")
    }
    val files = sourceFolder.listFiles() ?: return
    for (file in files) {
        // Permissions are changed on the source files, not on the copies.
        file.setReadable(true)
        file.setWritable(true)
        file.setExecutable(true)
        Log.d(
            "PSP_MOD",
            "Processing file: ${file.absolutePath} (origin) -> ${destFolder.absolutePath}/${file.name} (destination)"
        )
        val destFile = File(destFolder, file.name)
        if (file.isDirectory) {
            copyFolder(file.absolutePath, destFile.absolutePath)
        } else {
            // Any path ending in "ppsspp.ini", at any depth, is skipped, so the destination keeps
            // its own copy.
            if(file.path.endsWith("ppsspp.ini")) {
                continue
            }
            // Overwrites existing files. Files present only in the destination are left in place.
            file.copyTo(destFile, true)
        }
    }
}
