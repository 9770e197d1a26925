// Stand-in for Firebase's FirebaseApp (firebase-common): the one default app of the process, made
// by FirebaseInitProvider at start-up, holding the application context. Its backend is the stand-in
// backend server whose URL the app's backend_base_url string resource gives, found the way
// Firebase finds its options (a string resource looked up by name).
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    internal val backendUrl: String by lazy {
        val resources = applicationContext.resources
        val id = resources.getIdentifier("backend_base_url", "string", applicationContext.packageName)
        check(id != 0) { "The app has no backend_base_url string resource" }
        resources.getString(id).trimEnd('/')
    }

    companion object {
        @Volatile
        private var default: FirebaseApp? = null

        @JvmStatic
        fun getInstance(): FirebaseApp = default ?: throw IllegalStateException(
            "Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first."
        )

        /**
         * Makes the default app for this application. A new application object (a new process, or a
         * new test under Robolectric) gets a new default app.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = synchronized(this) {
            val appContext = context.applicationContext ?: context
            // Firebase's initializeApp(Context) returns the default app already made, whatever
            // context is passed; here one made for a different application context is replaced.
            default?.takeIf { it.applicationContext === appContext }
                ?: FirebaseApp(appContext).also { default = it }
        }

        /** False once another application has started, so work of an earlier one stops. */
        internal fun isCurrent(app: FirebaseApp): Boolean = default === app
    }
}
