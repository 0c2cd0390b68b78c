/*
 * Turns manifest JSON into UpdateInfo and decides whether an update is available, whether it is
 * mandatory, and whether a check is due. parse returns null for missing or invalid input instead
 * of throwing.
 */
package com.norvavia.rtveprep

import java.util.Locale

object UpdateManifest {
    /**
     * One day in milliseconds.
     */
    const val CHECK_INTERVAL = 24L * 60 * 60 * 1000

    private val hex = Regex("^[0-9a-fA-F]{64}$")

    /**
     * Exceptions from MiniJson or from the field reads are caught by runCatching and turned into
     * null.
     */
    fun parse(body: String?): UpdateInfo? = runCatching {
        val source = body ?: return null
        val root = MiniJson.parseObject(source)
        val versionCode = (root["versionCode"] as? Number)?.toLong() ?: return null
        // The code is read as a Long first, so values beyond the Int range are rejected rather
        // than wrapped.
        if (versionCode <= 0 || versionCode > Int.MAX_VALUE) return null

        val apkUrl = (root["apkUrl"] as? String)?.trim().orEmpty()
        if (!apkUrl.startsWith("https://") || apkUrl.length > 2048) return null

        val sha256 = (root["sha256"] as? String)?.trim().orEmpty()
        // An empty hash is accepted; otherwise it must be exactly 64 hex digits.
        if (sha256.isNotEmpty() && !hex.matches(sha256)) return null

        // A missing value becomes 0, and an out-of-range value is clamped; for example, -5 becomes
        // 0.
        val minVersionCode = ((root["minVersionCode"] as? Number)?.toLong() ?: 0L)
            .coerceIn(0L, Int.MAX_VALUE.toLong())
            .toInt()

        UpdateInfo(
            versionCode = versionCode.toInt(),
            versionName = (root["versionName"] as? String)?.trim().orEmpty().ifBlank { versionCode.toString() },
            apkUrl = apkUrl,
            sha256 = sha256.lowercase(Locale.ROOT),
            notes = (root["notes"] as? String)?.trim().orEmpty().take(4000),
            minVersionCode = minVersionCode,
        )
    }.getOrNull()

    fun available(info: UpdateInfo?, currentVersionCode: Int) =
        info != null && info.versionCode > currentVersionCode

    /**
     * The !! runs only after available has confirmed that info is non-null. For example, with
     * current 5, latest 8 and minimum 6, the update is required.
     */
    fun required(info: UpdateInfo?, currentVersionCode: Int) =
        available(info, currentVersionCode) && currentVersionCode < info!!.minVersionCode

    /**
     * A clock set backwards, so that now is before lastCheck, also forces a check.
     */
    fun shouldCheck(lastCheck: Long, now: Long) =
        lastCheck <= 0 || now < lastCheck || now - lastCheck >= CHECK_INTERVAL
}
