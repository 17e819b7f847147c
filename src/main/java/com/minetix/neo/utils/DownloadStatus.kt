package com.minetix.neo.utils

/**
 * Enum class for the download status, used to update the status of the file with the frontend
 */
enum class DownloadStatus {
    /**
     * Renaming a constant changes its toString() text and anything derived from it.
     */
    STARTING, PAUSED, CONNECTING, SAVING, ERROR, UNZIP, DONE,
}
