/*
 * Keeps signed purchase receipts in private SharedPreferences and reports which products they
 * unlock. Each receipt holds a Base64 payload and a signature. valid() first requires
 * ReceiptCrypto.verify to accept them against publicKey, then requires the decoded JSON to name
 * this package, this installation, an allowed product and an issue time that is not in the future.
 * products(), accepts() and save() all go through valid(), so stored receipts are checked again on
 * every read.
 */
package com.norvavia.rtveprep

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AccessStore(
  context: Context,
  private val allowedProducts: Set<String>,
  private val publicKey: String = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsNV7kbsAgQfIiCmUwd9B7fXj4gnH99CJ9yXGZpV0hsIS7bvidfN1a+NffuOuOCuEqI9DBpSkA3bHC8evhXC/n2tTPkKYZAJjEhtJVbndeWpsc5Xd0dmXfb0Ka/yvS5SZGDJkX20C0I7VgdUg7XCvGtXZtR/uxUxkJTlIG6flHhV6wrQWhEEvyxFAwZ69QlBtI5S7WXT2wI48WUw5H3GvEVYHcD78mGUE9c/ZOz29TCnsW8VmpQ/XRUrs1XImfui/hxHPDodx+Q/OiPgs4n+kBHvW8SdHHM2xmfXYm5OLHErQiilDegUgsP+VFF0SawVpNI0lN5PFNH19d7i6DOb2SQIDAQAB",
  name: String = "purchase-receipts-v1",
) : AccessSource {
  private val prefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
  private val packageName = context.packageName
  /**
   * The id is generated once and committed synchronously, so receipts bound to it stay matchable
   * after restarts.
   */
  val installationId: String = prefs.getString("installation", null) ?: UUID.randomUUID().toString().also {
    prefs.edit().putString("installation", it).commit()
  }

  // Returns the decoded entitlement payload if the signature and all its fields check out, else null.
  private fun valid(receipt: JSONObject): JSONObject? = runCatching {
    val payload = receipt.getString("payload"); val signature = receipt.getString("signature")
    require(ReceiptCrypto.verify(publicKey, payload, signature))
    val body = JSONObject(String(Base64.getDecoder().decode(payload), Charsets.UTF_8))
    require(body.getString("purpose") == "rtve-prep-entitlement" && body.getInt("version") == 1)
    require(body.getString("packageName") == packageName && body.getString("installationId") == installationId)
    require(body.getString("productId") in allowedProducts)
    // issuedAt is in epoch seconds with 60 seconds of clock slack: at now=1000, 1060 passes and
    // 1061 fails.
    require(body.getLong("issuedAt") <= System.currentTimeMillis() / 1000 + 60)
    body
  }.getOrNull()

  /**
   * Stored receipts that no longer validate are dropped, and unparsable stored text yields an
   * empty list.
   */
  private fun cached() = runCatching { JSONArray(prefs.getString("receipts", "[]")).rows().filter{valid(it) != null} }.getOrElse { emptyList() }

  override fun products(): Set<String> = cached().mapNotNull { valid(it)?.getString("productId") }.toSet()

  /**
   * Returns false for an invalid receipt, because a null product never equals expectedProduct.
   */
  fun accepts(receipt: JSONObject, expectedProduct: String) = valid(receipt)?.getString("productId") == expectedProduct

  fun save(receipts: List<JSONObject>, replace: Boolean): Boolean {
    // All or nothing: one invalid receipt rejects the whole batch, and nothing is written.
    if (receipts.any { valid(it) == null }) return false
    val next = if (replace) receipts else cached() + receipts
    // associateBy keeps the last receipt per product, so incoming receipts override cached ones,
    // and `!!` holds because every element already passed valid().
    val byProduct = next.associateBy { valid(it)!!.getString("productId") }.values.toList()
    // The result is commit's success flag, so false means the write did not persist.
    return prefs.edit().putString("installation", installationId).putString("receipts", JSONArray(byProduct).toString()).commit()
  }
}
