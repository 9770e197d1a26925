// Stand-in for the Google account picker of Google Play services: a credential provider, found by
// the system's Credential Manager through its CredentialProviderService declaration in
// stubs/AndroidManifest.xml, as real providers are. It offers the one Google account a setting
// names (the ACCOUNT meta-data of the service, or the yolofit.google.account system property), and
// its picker activity returns a Google ID token that the stand-in backend server issues for that
// account and for the requested server client ID.
package com.zenritor.yolofit.stubs.google

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.CredentialProviderService
import androidx.credentials.provider.CustomCredentialEntry
import androidx.credentials.provider.PendingIntentHandler
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class GoogleAccountProviderService : CredentialProviderService() {
    override fun onBeginGetCredentialRequest(
        request: BeginGetCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>
    ) {
        // Every Google ID option gets an entry for the one configured account, where Google's
        // provider lists the device's Google accounts.
        val account = googleAccount(this)
        val entries = request.beginGetCredentialOptions
            .filter { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            .map { option ->
                val intent = Intent(this, GoogleAccountPickerActivity::class.java).putExtra(EXTRA_ACCOUNT, account)
                val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                CustomCredentialEntry.Builder(this, option.type, account, pendingIntent, option).setSubtitle("Google").build()
            }
        callback.onResult(BeginGetCredentialResponse(entries))
    }

    override fun onBeginCreateCredentialRequest(
        request: BeginCreateCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>
    ) {
        callback.onError(CreateCredentialUnsupportedException("The Google account picker only signs in"))
    }

    override fun onClearCredentialStateRequest(
        request: ProviderClearCredentialStateRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<Void?, ClearCredentialException>
    ) {
        callback.onResult(null)
    }

    companion object {
        internal const val EXTRA_ACCOUNT = "com.zenritor.yolofit.stubs.google.ACCOUNT"

        /** The system property wins over the service's meta-data. */
        internal fun googleAccount(context: Context): String = System.getProperty("yolofit.google.account")
            ?: context.packageManager
                .getServiceInfo(ComponentName(context, GoogleAccountProviderService::class.java), PackageManager.GET_META_DATA)
                .metaData.getString(EXTRA_ACCOUNT)!!
    }
}

/** The account the user picked: its Google ID token comes from the stand-in backend server. */
class GoogleAccountPickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val option = PendingIntentHandler.retrieveProviderGetCredentialRequest(intent)?.credentialOptions
            ?.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        val account = intent.getStringExtra(GoogleAccountProviderService.EXTRA_ACCOUNT)
        if (option == null || account == null) {
            finishWithError(GetCredentialUnknownException("No Google ID token was requested"))
            return
        }
        // Only the server client ID is read; the request's nonce and its
        // filterByAuthorizedAccounts setting, which Google's provider honors, are ignored here.
        val audience = GetGoogleIdOption.createFrom(option.requestData).serverClientId
        val resources = applicationContext.resources
        val backendUrl = resources.getString(resources.getIdentifier("backend_base_url", "string", packageName)).trimEnd('/')
        thread(name = "google-account-picker", isDaemon = true) {
            val reply = runCatching { issueToken(backendUrl, account, audience) }
            runOnUiThread {
                // The credential carries only the id, the ID token and the display name; Google's
                // also fills in the given and family names and the profile picture when they are
                // known.
                reply.fold(
                    onSuccess = { json ->
                        val credential = GoogleIdTokenCredential.Builder()
                            .setId(json.getString("id"))
                            .setIdToken(json.getString("idToken"))
                            .setDisplayName(json.optString("displayName"))
                            .build()
                        val result = Intent()
                        PendingIntentHandler.setGetCredentialResponse(result, GetCredentialResponse(credential))
                        setResult(RESULT_OK, result)
                        finish()
                    },
                    onFailure = { finishWithError(GetCredentialUnknownException(it.message)) }
                )
            }
        }
    }

    private fun finishWithError(error: GetCredentialException) {
        val result = Intent()
        PendingIntentHandler.setGetCredentialException(result, error)
        setResult(RESULT_OK, result)
        finish()
    }

    private fun issueToken(backendUrl: String, email: String, audience: String): JSONObject {
        val connection = URL("$backendUrl/google/token").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JSONObject().put("email", email).put("audience", audience).toString().toByteArray()) }
            val ok = connection.responseCode in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream).use { String(it.readBytes()) }
            val json = JSONObject(text)
            if (!ok) throw IllegalStateException(json.optString("message", "Google sign-in failed"))
            return json
        } finally {
            connection.disconnect()
        }
    }
}
