package com.norvavia.rtveprep

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norvavia.rtveprep.stubs.PlayBillingStandIn
import org.json.JSONObject

/**
 * Purchases of the Google Play edition: on connect (and on "Restaurar compras") it asks the store
 * what this account owns and keeps the receipts that AccessStore verifies. Nothing owned saves
 * nothing.
 */
class PlayPurchases(
    activity: Activity,
    private val repository: CatalogRepository,
    private val accessStore: AccessStore,
    private val onChanged: () -> Unit,
) {
    private val client = PlayBillingStandIn(activity.applicationContext)
    var message by mutableStateOf("")
        private set

    fun connect() {
        client.connect { ready ->
            if (ready) restore() else message = "Google Play no está disponible ahora mismo."
        }
    }

    fun restore() {
        if (!client.connected) return connect()
        client.queryOwned { owned ->
            val receipts = owned.filter { it.productId in repository.productIds }
                .map { JSONObject().put("payload", it.payload).put("signature", it.signature) }
            message = when {
                receipts.isEmpty() -> "No hay compras de esta app en tu cuenta de Google Play."
                accessStore.save(receipts, replace = false) -> "Compras restauradas.".also { onChanged() }
                else -> "No se han podido verificar las compras en este móvil."
            }
        }
    }

    fun close() = client.disconnect()
}
