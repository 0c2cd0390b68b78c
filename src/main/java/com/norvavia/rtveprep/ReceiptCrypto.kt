/*
 * Checks SHA256withRSA signatures over Base64-encoded data using a Base64, X.509-encoded RSA
 * public key; every exception, including bad Base64, is caught and reported as false.
 */
package com.norvavia.rtveprep

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object ReceiptCrypto {
    fun keyUsable(publicKey: String): Boolean = runCatching {
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
    }.isSuccess

    fun verify(publicKey: String, payload: String, signature: String): Boolean = runCatching {
        // runCatching is inline, so this return leaves verify itself and a blank key yields false.
        if (publicKey.isBlank()) return false
        val pub = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        Signature.getInstance("SHA256withRSA").run {
            initVerify(pub)
            // The payload is Base64-decoded first, so the signature must cover the raw bytes, not
            // the Base64 text.
            update(Base64.getDecoder().decode(payload))
            verify(Base64.getDecoder().decode(signature))
        }
    }.getOrDefault(false)
}
