package com.norvavia.rtveprep

/**
 * User progress / settings backup as a versioned JSON document.
 *
 * Closed, validated schema: only primitive values (string, int, long, float, boolean and
 * string sets) and the given set of preference-file names are accepted; anything else is
 * rejected. Integral values are read back as Long, so number ranges are checked per
 * declared type.
 */
object ProgressBackup {
    const val VERSION = 1
    const val FORMAT = "rtve-prep-progress"
    const val MAX_BYTES = 20_000_000

    /** Thrown with a user-facing message (Spanish). */
    class InvalidBackup(message: String) : Exception(message)

    /**
     * The type tag lets Int and Long, and Float and Double, survive JSON round-trips. Non-finite
     * floats give null, so they are skipped because JSON cannot hold NaN or Infinity.
     */
    private fun tagged(value: Any?): Map<String, Any>? = when (value) {
        is String -> mapOf("t" to "s", "v" to value)
        is Int -> mapOf("t" to "i", "v" to value)
        is Long -> mapOf("t" to "l", "v" to value)
        is Float -> if (value.isFinite()) mapOf("t" to "f", "v" to value.toDouble()) else null
        is Boolean -> mapOf("t" to "b", "v" to value)
        is Set<*> -> mapOf("t" to "set", "v" to value.filterIsInstance<String>().sorted())
        else -> null
    }

    /**
     * Serialize all preference files. [prefs] maps logical file name -> (key -> typed value);
     * unsupported values are skipped. Names and keys are written sorted.
     */
    fun encode(
        prefs: Map<String, Map<String, Any?>>,
        exportedAt: Long,
        appVersion: String,
    ): String {
        // Sorting gives the same export text for the same preferences.
        val files = prefs.toSortedMap().mapValues { (_, values) ->
            values.toSortedMap().mapNotNull { (k, v) -> tagged(v)?.let { k to it } }.toMap()
        }
        return MiniJson.write(
            linkedMapOf(
                "format" to FORMAT,
                "version" to VERSION,
                "exportedAt" to exportedAt,
                "app" to appVersion,
                "prefs" to files,
            ),
        )
    }

    /** Validate and decode. Returns logical file name -> key -> typed value. Throws [InvalidBackup]. */
    @Throws(InvalidBackup::class)
    fun decode(json: String, allowedNames: Set<String>): Map<String, Map<String, Any>> {
        // This compares the character count, not encoded bytes, and runs before parsing.
        if (json.length > MAX_BYTES) throw InvalidBackup("El archivo es demasiado grande.")
        val root = try {
            MiniJson.parseObject(json)
        } catch (e: Throwable) {
            throw InvalidBackup("El archivo no es un JSON válido.")
        }
        if (root["format"] != FORMAT) throw InvalidBackup("No es una copia de progreso de Temario y Test RTVE.")
        val version = (root["version"] as? Number)?.toInt()
        // Only versions 1 through VERSION are accepted, so backups from a newer format are
        // refused.
        if (version == null || version < 1 || version > VERSION)
            throw InvalidBackup("Versión de copia no compatible. Actualiza la app.")
        val files = root["prefs"] as? Map<*, *> ?: throw InvalidBackup("La copia no contiene progreso.")
        val out = mutableMapOf<String, Map<String, Any>>()
        for ((rawName, rawEntries) in files) {
            val name = rawName as? String
            // An unknown file name rejects the whole backup instead of being skipped.
            if (name == null || name !in allowedNames)
                throw InvalidBackup("La copia contiene datos desconocidos ($rawName).")
            val entries = rawEntries as? Map<*, *> ?: throw InvalidBackup("Formato no válido en $name.")
            val decoded = mutableMapOf<String, Any>()
            for ((rawKey, rawVal) in entries) {
                val key = rawKey as? String ?: throw InvalidBackup("Clave no válida en $name.")
                val tagged = rawVal as? Map<*, *> ?: throw InvalidBackup("Valor no válido: $name/$key.")
                val value = tagged["v"]
                val typed: Any? = when (tagged["t"]) {
                    "s" -> value as? String
                    "i" -> (value as? Long)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
                    "l" -> value as? Long
                    "f" -> (value as? Number)?.toFloat()?.takeIf { it.isFinite() }
                    "b" -> value as? Boolean
                    "set" -> (value as? List<*>)
                        ?.takeIf { list -> list.all { it is String } }?.filterIsInstance<String>()?.toSet()
                    else -> null
                }
                // An unknown tag or a mismatched value type rejects the entire backup.
                decoded[key] = typed ?: throw InvalidBackup("Valor no válido: $name/$key.")
            }
            out[name] = decoded
        }
        // A backup needs at least one file, but a file with no keys is accepted.
        if (out.isEmpty()) throw InvalidBackup("La copia no contiene progreso.")
        return out
    }
}
