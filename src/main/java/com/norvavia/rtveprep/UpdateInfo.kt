/*
 * Validated update manifest fields, as produced by UpdateManifest.parse.
 */
package com.norvavia.rtveprep

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val notes: String,
    val minVersionCode: Int,
)
