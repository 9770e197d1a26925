// Stand-in for the YoloFit cloud-functions backend and for the Firebase Auth, Firestore and
// Storage services behind it: a small HTTP server on this machine with in-memory state. It serves
// the functions the app calls under their exact paths, plus the endpoints the stand-in Firebase
// clients (stubs/main) and the stand-in Google account picker talk to.
package com.zenritor.yolofit.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONObject

/** An error reply: a non-2xx status with {"message"} and, for the auth endpoints, {"code"}. */
class BackendError(val status: Int, message: String, val code: String? = null) : RuntimeException(message)

/** One request as the handlers see it. */
class BackendRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val bytes: ByteArray
) {
    val json: JSONObject by lazy {
        val text = String(bytes, Charsets.UTF_8)
        if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse {
            throw BackendError(400, "Request body is not JSON")
        }
    }

    fun bearerToken(): String? =
        headers["authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
}

/** A reply: JSON, or bytes with their content type. */
class BackendReply(val status: Int, val body: ByteArray, val contentType: String) {
    companion object {
        fun json(value: JSONObject, status: Int = 200) =
            BackendReply(status, value.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

        fun text(value: String, status: Int = 200) =
            BackendReply(status, value.toByteArray(Charsets.UTF_8), "text/plain; charset=utf-8")
    }
}

class StandInBackend private constructor(private val server: HttpServer, val baseUrl: String) {
    private val state = BackendState(baseUrl)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val request = BackendRequest(
                method = exchange.requestMethod.uppercase(),
                path = uri.rawPath.trim('/').let { URLDecoder.decode(it, "UTF-8") },
                query = parseQuery(uri.rawQuery),
                headers = exchange.requestHeaders.entries.associate { (key, values) -> key.lowercase() to values.first() },
                bytes = exchange.requestBody.readBytes()
            )
            state.route(request)
        } catch (error: BackendError) {
            val body = JSONObject().put("message", error.message).putOpt("code", error.code)
            BackendReply.json(body, error.status)
        } catch (error: Exception) {
            BackendReply.json(JSONObject().put("message", error.message ?: error.toString()), 500)
        }
        try {
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        } catch (_: IOException) {
            // The client went away; nothing to tell it.
        } finally {
            exchange.close()
        }
    }

    fun stop() {
        server.stop(0)
        synchronized(StandInBackend::class.java) { if (running === this) running = null }
    }

    companion object {
        const val SERVICE_NAME = "yolofit-stand-in-backend"

        @Volatile
        private var running: StandInBackend? = null

        /**
         * Starts the server on the host and port of [baseUrl] (the app's backend_base_url), once.
         * If the port is already served by this stand-in (another class loader of the same JVM,
         * or another process), that server is used and this returns normally.
         */
        @JvmStatic
        fun ensureStarted(baseUrl: String) {
            synchronized(StandInBackend::class.java) {
                if (running != null) return
                val url = URL(baseUrl)
                val port = if (url.port == -1) url.defaultPort else url.port
                val server = try {
                    HttpServer.create(InetSocketAddress(url.host, port), 64)
                } catch (error: BindException) {
                    if (isServed(baseUrl)) return
                    throw IllegalStateException("Port $port is in use by something else than $SERVICE_NAME", error)
                }
                val backend = StandInBackend(server, baseUrl.trimEnd('/'))
                server.createContext("/") { backend.handle(it) }
                // Daemon workers, so a test JVM is never kept alive by the server; long polls from
                // the Firestore stand-in each hold one worker, so the pool grows as needed.
                server.executor = Executors.newCachedThreadPool { task ->
                    Thread(task, "stand-in-backend").apply { isDaemon = true }
                }
                server.start()
                running = backend
            }
        }

        private fun isServed(baseUrl: String): Boolean = try {
            val connection = URL("${baseUrl.trimEnd('/')}/health").openConnection() as HttpURLConnection
            connection.connectTimeout = 2000
            connection.readTimeout = 2000
            val text = connection.inputStream.use { String(it.readBytes()) }
            JSONObject(text).optString("service") == SERVICE_NAME
        } catch (_: Exception) {
            false
        }

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                val key = pair.substringBefore('=')
                val value = pair.substringAfter('=', "")
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }

        /** Runs the server on its own, e.g. `StandInBackend http://127.0.0.1:8765`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val baseUrl = args.firstOrNull() ?: "http://127.0.0.1:8765"
            ensureStarted(baseUrl)
            println("$SERVICE_NAME serving $baseUrl")
            Thread.currentThread().join()
        }
    }
}
