// Stand-in for the system's Credential Manager service (the "credential" system service behind
// android.credentials.CredentialManager, which Robolectric serves only as an empty proxy). As the
// system does, it finds the credential providers the installed app declares (services with the
// CredentialProviderService action and the BIND_CREDENTIAL_PROVIDER_SERVICE permission), asks each
// for its entries, and, in place of the selector screen, picks the first entry of the requested
// type, as a user tapping the one offered account would. It then runs that entry's activity with the
// request and returns the credential the activity gives back.
package com.zenritor.yolofit.stubs.google

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.os.CancellationSignal
import android.os.Handler
import android.os.ICancellationSignal
import android.os.Looper
import android.os.OutcomeReceiver
import android.service.credentials.BeginGetCredentialOption
import android.service.credentials.BeginGetCredentialRequest
import android.service.credentials.BeginGetCredentialResponse
import android.service.credentials.CallingAppInfo
import android.service.credentials.CredentialEntry
import android.service.credentials.CredentialProviderService
import androidx.credentials.provider.CustomCredentialEntry
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import android.service.credentials.GetCredentialRequest as ProviderGetCredentialRequest

class StandInCredentialManagerService private constructor() : ICredentialManager.Default() {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun executeGetCredential(
        request: GetCredentialRequest,
        callback: IGetCredentialCallback,
        callingPackage: String
    ): ICancellationSignal? {
        mainHandler.post { collectEntries(request, callback, callingPackage) }
        // Returns no cancellation signal, so the app cannot cancel a pending request; the system
        // service returns a transport that cancels it.
        return null
    }

    private fun collectEntries(request: GetCredentialRequest, callback: IGetCredentialCallback, callingPackage: String) {
        val context = RuntimeEnvironment.getApplication()
        val providers = context.packageManager
            .queryIntentServices(Intent(CredentialProviderService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
            .map { it.serviceInfo }
            .filter { it.permission == Manifest.permission.BIND_CREDENTIAL_PROVIDER_SERVICE }
        // An empty SigningInfo, so providers see the caller's package name but no signing
        // certificates, which the system fills in from the installed package.
        val callingApp = CallingAppInfo(callingPackage, SigningInfo())
        val options = request.credentialOptions
        val beginRequest = BeginGetCredentialRequest.Builder()
            .setCallingAppInfo(callingApp)
            .setBeginGetCredentialOptions(options.mapIndexed { index, option -> BeginGetCredentialOption("$index", option.type, option.candidateQueryData) })
            .build()
        val entries = mutableListOf<CredentialEntry>()
        var pending = providers.size
        fun answered() {
            if (--pending > 0) return
            val entry = entries.firstNotNullOfOrNull { entry -> CustomCredentialEntry.fromSlice(entry.slice)?.let { entry.type to it.pendingIntent } }
            if (entry == null) {
                callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")
            } else {
                val (type, pendingIntent) = entry
                runEntry(pendingIntent, ProviderGetCredentialRequest(callingApp, options.filter { it.type == type }), callback)
            }
        }
        if (providers.isEmpty()) {
            pending = 1
            answered()
        }
        for (info in providers) {
            @Suppress("UNCHECKED_CAST")
            val serviceClass = Class.forName(info.name) as Class<CredentialProviderService>
            val service = Robolectric.buildService(serviceClass).create().get()
            service.onBeginGetCredential(beginRequest, CancellationSignal(), object :
                OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException> {
                override fun onResult(result: BeginGetCredentialResponse) {
                    entries += result.credentialEntries
                    answered()
                }

                override fun onError(error: GetCredentialException) {
                    answered()
                }
            })
        }
    }

    /** Runs the entry's activity with the request and waits for it to finish with its result. */
    private fun runEntry(pendingIntent: PendingIntent, providerRequest: ProviderGetCredentialRequest, callback: IGetCredentialCallback) {
        val intent = Intent(shadowOf(pendingIntent).savedIntent)
            .putExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST, providerRequest)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // The entry activity is built in-process by Robolectric from the PendingIntent's saved
        // intent, not started by sending the PendingIntent through the system.
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        val activity = controller.get()
        thread(name = "credential-selector", isDaemon = true) {
            // Polls every 10 ms for up to 30 s; an entry activity still open then is reported as
            // an unknown error instead of being left waiting for the user.
            val deadline = System.currentTimeMillis() + 30_000
            while (!activity.isFinishing && System.currentTimeMillis() < deadline) Thread.sleep(10)
            mainHandler.post {
                val result = shadowOf(activity).resultIntent
                val response = result?.getParcelableExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE, GetCredentialResponse::class.java)
                val error = result?.getParcelableExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_EXCEPTION, GetCredentialException::class.java)
                when {
                    !activity.isFinishing -> callback.onError(GetCredentialException.TYPE_UNKNOWN, "The credential provider did not answer")
                    response != null -> callback.onResponse(response)
                    error != null -> callback.onError(error.type, error.message)
                    else -> callback.onError(GetCredentialException.TYPE_USER_CANCELED, "The user cancelled")
                }
                controller.pause().stop().destroy()
            }
        }
    }

    companion object {
        /** Serves this as the "credential" system service; call before the app first asks for it. */
        @JvmStatic
        fun install() {
            ShadowServiceManager.addBinderService("credential", ICredentialManager::class.java, StandInCredentialManagerService())
        }
    }
}
