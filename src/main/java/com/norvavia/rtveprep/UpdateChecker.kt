/*
 * Checks a remote JSON manifest for newer app versions and exposes the result as Compose state.
 * check downloads and parses the manifest on a single background thread. It saves a valid manifest
 * and the check time to shared preferences, then posts the state changes back to the main thread.
 * Because info is seeded from the cached manifest at construction, available and required still
 * give answers offline. checkIfDue limits automatic checks to the manifest interval, while manual
 * checks also report a message.
 */
package com.norvavia.rtveprep

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executors

class UpdateChecker(context: Context) {
    /**
     * Holds the raw manifest text under "manifest" and the time of the last successful check under
     * "lastCheck".
     */
    private val prefs = context.applicationContext.getSharedPreferences("update-v1", Context.MODE_PRIVATE)
    /**
     * Moves results from the worker thread back to the main thread before Compose state is
     * written.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so fetches run one at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    var info by mutableStateOf(UpdateManifest.parse(prefs.getString("manifest", null)))
        private set
    var checking by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set

    /**
     * Depends only on whether the fixed manifest address uses https.
     */
    val enabled get() = "https://app-updates.example/apps/rtve-prep/version.json".startsWith("https://")
    val available get() = UpdateManifest.available(info, BuildConfig.VERSION_CODE)
    val required get() = UpdateManifest.required(info, BuildConfig.VERSION_CODE)

    /**
     * Runs a silent check when none has succeeded within the interval; a stored lastCheck of 0
     * means no check has succeeded yet.
     */
    fun checkIfDue() {
        if (enabled && UpdateManifest.shouldCheck(
                prefs.getLong("lastCheck", 0L), System.currentTimeMillis()
            )
        ) check(false)
    }

    fun check(manual: Boolean) {
        if (!enabled) {
            if (manual) message = "Las actualizaciones de esta edición llegan por su tienda."
            return
        }
        // Prevents overlapping checks; checking is cleared only in the posted callback.
        if (checking) return
        checking = true
        if (manual) message = "Buscando actualizaciones…"
        executor.execute {
            val source = runCatching { fetch("https://app-updates.example/apps/rtve-prep/version.json") }.getOrNull()
            val parsed = UpdateManifest.parse(source)
            // Only a valid manifest updates the cache and lastCheck, so after a failed fetch
            // checkIfDue stays due.
            if (parsed != null) {
                prefs.edit().putString("manifest", source)
                    .putLong("lastCheck", System.currentTimeMillis())
                    .commit()
            }
            handler.post {
                checking = false
                if (parsed != null) info = parsed
                // Automatic checks update info silently; only manual ones set a result message.
                if (manual) message = when {
                    source == null -> "No se ha podido comprobar: revisa la conexión."
                    parsed == null -> "La información de versión no es válida. Inténtalo más tarde."
                    UpdateManifest.available(parsed, BuildConfig.VERSION_CODE) ->
                        "Nueva versión ${parsed.versionName} disponible."
                    else -> "Tienes la última versión (${BuildConfig.VERSION_NAME})."
                }
            }
        }
    }

    private fun fetch(source: String): String? {
        val connection = URI(source).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("Accept", "application/json")
            // Any status other than 200 yields null, which check reports as a connection problem.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            // A body of 200000 characters or more becomes null.
            return connection.inputStream.bufferedReader().use { it.readText() }
                .takeIf { it.length < 200_000 }
        } finally {
            connection.disconnect()
        }
    }

    fun close() = executor.shutdown()
}
