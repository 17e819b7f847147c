/*
 * Tests the Emulator module with a Robolectric Activity registered as the React host. Starting a
 * game launches PpssppActivity with the ISO path in the Args extra. Settings, reinstall, mod
 * reinstall, cover saving and uninstall are checked through the files under filesDir/zips and
 * through shared preferences. Games are registered in the legacy Downloader.appdata storage with
 * legacy(), and for start also in the StaticStorage library, because start records lastSession in
 * both. The closed-event test replaces the JavaScript bridge with proxy fakes so that emitted
 * events can be recorded.
 */
package com.minetix.modules

import android.app.Activity
import android.graphics.Bitmap
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.soloader.SoLoader
import com.minetix.TestPromise
import com.minetix.TestServer
import com.minetix.downloader.DStatus
import com.minetix.downloader.LibraryGame
import com.minetix.neo.StaticStorage
import com.minetix.neo.utils.GameData
import com.minetix.startModules
import com.minetix.waitFor
import com.minetix.zipOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.ppsspp.ppsspp.PpssppActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * The intent extra through which PpssppActivity receives its arguments.
 */
private const val ARGS = "org.ppsspp.ppsspp.Args"

@RunWith(RobolectricTestRunner::class)
class EmulatorTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var context: ReactApplicationContext
    private lateinit var emulator: Emulator
    /**
     * A real, started Activity, so its shadow records startActivityForResult calls.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        val (ctx, modules) = startModules()
        context = ctx
        emulator = modules["Emulator"] as Emulator
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Makes the activity the module's current activity. start rejects the call when there is
        // none.
        context.onHostResume(activity)
    }

    /**
     * Each game's folder under filesDir/zips, named with the full id string.
     */
    private fun dir(id: String) = File(app.filesDir, "zips/$id")
    private fun file(parent: File, name: String, text: String = "x") =
        File(parent, name).apply { parentFile!!.mkdirs(); writeText(text) }
    /**
     * Registers a legacy entry with an empty link and the given zip path, so the module finds the
     * game by id. The entry is returned so a test can see the changes the module makes to it.
     */
    private fun legacy(id: String, zip: String = "") = LibraryGame(id, "", "Game", zip).also { Downloader.appdata.storage[id] = it }
    /**
     * Runs a module call with a new promise and returns that promise. This only suits calls that
     * settle before they return.
     */
    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block)
    /**
     * Joins every value in a preferences file into one string, so a test can search the stored
     * JSON with contains.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, 0).all.values.joinToString()
    /**
     * Takes the next activity started for a result, or null when none was started.
     */
    private fun started() = shadowOf(activity).nextStartedActivityForResult

    @Test
    fun startRunsTheIsoAndRecordsTheSession() {
        // start launches the .iso file it finds in the game's folder.
        val iso = file(dir("game_7"), "game.iso").absolutePath
        val old = legacy("game_7")
        // A neo library entry with the numeric id 7 for the same game, whose directory is the
        // game's folder.
        val neo = GameData(7, "Game", dir("game_7").path, "").also { StaticStorage.get().library[7] = it }
        assertEquals(true, call { emulator.start("game_7", it) }.value)
        val result = started()
        // 1001 is the request code whose result emits onEmulatorClosed, as
        // emulatorResultEmitsClosed checks.
        assertEquals(1001, result.requestCode)
        assertEquals(PpssppActivity::class.java.name, result.intent.component!!.className)
        // Args is the ISO's absolute path followed by -d.
        assertEquals("$iso -d", result.intent.getStringExtra(ARGS))
        // Both preference files hold the session time that start recorded.
        assertTrue(prefs("DownloadStorage").contains("\"lastSession\":${old.lastSession!!}"))
        assertTrue(neo.lastSession > 0 && prefs("NeoStorage").contains("\"lastSession\":${neo.lastSession}"))

        File(dir("game_7"), "PSP").mkdirs()
        emulator.start("game_7", TestPromise())
        // A PSP folder in the game's folder adds --mod between the path and -d.
        assertEquals("$iso --mod -d", started().intent.getStringExtra(ARGS))
    }

    @Test
    fun startRejectsWithoutIsoOrActivity() {
        // A folder with no ISO rejects the call with this message.
        assertEquals("ISO não foi encontrada!", call { emulator.start("game_8", it) }.message)
        // Adds a .cso image so that the next call gets past the image check and fails on the
        // missing activity instead.
        file(dir("game_8"), "game.cso")
        context.onHostDestroy()
        assertEquals("NO_ACTIVITY", call { emulator.start("game_8", it) }.code)
        // Neither call started an activity.
        assertNull(started())
    }

    @Test
    fun startSettingsOpensTheGameSettings() {
        // The settings screen needs no ISO, and it is started through the application rather than
        // the activity.
        assertEquals(true, call { emulator.startSettings("game_7", it) }.value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PpssppActivity::class.java.name, intent.component!!.className)
        assertEquals("--gamesettings", intent.getStringExtra(ARGS))
    }

    @Test
    fun reinstallUnzipsTheKeptZip() {
        // The kept zip holds a one-byte game.iso.
        val zip = File(dir("game_3"), "game.zip").apply { parentFile!!.mkdirs(); writeBytes(zipOf("game.iso" to byteArrayOf(1))) }
        val game = legacy("game_3", zip.path)
        val p = call { emulator.reinstallGame("game_3", it) }
        // Reinstalling extracts in the background, so the test waits for the promise to settle.
        waitFor("reinstall", 30_000) { p.settled }
        assertEquals("Sucesso!", p.value)
        // The module updates the same LibraryGame object that legacy registered.
        assertEquals(File(dir("game_3"), "game.iso").absolutePath, game.path)
        assertEquals(DStatus.DONE, game.status)
    }

    @Test
    fun reinstallRejectsAMissingZipOrOneWithoutIso() {
        val zip = File(dir("game_4"), "game.zip")
        val game = legacy("game_4", zip.path)
        // A missing zip rejects the call at once with the code Erro.
        assertEquals("Erro", call { emulator.reinstallGame("game_4", it) }.code)
        zip.apply { parentFile!!.mkdirs(); writeBytes(zipOf("readme.txt" to byteArrayOf(1))) }
        val p = call { emulator.reinstallGame("game_4", it) }
        waitFor("reinstall", 30_000) { p.settled }
        assertEquals("Erro", p.code)
        // A zip without an ISO also rejects the call, after the background work, and marks the
        // game ERRO.
        assertEquals(DStatus.ERRO, game.status)
    }

    @Test
    fun resinstallModCopiesTheGameFolderIntoPsp() {
        // A save file in the game's folder that must be copied into the PSP folder of external
        // files.
        file(dir("game_5"), "SAVEDATA/ULUS1/DATA.BIN", "save")
        file(dir("game_5"), "SYSTEM/ppsspp.ini")
        assertEquals("Sucesso", call { emulator.resinstallMod("game_5", it) }.value)
        val psp = File(app.getExternalFilesDir(null), "PSP")
        assertEquals("save", File(psp, "SAVEDATA/ULUS1/DATA.BIN").readText())
        // Unlike SAVEDATA, the SYSTEM/ppsspp.ini file is not copied.
        assertFalse(File(psp, "SYSTEM/ppsspp.ini").exists())
    }

    @Test
    fun saveCoverStoresTheImageInTheGameFolder() {
        // A real 4x4 PNG image. The saved cover is only checked to be non-empty.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val game = legacy("game_6")
        TestServer(mapOf("/cover.png" to TestServer.bytes(png))).use { server ->
            assertEquals("cover downloaded", call { emulator.saveCover("game_6", server.url("/cover.png"), it) }.value)
            waitFor("cover", 30_000) { game.coverPath.isNotEmpty() }
        }
        assertEquals(File(dir("game_6"), "cover.png").absolutePath, game.coverPath)
        assertTrue(File(game.coverPath).length() > 0)
    }

    @Test
    fun uninstallRemovesTheGameAndItsFolder() {
        legacy("game_9")
        file(dir("game_9"), "game.iso")
        // Uninstall removes the storage entry and deletes the whole game folder.
        assertEquals("Uninstalled", call { emulator.uninstall("game_9", it) }.value)
        assertFalse(Downloader.appdata.storage.containsKey("game_9"))
        assertFalse(dir("game_9").exists())
    }

    @Test
    fun emulatorResultEmitsClosed() {
        // Lets React Native classes load without their native libraries.
        SoLoader.setInTestMode()
        val events = mutableListOf<Pair<Any?, Any?>>()
        // Records the event name and payload of each emit call.
        val emitter = fake(RCTDeviceEventEmitter::class.java) { m, a -> if (m.name == "emit") events += a!![0] to a[1]; null }
        // A fake bridge whose getJSModule returns the recording emitter. Its other methods get the
        // default answers from fake.
        context.initializeWithInstance(fake(CatalystInstance::class.java) { m, _ -> if (m.name == "getJSModule") emitter else null } as CatalystInstance)
        Mockito.mockStatic(Arguments::class.java).use { args ->
            args.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
            // A different request code emits nothing.
            context.onActivityResult(activity, 1002, Activity.RESULT_OK, null)
            assertTrue(events.isEmpty())
            context.onActivityResult(activity, 1001, Activity.RESULT_OK, null)
        }
        // Request code 1001 emits exactly one event.
        val (name, map) = events.single()
        assertEquals("onEmulatorClosed", name)
        assertTrue((map as ReadableMap).getBoolean("closed"))
    }

    /**
     * Builds a dynamic proxy that implements type. answer is consulted first, and when it returns
     * null the proxy falls back to a default. Methods returning an interface get another fake,
     * primitive ones get their zero value, and all others get null.
     */
    private fun fake(type: Class<*>, answer: (Method, Array<Any?>?) -> Any? = { _, _ -> null }): Any =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
            answer(m, a) ?: when {
                m.returnType.isInterface -> fake(m.returnType)
                // void is excluded here because a void method must return null. The zero value is
                // read from a new one-element array of the primitive type.
                m.returnType.isPrimitive && m.returnType != Void.TYPE ->
                    java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(m.returnType, 1), 0)
                else -> null
            }
        }
}
