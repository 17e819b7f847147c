/*
 * Shared helpers for the Robolectric tests. startModules builds the app's native modules the way
 * React Native would, and TestPromise records how a module settled a call. waitFor drives the main
 * looper until a condition holds. zipOf and TestServer supply zip bytes and a loopback HTTP server
 * to download them from. A typical test starts the modules, calls a method with a TestPromise,
 * serves content through TestServer, and then waits on settled or on stored state.
 */
package com.minetix

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A Promise of the test's own: what the module resolved or rejected. */
class TestPromise : Promise {
    /**
     * These fields are volatile because modules may settle the promise from a worker thread while
     * the test thread polls them in waitFor.
     */
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null
    /**
     * resolve and every reject overload set this flag, so waitFor can stop on it whether the call
     * succeeded or failed. After a rejection, value stays null.
     */
    @Volatile var settled = false

    override fun resolve(value: Any?) { this.value = value; settled = true }
    /**
     * Every reject overload funnels into this method, and userInfo is always ignored. Overloads
     * that take only a Throwable keep the Throwable's message, which may be null.
     */
    private fun rejected(code: String?, message: String?) { this.code = code; this.message = message; settled = true }
    override fun reject(code: String, message: String?) = rejected(code, message)
    override fun reject(code: String, throwable: Throwable?) = rejected(code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = rejected(code, message)
    /**
     * Rejections made without a code leave code null, so a test checking code only sees overloads
     * that pass one.
     */
    override fun reject(throwable: Throwable) = rejected(null, throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = rejected(null, throwable.message)
    override fun reject(code: String, userInfo: WritableMap) = rejected(code, null)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap?) = rejected(code, throwable?.message)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = rejected(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = rejected(code, message)
    @Deprecated("") override fun reject(message: String) = rejected(null, message)
}

/** Does React Native's part: the app's context and the modules its package creates, by name. */
fun startModules(): Pair<ReactApplicationContext, Map<String, Any>> {
    // Throws ClassCastException if Robolectric built some other Application class.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val context = ReactApplicationContext(app)
    // Modules are keyed by their getName, the same names the JavaScript side uses. If two modules
    // share a name, associateBy keeps the last one.
    val modules = MinetixPackage().createNativeModules(context).associateBy { it.name }
    return context to modules
}

/** Runs the main looper until the condition holds, failing after the timeout. */
fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The deadline uses wall-clock time, and the condition is checked after every idle.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Runs main-thread work that is queued but held back by Robolectric's paused looper, such
        // as Handler callbacks, before each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The short sleep lets background threads, such as downloads and HTTP handlers, make
        // progress between checks.
        Thread.sleep(20)
    }
    // fail throws an AssertionError, so the calling test stops here.
    fail("Timed out waiting for $what")
}

/** A zip in memory: entry name to content; names ending in / are folders. */
fun zipOf(vararg entries: Pair<String, ByteArray>): ByteArray {
    val bytes = ByteArrayOutputStream()
    // Closing the ZipOutputStream writes the central directory, so the bytes are only read after
    // use returns.
    ZipOutputStream(bytes).use { zip ->
        for ((name, content) in entries) {
            // Entries keep the given order. A name ending in / with empty content becomes a folder
            // entry.
            zip.putNextEntry(ZipEntry(name))
            zip.write(content)
            zip.closeEntry()
        }
    }
    return bytes.toByteArray()
}

/** A local HTTP server on the loopback; each path answers with its handler. */
class TestServer(handlers: Map<String, (HttpExchange) -> Unit>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url reads back. A backlog of 0 means the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        // exchange.use closes the exchange after the handler returns, which ends the response even
        // when fewer bytes were written than were announced.
        for ((path, handler) in handlers) server.createContext(path) { exchange -> exchange.use(handler) }
        // A cached thread pool lets one handler block, as the stalled download does, without
        // holding up other requests.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * stop(0) closes the server at once without waiting for running exchanges.
     */
    override fun close() = server.stop(0)

    companion object {
        // Announces the exact length and then writes the body. A non-200 status, such as 404,
        // still sends the content as its body.
        fun bytes(content: ByteArray, status: Int = 200): (HttpExchange) -> Unit = { exchange ->
            exchange.sendResponseHeaders(status, content.size.toLong())
            exchange.responseBody.write(content)
        }
    }
}
