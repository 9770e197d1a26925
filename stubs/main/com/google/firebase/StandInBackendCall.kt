// Part of the stand-ins for the Firebase clients: how they reach the stand-in backend server. A
// request runs on a background thread; its Task completes on the main thread, as Firebase's do.
package com.google.firebase

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/** A non-2xx reply of the stand-in backend: its status, its error code if any, its message. */
internal class BackendCallException(val status: Int, val code: String?, message: String) : Exception(message)

internal object StandInBackendCall {
    private val executor = Executors.newCachedThreadPool { task ->
        Thread(task, "firebase-stand-in").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Sends the request on a background thread; onReply runs on the main thread and gives the result. */
    fun <T> call(
        app: FirebaseApp,
        path: String,
        body: JSONObject?,
        token: String?,
        mapError: (Exception) -> Exception,
        onReply: (JSONObject) -> T
    ): Task<T> = callBytes(app, path, body?.toString()?.toByteArray(), "application/json", token, mapError, onReply)

    fun <T> callBytes(
        app: FirebaseApp,
        path: String,
        bytes: ByteArray?,
        contentType: String,
        token: String?,
        mapError: (Exception) -> Exception,
        onReply: (JSONObject) -> T
    ): Task<T> {
        val source = TaskCompletionSource<T>()
        executor.execute {
            val reply = try {
                Result.success(request(app.backendUrl, path, bytes, contentType, token, 20_000))
            } catch (error: Exception) {
                Result.failure(error)
            }
            runOnMain {
                reply.fold(
                    onSuccess = { json ->
                        try {
                            source.setResult(onReply(json))
                        } catch (error: Exception) {
                            source.setException(mapError(error))
                        }
                    },
                    onFailure = { source.setException(mapError(it as Exception)) }
                )
            }
        }
        return source.task
    }

    fun runOnMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    /** One blocking request: a POST when there is a body, else a GET. */
    fun request(baseUrl: String, path: String, bytes: ByteArray?, contentType: String, token: String?, readTimeoutMs: Int): JSONObject {
        val connection = URL("$baseUrl/$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = readTimeoutMs
            connection.requestMethod = if (bytes != null) "POST" else "GET"
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (bytes != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            val json = try {
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (error: Exception) {
                throw IOException("Unexpected reply from $path: $text")
            }
            if (status !in 200..299) {
                throw BackendCallException(status, json.optString("code").takeIf { it.isNotBlank() }, json.optString("message", "Request failed ($status)"))
            }
            return json
        } finally {
            connection.disconnect()
        }
    }
}
