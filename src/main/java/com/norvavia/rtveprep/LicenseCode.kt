package com.norvavia.rtveprep

/**
 * The pure half of the RTVE licence flow: the code format, its tolerant normalisation,
 * the activate request/response contract, the activation deep link and the mapping of server
 * errors to user-facing copy.
 *
 * The contract:
 *  - POST {apiUrl}/activate,
 *    body `{ "code": RTVE-XXXX-XXXX-XXXX, "installationId": <id>, "packageName": <package> }`
 *  - 2xx `{ "receipts": [{ "payload": ..., "signature": ... }] }`
 *  - otherwise `{ "error": "<code>" }` with one of the error codes handled by [errorMessage].
 */
object LicenseCode {

    /** Canonical code form. [normalize] uppercases before applying this canonical check. */
    private val FORMAT = Regex("^RTVE-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$")

    /** Placeholder for the code input. */
    const val EXAMPLE = ""

    const val NETWORK_MESSAGE =
        "Sin conexión con el servidor de licencias. Conéctate a internet para activar; después podrás estudiar sin conexión."

    /**
     * Normalise what a user pastes: keep `RTVE` plus the three four-character groups in order,
     * ignoring the hyphen and the other dash/space characters a mail app, message or
     * rich-text clipboard can introduce (en/em dash, non-breaking space…). Returns the canonical
     * `RTVE-XXXX-XXXX-XXXX` when it can be formed, else null. Case-insensitive.
     */
    fun normalize(raw: String): String? {
        val upper = raw.trim().uppercase()
        // Anything that is not a letter, a digit, whitespace or a plausible dash → reject early.
        if (upper.any { it !in separators && it !in 'A'..'Z' && it !in '0'..'9' }) return null
        val k = upper.filter { it in 'A'..'Z' || it in '0'..'9' }
        val canonical = when {
            k.length == 16 && k.startsWith("RTVE") -> k.substring(4)
            k.length == 12 && !(upper.startsWith("RTVE") && upper.getOrNull(4) in separators) -> k
            else -> return null
        }
        val candidate = "RTVE-${canonical.substring(0, 4)}-${canonical.substring(4, 8)}-${canonical.substring(8, 12)}"
        return if (FORMAT.matches(candidate)) candidate else null
    }

    /** True when [code] is already in the canonical form. */
    fun valid(code: String): Boolean = FORMAT.matches(code)

    private val separators = setOf(' ', '-', '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2212', '_', '\t', '\n', '\r', '\u00A0')

    /**
     * Storefront slug for a specialty id. Unknown ids fall through to the specialty id itself.
     */
    private val SLUGS = mapOf(
        "comercial" to "comercial-audiencias",
        "economica" to "economica",
        "abogacia" to "abogacia",
        "electronica" to "electronica",
        "electricidad" to "electricidad",
        "informatica" to "informatica",
        "enfermeria" to "enfermeria-empresa",
    )

    fun slug(specialtyId: String): String = SLUGS[specialtyId] ?: specialtyId

    /** [storeUrl] with a trailing slash. */
    private fun base(storeUrl: String) = if (storeUrl.endsWith("/")) storeUrl else "$storeUrl/"

    /** Buy URL for a specialty, anchored to the store's `#comprar` section. */
    fun purchaseUrl(storeUrl: String, specialtyId: String): String =
        "${base(storeUrl)}${slug(specialtyId)}/#comprar"

    /** Pack-wide store URL, pointing to the store's pricing section. */
    fun packUrl(storeUrl: String): String = "${base(storeUrl)}#precios"

    /** Code-recovery page, for a buyer who has lost their activation code. */
    fun recoveryUrl(storeUrl: String): String = "${base(storeUrl)}recuperar/"

    /** The backend activate endpoint for [apiUrl]. */
    fun activateUrl(apiUrl: String): String = apiUrl.trimEnd(*charArrayOf()) + "/activate"

    /** Request body; keys match the backend's parser (`code`, `installationId`, `packageName`). */
    fun requestBody(code: String, installationId: String, packageName: String): String =
        MiniJson.write(
            linkedMapOf(
                "code" to code,
                "installationId" to installationId,
                "packageName" to packageName,
            ),
        )

