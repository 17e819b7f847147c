/*
 * Tests the Downloader module end to end against a loopback server. Each test seeds or starts a
 * game by id, polls Downloader.appdata.storage until the entry reaches a DStatus, and then checks
 * the files in the game's folder. The server offers a good zip, a zip without an ISO, an HTTP 404,
 * a body that is not a zip, a truncated body, and a slow body whose first request stalls until the
 * gate opens. Further tests cover cancel, recovery of old games, the zero-percent notification
 * text, and statuses after a restart.
 */
package com.minetix.modules

import android.app.Notification
import android.app.NotificationManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.minetix.TestPromise
import com.minetix.TestServer
import com.minetix.Utils
import com.minetix.downloader.DStatus
import com.minetix.downloader.DStatus.*
import com.minetix.downloader.LibraryGame
import com.minetix.downloader.listeners.progress
import com.minetix.downloader.managers.FetchTonyodev2Manager
import com.minetix.startModules
import com.minetix.waitFor
import com.minetix.zipOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    /**
     * The zip holds 64 KiB of random bytes with a fixed seed, so the archive is far larger than
     * the 1000 bytes that the cut and slow handlers send before stopping.
     */
    private val zip = zipOf("GAME.iso" to ByteArray(64 * 1024).also { Random(1).nextBytes(it) })
    /**
     * Holds the first /slow.zip request open. tearDown opens the gate so the stalled handler
     * thread can finish.
     */
    private val gate = CountDownLatch(1)
    /**
     * Counts /slow.zip requests. Only the first stalls, and later requests get the whole zip, so a
     * resumed download can finish.
     */
    private val hits = AtomicInteger()
    private val server = TestServer(mapOf(
        "/game.zip" to TestServer.bytes(zip),
        "/noiso.zip" to TestServer.bytes(zipOf("docs/" to ByteArray(0), "docs/readme.txt" to "x".toByteArray())),
        "/cover.png" to TestServer.bytes(ByteArray(16)),
        "/missing.zip" to TestServer.bytes("not found".toByteArray(), 404),
        "/notzip.zip" to TestServer.bytes("not a zip".toByteArray()),
        // Promises the whole zip, sends a part and closes the connection
        "/cut.zip" to { ex -> ex.sendResponseHeaders(200, zip.size.toLong()); ex.responseBody.write(zip, 0, 1000) },
        // The first request sends a part of the zip and then stalls; later ones send it all
        "/slow.zip" to { ex ->
            if (hits.getAndIncrement() > 0) TestServer.bytes(zip)(ex) else {
                // Announces the full length so the client keeps waiting for more after these 1000
                // bytes.
                ex.sendResponseHeaders(200, zip.size.toLong())
                ex.responseBody.write(zip, 0, 1000)
                // flush pushes the partial bytes out, letting the client save them and reach
                // SALVANDO before the test pauses it.
                ex.responseBody.flush()
                gate.await(30, TimeUnit.SECONDS)
            }
        }
    ))
    private lateinit var dl: Downloader
    /**
     * A getter, so each use reads the storage that appdata currently holds, including after
     * startModules runs again.
     */
    private val storage get() = Downloader.appdata.storage

    @Before
    fun setUp() {
        // Each test gets fresh modules over the application that Robolectric creates for that
        // test.
        dl = startModules().second["Downloader"] as Downloader
    }

    @After
    fun tearDown() {
        gate.countDown()
        server.close()
    }

    /**
     * The expected place of an installed game's ISO: GAME.iso, the only entry of the served zip,
     * inside the game's folder.
     */
    private fun iso(id: String) = "${Utils.getGameFolder(id)}/GAME.iso"

    private fun gameJson(id: String, link: String) =
        """{"id":"$id","title":"T","link":"$link","cover":"${server.url("/cover.png")}"}"""

    /**
     * Writes a library entry directly with the given link and status, ERRO by default, and saves
     * it, as if it were left by an earlier run. This gives resume and recover something to
     * restart.
     */
    private fun seed(id: String, path: String, status: DStatus = ERRO) {
        storage[id] = LibraryGame(id, server.url(path), "T", "", status = status)
        Downloader.appdata.save()
    }

    private fun waitStatus(id: String, status: DStatus) =
        waitFor("$id $status", 30_000) { storage[id]?.status == status }

    /**
     * Checks that the path points at the extracted ISO and that the file exists, not only that the
     * status is DONE.
     */
    private fun assertInstalled(id: String) {
        waitStatus(id, DONE)
        assertEquals(iso(id), storage[id]!!.path)
        assertTrue(File(iso(id)).isFile)
    }

    @Test
    fun downloadFileInstallsTheIso() {
        val promise = TestPromise()
        // The promise resolves with storage JSON keyed by game id. The test checks it before
        // waiting for the install to finish.
        dl.downloadFile(gameJson("game_12", server.url("/game.zip")), promise)
        waitFor("downloadFile's answer") { promise.settled }
        assertTrue(Gson().fromJson(promise.value as String, JsonObject::class.java).has("game_12"))
        assertInstalled("game_12")
        val list = TestPromise().also { dl.getStorageList(it) }
        val stored = Gson().fromJson(list.value as String, JsonObject::class.java).getAsJsonObject("game_12")
        assertEquals("DONE", stored["status"].asString)
        assertEquals(iso("game_12"), stored["path"].asString)

        // downloadPremium takes the same JSON and must end the same way.
        dl.downloadPremium(gameJson("game_13", server.url("/game.zip")), TestPromise())
        assertInstalled("game_13")
    }

    @Test
    fun resumeOfAGameFetchDoesNotKnowDownloadsItAgain() {
        seed("game_7", "/game.zip")
        // No transfer is running for this entry, so resume downloads the game again from its
        // stored link.
        dl.resume("game_7", TestPromise())
        assertInstalled("game_7")
    }

    @Test
    fun pauseHoldsAFetchDownloadAndResumeFinishesIt() {
        seed("game_3", "/slow.zip")
        dl.resume("game_3", TestPromise())
        // The test pauses only after bytes have arrived, so the pause has a partial zip to keep.
        waitStatus("game_3", SALVANDO)
        dl.pause("game_3")
        waitStatus("game_3", PAUSADO)
        // The kept zip is smaller than the full one, which shows that the first transfer stopped
        // partway.
        assertTrue(File(Utils.getGameFolder("game_3"), "slow.zip").length() < zip.size)
        dl.resume("game_3", TestPromise())
        assertInstalled("game_3")
        // Two requests in total: the stalled first one and the one made after resume.
        assertEquals(2, hits.get())
    }

    @Test
    fun recoverRestartsAKnownGameAndRejectsAnUnknownOne() {
        seed("game_4", "/game.zip")
        val promise = TestPromise()
        dl.recover("game_4", promise)
        // recover answers at once with text that names the game, and then downloads it.
        assertTrue((promise.value as String).contains("game_4"))
        assertInstalled("game_4")

        val unknown = TestPromise()
        dl.recover("game_99", unknown)
        // An unknown id is rejected with the code Error, and no entry is created for it.
        assertEquals("Error", unknown.code)
        assertNull(storage["game_99"])
    }

    @Test
    fun cancelStopsTheDownloadAndDeletesTheFolderAndTheEntry() {
        seed("game_5", "/slow.zip")
        dl.resume("game_5", TestPromise())
        waitStatus("game_5", SALVANDO)
        dl.cancel("game_5")
        // cancel removes the entry before it returns. The Fetch manager drops its own record
        // later, which is why the last line waits.
        assertNull(storage["game_5"])
        assertFalse(File(Utils.zips, "game_5").exists())
        waitFor("Fetch to drop game_5") { FetchTonyodev2Manager.downloadList.values.none { it.id == "game_5" } }
    }

    @Test
    fun oldGameRecoverAddsOnlyAGameWhosePathExists() {
        val path = File(Utils.zips, "OLD.iso").apply { writeText("iso") }.absolutePath
        // oldGameRecover takes JSON shaped like OldGame, with a path instead of a link.
        dl.oldGameRecover("""{"id":"old_1","title":"T","path":"$path","cover":""}""")
        dl.oldGameRecover("""{"id":"old_2","title":"T","path":"$path.gone","cover":""}""")
        assertEquals(DONE, storage["old_1"]!!.status)
        assertEquals(path, storage["old_1"]!!.path)
        // An old game whose path does not exist is not added.
        assertNull(storage["old_2"])
    }

    @Test
    fun unreachableLinkHttpErrorCutTransferAndBadZipsEndInError() {
        // Binds a free loopback port and closes it at once, so nothing listens there and the
        // connection is refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        dl.downloadFile(gameJson("game_8", "http://127.0.0.1:$port/game.zip"), TestPromise())
        dl.downloadFile(gameJson("game_9", server.url("/noiso.zip")), TestPromise())
        dl.downloadFile(gameJson("game_10", server.url("/missing.zip")), TestPromise())
        dl.downloadFile(gameJson("game_11", server.url("/cut.zip")), TestPromise())
        dl.downloadFile(gameJson("game_14", server.url("/notzip.zip")), TestPromise())
        // All five downloads run together, and each must end in ERRO.
        listOf("game_8", "game_9", "game_10", "game_11", "game_14").forEach { waitStatus(it, ERRO) }
        // For the zip without an ISO, path is left pointing at the zip itself.
        assertEquals(storage["game_9"]!!.zipPath, storage["game_9"]!!.path)
        // The error page is not kept as the game's zip
        assertFalse(File(Utils.getGameFolder("game_10"), "game.zip").exists())
    }

    @Test
    fun progressAtZeroPercentShowsNoTimeEstimate() {
        seed("game_15", "/game.zip", SALVANDO)
        // Calls the progress listener directly at 0.0 percent. The notification is then looked up
        // under id 15, the number in game_15, and shows only the estimating text.
        progress("game_15", 0.0, 60_000L, 15L)
        val shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(15)
        assertEquals("Estimando... (0%)", shown.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun restartMarksDownloadsInProgressAsInterrupted() {
        // Statuses that mean work was under way when the app stopped.
        val busy = setOf(SALVANDO, INSTALAR, INSTALANDO, INICIANDO, AGUARDANDO, RECUPERANDO)
        // Seeds one game per DStatus, with an id built from the status name.
        DStatus.values().forEach { seed("game_$it", "/game.zip", it) }
        // A second startModules acts as an app restart that reloads the saved storage.
        startModules()
        // Busy statuses must come back as INTERROMPIDO, and every other status must be kept.
        DStatus.values().forEach { assertEquals(if (it in busy) INTERROMPIDO else it, storage["game_$it"]!!.status) }
    }
}
