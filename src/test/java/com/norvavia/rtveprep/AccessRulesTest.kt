/*
 * Tests AccessStore against receipts built and signed inside the test with a fresh 2048-bit RSA
 * key whose public half is given to the store. receipt() serialises the payload with MiniJson and
 * signs those exact bytes with SHA256withRSA. It then Base64-encodes payload and signature into a
 * JSONObject, so each default can be changed one field at a time. The tests check which products a
 * saved batch grants, what survives reopening the store, replacement, and that one invalid receipt
 * refuses the whole batch.
 */
package com.norvavia.rtveprep

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Only receipts signed for this installation, this package and an allowed product grant access. */
@RunWith(RobolectricTestRunner::class)
class AccessRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val keys = rsa()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val store = AccessStore(app, setOf("p1", "p2"), publicKey, "test-receipts")
    /**
     * issuedAt is in seconds, matching the one-hour and 30-second offsets used below.
     */
    private val now = System.currentTimeMillis() / 1000

    private fun rsa(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

    private fun receipt(
        product: String = "p1", installation: String = store.installationId, issuedAt: Long = now,
        signer: KeyPair = keys, packageName: String = app.packageName, purpose: String = "rtve-prep-entitlement",
    ): JSONObject {
        val raw = MiniJson.write(linkedMapOf("purpose" to purpose, "version" to 1, "packageName" to packageName,
            "installationId" to installation, "productId" to product, "issuedAt" to issuedAt)).toByteArray()
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(signer.private); update(raw); sign() }
        return JSONObject(mapOf("payload" to raw, "signature" to signature).mapValues { Base64.getEncoder().encodeToString(it.value) })
    }

    @Test fun verifiedReceiptsGrantTheirProducts() {
        assertEquals(emptySet<String>(), store.products())
        assertTrue(store.save(listOf(receipt()), replace = false))
        assertEquals(setOf("p1"), store.products())
        assertTrue(store.save(listOf(receipt("p2", issuedAt = now + 30)), replace = false)) // clock skew up to 60 s
        assertEquals(setOf("p1", "p2"), store.products())
        // Reopened: same installation; a stored receipt that no longer validates is dropped.
        val reopened = AccessStore(app, setOf("p2"), publicKey, "test-receipts")
        assertEquals(store.installationId, reopened.installationId)
        assertEquals(setOf("p2"), reopened.products())
        // With replace = true the earlier receipts are discarded, leaving only p2.
        assertTrue(store.save(listOf(receipt("p2")), replace = true))
        assertEquals(setOf("p2"), store.products())
    }

    @Test fun oneBadReceiptRefusesTheWholeBatch() {
        // The tampered receipt pairs p2's payload with p1's signature, so the signature no longer
        // matches.
        val tampered = receipt().put("payload", receipt("p2").getString("payload"))
        // Each bad receipt differs from a valid one in a single respect: installation, a product
        // outside the allowed set, issued an hour ahead, the wrong key, tampering, package, or
        // purpose.
        val bad = listOf(receipt(installation = "other"), receipt("p9"), receipt(issuedAt = now + 3600), receipt(signer = rsa()),
            tampered, receipt(packageName = "com.example.other"), receipt(purpose = "other"))
        for (r in bad) assertFalse(r.toString(), store.save(listOf(receipt("p2"), r), replace = false))
        assertEquals(emptySet<String>(), store.products())
        // Text that is not Base64 makes verify return false instead of throwing.
        assertFalse(ReceiptCrypto.verify("no base64!", "x", "y"))
    }
}
