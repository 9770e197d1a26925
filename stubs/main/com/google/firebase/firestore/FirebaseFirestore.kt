// Stand-in for Cloud Firestore's client (firebase-firestore), with only the members the app calls:
// collection(...).document(...).addSnapshotListener on the user documents the stand-in backend
// server holds. The listener long-polls the server's change counter for the document on a
// background thread and delivers each new version on the main thread, the first one at once.
package com.google.firebase.firestore

import com.google.firebase.BackendCallException
import com.google.firebase.FirebaseApp
import com.google.firebase.StandInBackendCall
import com.google.firebase.auth.FirebaseAuth
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFirestore private constructor(private val app: FirebaseApp) {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val registration = PollingRegistration()
        thread(name = "firestore-listener", isDaemon = true) {
            var version = -1L
            while (registration.active && FirebaseApp.isCurrent(app)) {
                val token = FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.result?.token
                try {
                    if (token == null) throw FirebaseFirestoreException("Missing or insufficient permissions.")
                    val reply = StandInBackendCall.request(
                        app.backendUrl, "firestore/$path?afterVersion=$version&waitMs=15000", null, "", token, 30_000
                    )
                    if (reply.getLong("version") == version) continue
                    version = reply.getLong("version")
                    val snapshot = DocumentSnapshot(reply.optJSONObject("data")?.let(::toMap))
                    StandInBackendCall.runOnMain {
                        if (registration.active && FirebaseApp.isCurrent(app)) listener.onEvent(snapshot, null)
                    }
                } catch (error: Exception) {
                    // Firestore keeps a listener alive while offline and serves cached data; here
                    // any failed request, network ones included, reports an error and ends the
                    // listener.
                    val failure = error as? FirebaseFirestoreException
                        ?: FirebaseFirestoreException((error as? BackendCallException)?.message ?: "Failed to get document because the client is offline.")
                    StandInBackendCall.runOnMain {
                        if (registration.active && FirebaseApp.isCurrent(app)) listener.onEvent(null, failure)
                    }
                    registration.remove()
                }
            }
        }
        return registration
    }

    private class PollingRegistration : ListenerRegistration {
        @Volatile
        var active = true

        override fun remove() {
            active = false
        }
    }

    companion object {
        private var instance: FirebaseFirestore? = null

        @JvmStatic
        fun getInstance(): FirebaseFirestore = synchronized(this) {
            val app = FirebaseApp.getInstance()
            instance?.takeIf { it.app === app } ?: FirebaseFirestore(app).also { instance = it }
        }

        /** Firestore's types: maps, lists, Long for whole numbers, Double, String, Boolean. */
        private fun toMap(json: JSONObject): Map<String, Any> =
            json.keys().asSequence().mapNotNull { key -> toValue(json.get(key))?.let { key to it } }.toMap()

        private fun toValue(value: Any?): Any? = when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> toMap(value)
            is JSONArray -> (0 until value.length()).mapNotNull { toValue(value.get(it)) }
            is Int -> value.toLong()
            is Float -> value.toDouble()
            else -> value
        }

        internal fun encode(segment: String): String = URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    /**
     * Firestore reads slashes in documentPath as nested segments; here the whole documentPath is
     * encoded as one segment, so a slash becomes %2F.
     */
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/${FirebaseFirestore.encode(documentPath)}")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration = firestore.listen(path, listener)
}

/** data is null when the document does not exist. */
class DocumentSnapshot internal constructor(val data: Map<String, Any>?)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

/**
 * Firestore's exception also carries a Code such as PERMISSION_DENIED and extends
 * FirebaseException; this one holds only a message.
 */
class FirebaseFirestoreException(message: String) : Exception(message)
