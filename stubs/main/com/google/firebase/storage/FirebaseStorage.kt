// Stand-in for Cloud Storage for Firebase's client (firebase-storage), with only the members the
// app calls: reference.child(path), putBytes and downloadUrl. The bytes are stored on the stand-in
// backend server, which serves them back at the download URL.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.BackendCallException
import com.google.firebase.FirebaseApp
import com.google.firebase.StandInBackendCall
import com.google.firebase.auth.FirebaseAuth
import java.net.URLEncoder
import org.json.JSONObject

class FirebaseStorage private constructor(private val app: FirebaseApp) {
    val reference: StorageReference
        get() = StorageReference(app, "")

    companion object {
        private var instance: FirebaseStorage? = null

        @JvmStatic
        fun getInstance(): FirebaseStorage = synchronized(this) {
            val app = FirebaseApp.getInstance()
            instance?.takeIf { it.app === app } ?: FirebaseStorage(app).also { instance = it }
        }
    }
}

class StorageReference internal constructor(private val app: FirebaseApp, private val path: String) {
    fun child(pathString: String): StorageReference =
        StorageReference(app, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** Uploads as the signed-in user; the task gives the stored object's metadata. */
    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): Task<StorageMetadata> =
        StandInBackendCall.callBytes(
            app, "storage/upload?name=${encode(path)}", bytes, metadata.contentType ?: "application/octet-stream",
            token(), ::toStorageException
        ) { reply -> StorageMetadata(reply.optString("contentType")) }

    val downloadUrl: Task<Uri>
        get() = StandInBackendCall.call(app, "storage/downloadUrl", JSONObject().put("name", path), token(), ::toStorageException) { reply ->
            Uri.parse(reply.getString("downloadUrl"))
        }

    private fun token(): String? = FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.result?.token

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun toStorageException(error: Exception): Exception =
        StorageException((error as? BackendCallException)?.message ?: error.message ?: "An unknown error occurred, please check the HTTP result code and inner exception for server response.")
}

class StorageMetadata internal constructor(val contentType: String?) {
    class Builder {
        private var contentType: String? = null

        fun setContentType(contentType: String?): Builder = apply { this.contentType = contentType }

        fun build(): StorageMetadata = StorageMetadata(contentType)
    }
}

/**
 * Firebase's StorageException also gives an error code and an HTTP result code and extends
 * FirebaseException; this one holds only a message.
 */
class StorageException(message: String) : Exception(message)
