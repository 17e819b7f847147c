/*
 * Robolectric tests that drive SaveDataModule through TestPromise callbacks. Each test takes the
 * module from a fresh startModules call, writes save files under the app's external "PSP" folder,
 * and asserts the value, code or message the promise ends with.
 */
package com.minetix.modules

import com.minetix.TestPromise
import com.minetix.startModules
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveDataModuleTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val psp get() = File(app.getExternalFilesDir(null), "PSP")
    private lateinit var module: SaveDataModule

    @Before
    fun setUp() {
        module = startModules().second["SaveDataModule"] as SaveDataModule
    }

    /**
     * Runs block on a new TestPromise and returns it, so an assertion can read how the module
     * settled it.
     */
    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block)

    @Test
    fun packThenUnpackBringsTheSavesBack() {
        // Unpack before any pack finds no savedata.zip and rejects with this message.
        assertEquals("Arquivo de save não foi salvo corretamente!", call { module.unpack(it) }.message)
        File(psp, "SAVEDATA/ULUS1").mkdirs()
        File(psp, "SAVEDATA/ULUS1/DATA.BIN").writeText("save")
        assertEquals(File(app.filesDir, "savedata.zip").absolutePath, call { module.pack(it) }.value)
        // Unpack resolves with filesDir, where the archive's "PSP/SAVEDATA/..." entries are
        // extracted.
        assertEquals(app.filesDir.absolutePath, call { module.unpack(it) }.value)
        assertEquals("save", File(app.filesDir, "PSP/SAVEDATA/ULUS1/DATA.BIN").readText())
    }

    @Test
    fun packWithoutSavesAndUnpackOfABrokenZipReject() {
        // With no SAVEDATA files written, pack rejects with code "Erro".
        assertEquals("Erro", call { module.pack(it) }.code)
        File(app.filesDir, "savedata.zip").writeText("not a zip")
        assertEquals("Erro", call { module.unpack(it) }.code)
    }

    @Test
    fun foldersResolveTheirPaths() {
        assertEquals(psp.absolutePath, call { module.pspFolder(it) }.value)
        assertEquals(app.cacheDir.absolutePath, call { module.cacheFolder(it) }.value)
    }
}
