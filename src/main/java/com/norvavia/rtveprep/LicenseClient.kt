/*
 * Activates a license code against a remote service and stores the signed receipts it returns.
 * activate normalizes the code, checks that the build is configured, and then sends a JSON POST on
 * a single background thread. The reply is parsed into an ActivationResult. Its receipts go to the
 * store, and the code is kept in preferences only if that save succeeds. Compose state is changed
 * only on the main thread through the handler, and busy blocks a new activation until that
 * callback clears it.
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
import org.json.JSONObject

/**
 * Activación por código (cliente del servicio de licencias). Convierte un código RTVE-… en
 * comprobantes firmados que se guardan en AccessStore.
 */
internal class LicenseClient(
    context: Context,
    private val store: AccessStore,
    private val accessChanged: () -> Unit
) {
    /**
     * Keeps the application context, so the context passed in is not held for the client's
     * lifetime.
     */
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("license-v1", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * With one worker thread, requests run one at a time in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Starts from the code kept by an earlier successful activation, or empty if none was saved.
     */
    var savedCode by mutableStateOf(prefs.getString("code", "") ?: "")
        private set
    var input by mutableStateOf(savedCode)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set
    /**
     * Reset to false at the start of every attempt, and set to true only after the receipts were
     * saved.
     */
    var succeeded by mutableStateOf(false)
        private set

    /**
     * Both the embedded key and the service address must pass. A URI that throws while parsing
     * counts as false through runCatching.
     */
    val configured: Boolean
        get() = ReceiptCrypto.keyUsable("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsNV7kbsAgQfIiCmUwd9B7fXj4gnH99CJ9yXGZpV0hsIS7bvidfN1a+NffuOuOCuEqI9DBpSkA3bHC8evhXC/n2tTPkKYZAJjEhtJVbndeWpsc5Xd0dmXfb0Ka/yvS5SZGDJkX20C0I7VgdUg7XCvGtXZtR/uxUxkJTlIG6flHhV6wrQWhEEvyxFAwZ69QlBtI5S7WXT2wI48WUw5H3GvEVYHcD78mGUE9c/ZOz29TCnsW8VmpQ/XRUrs1XImfui/hxHPDodx+Q/OiPgs4n+kBHvW8SdHHM2xmfXYm5OLHErQiilDegUgsP+VFF0SawVpNI0lN5PFNH19d7i6DOb2SQIDAQAB") &&
            runCatching { URI("https://api.licencias-app.example/rtve").scheme == "https" }
                .getOrDefault(false)

    fun updateInput(text: String) {
        // Caps the field at 40 characters. For example, pasting 50 characters keeps the first 40.
        input = text.take(40)
    }

    /** Activa el código indicado. */
    fun activate(raw: String = input) {
        // Ignores new calls while a request is pending. Only the main-thread callback clears busy.
        if (busy) return
        val code = LicenseCode.normalize(raw)
        if (code == null) {
            succeeded = false
            message = "Escribe el código con el formato RTVE-XXXX-XXXX-XXXX."
            return
        }
        // Shows the normalized form in the field so the user sees the code that was actually sent.
        input = code
        if (!configured) {
            succeeded = false
            message = "La activación de licencias no está disponible en esta compilación."
            return
        }
        busy = true
        succeeded = false
        message = "Activando la licencia…"
        val installationId = store.installationId
        val appPackage = app.packageName
        val body = LicenseCode.requestBody(code, installationId, appPackage)
        executor.execute {
            // Any exception from post, such as a timeout or an I/O error, becomes a null response
            // and is reported as having no connection. Non-2xx replies are not exceptions and
            // reach the parser with their status code.
            val response = runCatching {
                post(LicenseCode.activateUrl("https://api.licencias-app.example/rtve"), body)
            }.getOrNull()
            val parsed = response?.let { LicenseCode.parseResponse(it.first, it.second) }
            // El código solo se recuerda si AccessStore acepta los comprobantes recibidos.
            val stored =
                parsed is ActivationResult.Success &&
                    store.save(
                        parsed.receipts.map {
                            // Each receipt pair becomes an object with payload and signature
                            // fields.
                            JSONObject().put("payload", it.first).put("signature", it.second)
                        },
                        replace = false
                    )
            if (stored) {
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread. activatedAt is stored in epoch milliseconds.
                prefs.edit()
                    .putString("code", code)
                    .putLong("activatedAt", System.currentTimeMillis())
                    .commit()
            }
            // El estado de la UI se actualiza en el hilo principal.
            handler.post {
                busy = false
                // Order matters: a Success whose receipts the store rejected falls through to the
                // not-stored message.
                when {
                    parsed == null -> message =
                        "Sin conexión con el servidor de licencias. Conéctate a internet para " +
                            "activar; después podrás estudiar sin conexión."
                    parsed is ActivationResult.Failure -> message = parsed.message
                    !stored -> message =
                        "Se ha recibido la licencia, pero no se ha podido validar en este móvil. " +
                            "Comprueba que usas la app descargada de licencias-app.example y vuelve a " +
                            "intentarlo."
                    else -> {
                        // savedCode changes only here, so reactivate always reuses the last code
                        // that worked.
                        savedCode = code
                        succeeded = true
                        accessChanged()
                        message = "Licencia activada en este móvil. Ya puedes estudiar sin conexión."
                    }
                }
            }
        }
    }

    fun reactivate() {
        // Does nothing when no code was saved, and goes through activate so the busy and format
        // checks still apply.
        if (savedCode.isNotBlank()) activate(savedCode)
    }

    /** Llamada de red fuera del hilo principal. */
    private fun post(url: String, body: String): Pair<Int, String> {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Non-2xx bodies are read from errorStream so the parser still gets the server's text.
            // A null stream yields an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return code to text
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect()
        }
    }

    fun close() {
        // Stops the executor from taking new tasks, while a request already running can still
        // finish and post its result.
        executor.shutdown()
    }
}
