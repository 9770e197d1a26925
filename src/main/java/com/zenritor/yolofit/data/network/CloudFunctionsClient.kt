/*
 * Sends JSON requests to HTTP functions over HttpURLConnection on the IO dispatcher, optionally
 * with a Firebase ID token as bearer. callFunction gets the token once, builds a list of path
 * spellings with the given path first and variants from compatiblePaths after it, and tries each
 * through executeRequest until one succeeds. Only a 404 on a candidate that is not the last moves
 * on to the next one. Request bodies go from Kotlin maps and iterables to org.json values through
 * mapToJson and toJsonValue. Non-2xx responses become FunctionHttpException carrying the server's
 * "message" field, which callFunction rethrows as IllegalStateException.
 */
package com.zenritor.yolofit.data.network

import com.google.firebase.auth.FirebaseAuth
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CloudFunctionsClient(
    private val firebaseAuth: FirebaseAuth,
    private val baseUrl: String = "https://cloud-functions.example"
) {
    suspend fun callFunction(
        path: String,
        method: String = "POST",
        body: Map<String, Any?>? = null,
        requiresAuth: Boolean = true
    ): JSONObject = withContext(Dispatchers.IO) {
        // The token is fetched once, before the loop, so every candidate path reuses it; with
        // requiresAuth false no Authorization header is sent.
        val authToken = if (requiresAuth) getIdTokenOrThrow() else null
        // linkedSetOf keeps insertion order and drops duplicates, so the caller's path is always
        // tried first; for example, "get-plan" gives ["get-plan", "get.plan", "get_plan"].
        val pathCandidates = linkedSetOf(path)
            .apply { addAll(compatiblePaths(path)) }
            .toList()

        var lastError: Exception? = null
        for ((index, candidate) in pathCandidates.withIndex()) {
            try {
                return@withContext executeRequest(
                    path = candidate,
                    method = method,
                    body = body,
                    authToken = authToken
                )
            } catch (error: FunctionHttpException) {
                lastError = error
                // A 404 moves on to the next spelling of the path, unless this was the last one.
                val shouldRetryWithAlias = error.statusCode == 404 && index < pathCandidates.lastIndex
                if (!shouldRetryWithAlias) {
                    // Any status other than 404, or a 404 on the last candidate, ends the loop
                    // with the server's message text.
                    throw IllegalStateException(error.messageText)
                }
            } catch (error: Exception) {
                throw error
            }
        }

        throw IllegalStateException(lastError?.message ?: "Request failed")
    }

    private fun executeRequest(
        path: String,
        method: String,
        body: Map<String, Any?>?,
        authToken: String?
    ): JSONObject {
        // Trailing slashes on baseUrl are trimmed so that only one separator comes before path;
        // path itself is appended as given.
        val url = URL("${baseUrl.trimEnd('/')}/$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 15 s to connect and 20 s to read.
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            doInput = true
            // A body is written only for non-GET methods; a GET call given a body sends none.
            doOutput = body != null && method != "GET"
        }

        return try {
            if (!authToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $authToken")
            }

            if (body != null && method != "GET") {
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(mapToJson(body).toString())
                }
            }

            // Reading responseCode sends the request, after the writer above has been closed by
            // use.
            val code = connection.responseCode
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                // errorStream can be null; the stream?.let below then turns the response into an
                // empty string.
                connection.errorStream
            }

            val response = stream?.let { BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() } }.orEmpty()
            // A blank body gives an empty object, while non-JSON text makes JSONObject throw, and
            // that error is not retried under another path.
            val json = if (response.isBlank()) JSONObject() else JSONObject(response)

            if (code !in 200..299) {
                // An error body without "message", such as an empty 500 response, gives "Request
                // failed (500)".
                val message = json.optString("message", "Request failed ($code)")
                throw FunctionHttpException(code, message)
            }

            json
        } finally {
            // disconnect runs on success and on failure, after the body has been read.
            connection.disconnect()
        }
    }

    // Other spellings of the path with '-', '.' and '_' swapped for one another.
    private fun compatiblePaths(path: String): List<String> {
        // Each branch swaps a single separator kind; for example, "a.b_c" gives "a-b_c", "a_b_c",
        // "a.b-c" and "a.b.c".
        val variants = linkedSetOf<String>()
        if (path.contains('-')) {
            variants += path.replace("-", ".")
            variants += path.replace("-", "_")
        }
        if (path.contains('.')) {
            variants += path.replace(".", "-")
            variants += path.replace(".", "_")
        }
        if (path.contains('_')) {
            variants += path.replace("_", "-")
            variants += path.replace("_", ".")
        }
        variants.remove(path)
        return variants.toList()
    }

    private suspend fun getIdTokenOrThrow(): String {
        // With no signed-in user the call fails at once, before any network request.
        val user = firebaseAuth.currentUser ?: throw IllegalStateException("用户未登录")
        return suspendCancellableCoroutine { continuation ->
            user.getIdToken(false)
                .addOnSuccessListener { tokenResult ->
                    val token = tokenResult.token
                    // A successful task with a null or blank token is treated as a failure.
                    if (token.isNullOrBlank()) {
                        continuation.resumeWithException(IllegalStateException("获取 Token 失败"))
                    } else {
                        continuation.resume(token)
                    }
                }
                .addOnFailureListener { error ->
                    continuation.resumeWithException(error)
                }
        }
    }

    private fun mapToJson(map: Map<String, Any?>): JSONObject {
        val json = JSONObject()
        map.forEach { (key, value) ->
            json.put(key, toJsonValue(value))
        }
        return json
    }

    private fun toJsonValue(value: Any?): Any {
        return when (value) {
            // JSONObject.NULL keeps the key present with a JSON null value.
            null -> JSONObject.NULL
            is Map<*, *> -> {
                val nested = JSONObject()
                value.forEach { (nestedKey, nestedValue) ->
                    if (nestedKey is String) {
                        nested.put(nestedKey, toJsonValue(nestedValue))
                    }
                }
                nested
            }
            is Iterable<*> -> {
                val array = JSONArray()
                value.forEach { item ->
                    array.put(toJsonValue(item))
                }
                array
            }
            else -> value
        }
    }
}
