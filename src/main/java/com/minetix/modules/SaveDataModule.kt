/*
 * Exposed to JavaScript as "SaveDataModule", backing up PSP save data to savedata.zip in the app's
 * internal files dir and restoring it from that archive. pack writes the archive with KTZip's zip
 * and unpack extracts it back into the same dir with KTZip's unzip. pspFolder and cacheFolder
 * return the paths the JavaScript side needs.
 */
package com.minetix.modules

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.minetix.Utils
import com.minetix.downloader.KTZip.KTZipCallback
import com.minetix.downloader.KTZip.unzip
import com.minetix.downloader.KTZip.zip
import java.io.File
import java.io.IOException

class SaveDataModule(rContext: ReactApplicationContext) : ReactContextBaseJavaModule(rContext) {
    /**
     * If getExternalFilesDir returns null, the template produces "null/PSP".
     */
    val pspDir = "${rContext.getExternalFilesDir(null)?.absolutePath}/PSP"
    val filesDir = "${rContext.filesDir.absolutePath}"

    override fun getName(): String {
        return "SaveDataModule"
    }

    @ReactMethod
    fun pack(promise: Promise) {
      // Only the folder at Utils.PSP_FOLDER is archived.
      val files = listOf(Utils.PSP_FOLDER)
      try {
          // Uses a fixed password and UTF-8 names; the promise resolves with whatever the zip
          // callback passes, and only an IOException is turned into a rejection.
          zip(files, filesDir+"/savedata.zip", "pass", "UTF-8", { result ->
              promise.resolve(result)
          })
      }catch(err: IOException) {
          Log.e(name, err.toString())
          promise.reject("Erro", err)
      }
    }

    @ReactMethod
    fun unpack(promise: Promise) {
        // Same path that pack writes, so unpack only restores an archive produced by pack.
        val zipSavedata = filesDir+"/savedata.zip"
        val savedataFile = File(zipSavedata)
        if(savedataFile.exists()) {
            // Extraction goes into filesDir, so the paths stored in the archive decide where the
            // saves land.
            unzip(zipSavedata,filesDir, object : KTZipCallback {
                override fun onStart() {
                    Log.d(name, "Unzipping savedata...")
                }

                override fun onProgress(progress: Double) {
                    Log.d(name, "Unzipping savedata... " + progress)
                }

                override fun onComplete(path: String) {
                    promise.resolve(path)
                }

                override fun onError(message: String) {
                    promise.reject("Erro", message)
                }

            }, null)
        }else{
            // Rejected without calling unzip when no archive exists.
            promise.reject("Erro", "Arquivo de save não foi salvo corretamente!")
        }
    }


    @ReactMethod
    fun pspFolder(promise: Promise) {
        promise.resolve(pspDir)
    }

    @ReactMethod
    fun cacheFolder(promise: Promise) {
        Log.d(name, "cache folder is at: "+Utils.TEMP)
        promise.resolve(Utils.TEMP)
    }
}