    /**
     * User-facing copy for a server error code. Unknown codes get a generic message carrying the
     * raw code so support can still read it in a screenshot.
     */
    fun errorMessage(error: String): String = when (error) {
        "invalid_request" -> "La solicitud de activación no es válida. Actualiza la app e inténtalo de nuevo."
        "invalid_code" -> "El código no es válido. Revisa que lo has copiado completo (RTVE-XXXX-XXXX-XXXX)."
        "not_found" -> "El código no es válido. Revisa que lo has copiado completo (RTVE-XXXX-XXXX-XXXX)."
        "revoked" -> "Esta licencia está anulada (por ejemplo, tras una devolución). Si crees que es un error, contacta desde prepstore.example."
        "activation_limit" -> "Esta licencia ya se ha activado en el número máximo de móviles. Si has cambiado de móvil, pide ayuda desde prepstore.example."
        "empty" -> "La licencia no incluye ninguna especialidad de esta app. Contacta desde prepstore.example."
        "too_many_requests", "rate_limited", "retry_later" ->
            "Demasiados intentos seguidos. Espera unos minutos y vuelve a intentarlo."
        "request_too_large" -> "La solicitud de activación no es válida. Actualiza la app e inténtalo de nuevo."
        "malformed" -> "Respuesta inesperada del servidor de licencias. Inténtalo más tarde."
        "unavailable", "not_configured", "server" ->
            "El servidor de licencias no está disponible ahora mismo. Inténtalo más tarde; tu acceso actual se conserva."
        else -> "No se ha podido activar la licencia (código «$error»). Inténtalo más tarde."
    }

    /**
     * Maps a backend reply to an [ActivationResult]. Success is a 2xx with a non-empty `receipts`
     * array; a body carrying `{ "error": "<code>" }` is translated through [errorMessage].
     * Without an error code in a non-2xx reply the HTTP status alone picks a message
     * (5xx → server, 429 → rate-limited, otherwise a generic code).
     */
    fun parseResponse(status: Int, body: String?): ActivationResult {
        val json = runCatching { MiniJson.parseObject(body ?: "") }.getOrNull()
        if (status !in 200..299) {
            (json?.get("error") as? String)?.takeIf { it.isNotBlank() }?.let { return fail(it) }
            val fallback = when {
                status >= 500 -> "server"
                status == 429 -> "rate_limited"
                else -> "http_$status"
            }
            return fail(fallback)
        }
        if (json == null) return fail("malformed")
        (json["error"] as? String)?.takeIf { it.isNotBlank() }?.let { return fail(it) }
        val receipts = json["receipts"] as? List<*> ?: return fail("malformed")
        val pairs = receipts.map {
            val r = it as? Map<*, *> ?: return fail("malformed")
            val payload = r["payload"] as? String
            val signature = r["signature"] as? String
            if (payload.isNullOrBlank() || signature.isNullOrBlank()) return fail("malformed")
            payload to signature
        }
        if (pairs.isEmpty()) return fail("empty")
        return ActivationResult.Success(pairs)
    }

    private fun fail(error: String) = ActivationResult.Failure(error, errorMessage(error))

    /**
     * The activation code carried by an activation deep link, or null if [scheme] / [host] / [path]
     * is not one (so the caller can ignore a deep link it does not own). Recognises the web form
     * `https://<host>/apps/rtve-prep/activar[?code=RTVE-…]` and the `rtveprep://activar[?code=…]`
     * scheme. A missing or invalid `code` still opens the unlock screen (returns the empty string)
     * so a ready-to-enter licence field remains reachable.
     */
    fun deepLinkCode(scheme: String?, host: String?, path: String?, code: String?): String? {
        val lowerScheme = scheme?.lowercase()
        val lowerHost = host?.lowercase()
        val trimmedPath = path?.trimEnd(*charArrayOf()) ?: ""
        val recognised = (lowerScheme == "rtveprep" && lowerHost == "activar") ||
            (lowerScheme == "https" &&
                (lowerHost == "vendor.example" || lowerHost == "www.vendor.example") &&
                trimmedPath == "/apps/rtve-prep/activar")
        if (!recognised) return null
        return code?.let { normalize(it) } ?: ""
    }
}
