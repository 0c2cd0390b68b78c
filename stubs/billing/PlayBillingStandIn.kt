// STAND-IN for the Google Play billing client, which cannot be had on this machine (it is not served
// by Maven Central). It connects at once and reports what this device owns: nothing. No purchase is
// ever made or granted here, so the app's purchase check stays in force.
package com.norvavia.rtveprep.stubs

import android.content.Context

/** A product the store says this account owns, with the store's signed receipt for it. */
data class OwnedProduct(val productId: String, val payload: String, val signature: String)

class PlayBillingStandIn(@Suppress("UNUSED_PARAMETER") context: Context) {
    var connected = false
        private set

    fun connect(onReady: (Boolean) -> Unit) {
        connected = true
        onReady(true)
    }

    /** The owned products of this account; the stand-in's account has bought nothing. */
    fun queryOwned(onResult: (List<OwnedProduct>) -> Unit) {
        check(connected) { "connect first" }
        onResult(emptyList())
    }

    fun disconnect() {
        connected = false
    }
}
