/*
 * Tests the NeoDownloader module, which queues each game download as unique WorkManager work named
 * download_game_<id> and keeps its downloads and library in StaticStorage, saved to the NeoStorage
 * preferences. WorkManager runs on a SynchronousExecutor, and queued work stays ENQUEUED until
 * runWork marks its constraints met, so tests start the work themselves after download, resume or
 * retry. Tests then poll StaticStorage until a download reaches a status or the game appears in
 * the library, and they check the ISO, cover and mod files on disk. Some tests seed the
 * preferences before start() so the module loads them.
 */
package com.minetix.modules

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.minetix.TestPromise
import com.minetix.TestServer
import com.minetix.downloader.DStatus
import com.minetix.downloader.LibraryGame
import com.minetix.neo.StaticStorage
import com.minetix.neo.utils.DownloadStatus
import com.minetix.neo.utils.GameData
import com.minetix.neo.utils.GameDownload
import com.minetix.startModules
import com.minetix.waitFor
import com.minetix.zipOf
import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

private const val MIB = 1024 * 1024

@RunWith(RobolectricTestRunner::class)
class NeoDownloaderTest {
    private lateinit var app: Application
    private lateinit var neo: NeoDownloader
    /**
     * Kept so that tearDown closes whichever server the test created, if any.
     */
    private var server: TestServer? = null

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // A test WorkManager whose work runs on the thread that triggers it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() {
        server?.close()
    }

    /**
     * Modules are created inside each test, after any seeding, so they load the seeded
     * preferences.
     */
    private fun start() {
        neo = startModules().second["NeoDownloader"] as NeoDownloader
    }

    private fun serve(vararg handlers: Pair<String, (HttpExchange) -> Unit>) = TestServer(mapOf(*handlers)).also { server = it }

    /** Serves BIG_ZIP: 1.5 MiB at once then 256 bytes every 50 ms; a Range request gets 206 with the rest. */
    private fun slowServer(ranges: MutableList<String> = CopyOnWriteArrayList()) = serve("/big.zip" to { ex ->
        val range = ex.requestHeaders.getFirst("Range")?.also { ranges += it }
        // Only the open-ended form bytes=N- is parsed. With no Range header, the body starts at 0.
        val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
        // A range request gets 206 with the remaining length. Any other request gets 200 with the
        // full length.
        ex.sendResponseHeaders(if (range == null) 200 else 206, (BIG_ZIP.size - from).toLong())
        val out = ex.responseBody
        if (range != null) out.write(BIG_ZIP, from, BIG_ZIP.size - from) else {
            // Sends 1.5 MiB at once, so more than 1 MiB is soon on disk. Then 600 chunks of 256
            // bytes, 150 KiB over about 30 s, keep the transfer running for pause and cancel. This
            // never reaches the full 3 MiB zip, so a request without a range only ends when the
            // client stops reading.
            var at = MIB * 3 / 2
            out.write(BIG_ZIP, 0, at)
            repeat(600) { out.flush(); out.write(BIG_ZIP, at, 256); at += 256; Thread.sleep(50) }
        }
    })

    private fun download(id: Int, url: String, coverUrl: String) {
        val promise = TestPromise()
        neo.download(id, "Game $id", url, coverUrl, promise)
        // download answers Iniciado once the work is queued. The transfer itself starts only in
        // runWork.
        assertEquals("Iniciado", promise.value)
        runWork(id)
    }

    private fun runWork(id: Int) {
        // Picks this game's ENQUEUED work, skipping earlier runs that already finished before a
        // resume or retry.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download_game_$id").get()
            .first { it.state == WorkInfo.State.ENQUEUED }
        // Marking the constraints met lets the test driver run the work.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    }

    private fun seed(downloads: Map<Int, GameDownload> = emptyMap(), library: Map<Int, GameData>) {
        // Writes downloads and library JSON straight into NeoStorage, like data saved by an
        // earlier run. commit makes sure the data is stored before start().
        app.getSharedPreferences("NeoStorage", 0).edit()
            .putString("downloads", Gson().toJson(downloads)).putString("library", Gson().toJson(library)).commit()
    }

    private fun dl(id: Int) = StaticStorage.get().downloadList[id]
    private fun game(id: Int) = StaticStorage.get().library[id]
    private fun gameDir(id: Int) = File(app.filesDir, "zips/game_$id")
    private fun waitGame(id: Int) = waitFor("game $id in the library", 30_000) { game(id) != null }
    private fun waitStatus(id: Int, status: DownloadStatus) = waitFor("download $id $status", 30_000) { dl(id)?.status == status }

    @Test
    fun downloadInstallsGameWithCoverAndMods() {
        start()
        val cover = byteArrayOf(1, 2, 3)
        val s = serve("/cover.png" to TestServer.bytes(cover), "/game.zip" to TestServer.bytes(GAME_ZIP))
        download(1, s.url("/game.zip"), s.url("/cover.png"))
        waitGame(1)
        val game = game(1)!!
        assertEquals(File(gameDir(1), "game.iso").absolutePath, game.directory)
        // The ISO is extracted into the game's folder with exactly the zipped bytes.
        assertArrayEquals(SMALL_ISO, File(game.directory).readBytes())
        assertEquals(File(gameDir(1), "cover.png").absolutePath, game.coverPath)
        assertArrayEquals(cover, File(game.coverPath).readBytes())
        // Entries under PSP/ in the zip are placed in the PSP folder of external files.
        assertEquals("mod", File(app.getExternalFilesDir(null), "PSP/TEXTURES/mod.txt").readText())
        // A finished download leaves the download list.
        assertNull(dl(1))
    }

    @Test
    fun failedCoverStillDownloadsGame() {
        start()
        val s = serve("/game.zip" to TestServer.bytes(GAME_ZIP), "/missing.png" to TestServer.bytes(ByteArray(0), 404))
        // A cover that returns 404 and a cover link that is not a URL both still install the game,
        // leaving coverPath empty.
        download(2, s.url("/game.zip"), s.url("/missing.png"))
        download(3, s.url("/game.zip"), "not a url")
        for (id in 2..3) {
            waitGame(id)
            assertEquals(File(gameDir(id), "game.iso").absolutePath, game(id)!!.directory)
            assertEquals("", game(id)!!.coverPath)
        }
    }

    @Test
    fun pauseKeepsDownloadAndResumeAsksForTheRest() {
        start()
        val ranges = CopyOnWriteArrayList<String>()
        val s = slowServer(ranges)
        download(5, s.url("/big.zip"), "")
        val zip = File(gameDir(5), "game.zip")
        // Pauses once more than 1 MiB is saved. Because the first burst is 1.5 MiB, the saved
        // length is somewhere above 1 MiB.
        waitFor("over 1 MiB saved", 30_000) { zip.length() > MIB }
        neo.pause(5)
        waitStatus(5, DownloadStatus.PAUSED)
        neo.resume(5)
        runWork(5)
        waitGame(5)
        // The one Range request starts exactly at 1 MiB, and the assembled ISO still matches byte
        // for byte.
        assertEquals(listOf("bytes=$MIB-"), ranges)
        assertArrayEquals(BIG_ISO, File(game(5)!!.directory).readBytes())
    }

    @Test
    fun cancelRemovesDownloadAndFolder() {
        start()
        download(6, slowServer().url("/big.zip"), "")
        waitStatus(6, DownloadStatus.SAVING)
        // Cancels during SAVING. The entry and the folder are removed later, so the test waits for
        // both.
        neo.cancel(6)
        waitFor("download 6 removed with its folder", 30_000) { dl(6) == null && !gameDir(6).exists() }
    }

    @Test
    fun getDataHoldsDownloadsAndLibrary() {
        // Seeds a download paused at 40 percent and a finished game, as saved JSON.
        seed(mapOf(4 to GameDownload(4, 4, "http://127.0.0.1/g.zip", "Paused", "/g/game.zip", DownloadStatus.PAUSED, 40)),
            mapOf(1 to GameData(1, "Done", "/g/game.iso", "/g/cover.png")))
        start()
        val promise = TestPromise()
        neo.getData(promise)
        // getData resolves a single JSON string with downloads and library maps keyed by id.
        val data = JSONObject(promise.value as String)
        val download = data.getJSONObject("downloads").getJSONObject("4")
        assertEquals("PAUSED", download.getString("status"))
        assertEquals(40, download.getInt("progress"))
        assertEquals("/g/game.iso", data.getJSONObject("library").getJSONObject("1").getString("directory"))
    }

    @Test
    fun uninstallRemovesFolderAndLibraryEntry() {
        val iso = File(gameDir(8), "game.iso")
        // An installed game is seeded, with its ISO on disk, before start.
        seed(library = mapOf(8 to GameData(8, "Installed", iso.absolutePath, "")))
        iso.parentFile!!.mkdirs()
        iso.writeText("iso")
        start()
        neo.uninstall(8)
        waitFor("game 8 uninstalled", 30_000) { game(8) == null && !gameDir(8).exists() }
    }

    @Test
    fun httpErrorAndZipWithoutIsoEndInErrorAndRetryInstalls() {
        start()
        var failing = true
        // While failing is true, the handler answers 500 with one byte. Afterwards it sends
        // GAME_ZIP.
        val s = serve("/fail.zip" to { ex -> TestServer.bytes(if (failing) ByteArray(1) else GAME_ZIP, if (failing) 500 else 200)(ex) },
            "/noiso.zip" to TestServer.bytes(zipOf("readme.txt" to "x".toByteArray())))
        download(9, s.url("/fail.zip"), "")
        download(10, s.url("/noiso.zip"), "")
        waitStatus(9, DownloadStatus.ERROR)
        waitStatus(10, DownloadStatus.ERROR)
        // Failed downloads never enter the library.
        assertNull(game(9))
        assertNull(game(10))

        failing = false
        // retry queues new work for the same id, and that work now receives the zip.
        neo.retry(9)
        runWork(9)
        waitGame(9)
    }

    @Test
    fun finishedLegacyGameIsMigratedIntoLibrary() {
        // Two legacy entries in DownloadStorage: one DONE and one still SALVANDO.
        val legacy = mapOf(
            "game_7" to LibraryGame("game_7", "u", "Legacy", "/old/game.zip", "/old/game.iso", "/old/cover.png", DStatus.DONE, lastSession = 5),
            "game_8" to LibraryGame("game_8", "u", "Unfinished", "/old/game.zip", status = DStatus.SALVANDO))
        val prefs = app.getSharedPreferences("DownloadStorage", 0)
        prefs.edit().putString("downloads", Gson().toJson(legacy)).commit()
        start()
        // The DONE game moves into the library under the number taken from game_7, keeping its
        // paths and lastSession.
        assertEquals(GameData(7, "Legacy", "/old/game.iso", "/old/cover.png", 5), game(7))
        assertNull(game(8))
        // The unfinished game is not migrated, and it is also removed from the legacy store.
        assertFalse(prefs.getString("downloads", "")!!.contains("game_8"))
    }

    companion object {
        val SMALL_ISO = "PSP ISO".toByteArray()
        val GAME_ZIP = zipOf("game.iso" to SMALL_ISO, "PSP/" to ByteArray(0), "PSP/TEXTURES/mod.txt" to "mod".toByteArray())
        /**
         * 3 MiB of random bytes with a fixed seed, so BIG_ZIP stays about that size and the
         * byte-for-byte check after resume is meaningful.
         */
        val BIG_ISO = Random(7).nextBytes(3 * MIB)
        val BIG_ZIP = zipOf("game.iso" to BIG_ISO)
    }
}
