/*
 * Activation outcome: a list of string pairs, or an error code with a message.
 */
package com.norvavia.rtveprep

sealed class ActivationResult {
  data class Success(val receipts: List<Pair<String, String>>) : ActivationResult()
  data class Failure(val error: String, val message: String) : ActivationResult()
}
