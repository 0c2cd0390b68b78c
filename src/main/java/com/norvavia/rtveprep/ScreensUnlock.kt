/*
 * Shows the unlock screen for the current specialty, with one of two branches chosen by
 * isWebEdition(). The web branch is driven by LicenseClient state: the typed code, busy flag,
 * message and saved code decide what is enabled or shown. Purchase, pack and recovery pages open
 * in the browser, built from LicenseCode helpers and STORE_URL. The other branch only calls
 * billing.restore and shows that client's message. Both branches offer the lowest-numbered free
 * topic through model.openTopic.
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Unlock screen: licence activation in the Web Edition, restoring Play purchases in the other one.
@Composable
internal fun UnlockScreen(model: StudyModel, license: LicenseClient, billing: PlayPurchases) {
    val context = LocalContext.current
    val specialty = model.specialty
    val pack = model.convocation.pack
    // min() throws on an empty set, so every specialty must list at least one free topic id; the
    // lowest id is opened.
    val openFreeTopic = { model.openTopic(specialty.freeTopicIds.min()) }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { Heading("Desbloquear ${specialty.name}", "Acceso completo a todos sus temas, preguntas, tarjetas y simulacros.") }
        // This notice only adds information; the activation and purchase items below are still
        // shown when access is already full.
        if (model.hasFullAccess) item { Notice("${specialty.name} ya está desbloqueada en este móvil.") }
        if (isWebEdition()) {
            item {
                // The field shows license.input and sends every edit to updateInput, so the typed
                // code lives in the client, not in this screen.
                OutlinedTextField(
                    value = license.input,
                    onValueChange = license::updateInput,
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletons.licenseCodeLabel,
                    placeholder = ComposableSingletons.licenseCodeHint,
                    singleLine = true,
                )
            }
            item {
                // Disabled while the client is busy, so a second activation cannot be sent while
                // one is pending.
                Button(onClick = { license.activate() }, enabled = !license.busy, modifier = Modifier.fillMaxWidth()) { Text("Activar licencia") }
            }
            if (license.message.isNotBlank()) item { Notice(license.message) }
            // Reactivation needs a code this device has already activated.
            if (license.savedCode.isNotBlank()) {
                item { OutlinedButton(onClick = license::reactivate, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.reactivateButtonText) }
            }
            item { TextButton(onClick = { openUrl(context, LicenseCode.recoveryUrl(BuildConfig.STORE_URL)) }, content = ComposableSingletons.lostCodeButtonText) }
            item {
                OutlinedButton(onClick = { openUrl(context, LicenseCode.purchaseUrl(BuildConfig.STORE_URL, specialty.id)) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Comprar ${specialty.name} · ${specialty.plannedPrice} ↗")
                }
            }
            // The pack purchase appears only when the current convocation defines a pack.
            if (pack != null) {
                item {
                    OutlinedButton(onClick = { openUrl(context, LicenseCode.packUrl(BuildConfig.STORE_URL)) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Comprar ${pack.name} · ${pack.plannedPrice} ↗")
                    }
                }
            }
            item { TextButton(onClick = openFreeTopic, content = ComposableSingletons.readFreeTopicButtonText) }
            item(content = ComposableSingletons.oneTimePurchaseInfo)
            // The notice appears only while the licence client reports it is not configured.
            if (!license.configured) item(content = ComposableSingletons.noBillingNotice)
        } else {
            // Outside the web edition the whole unlock path is a restore through PlayPurchases,
            // plus the free topic.
            item { Button(onClick = billing::restore, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.restorePurchasesButtonText) }
            if (billing.message.isNotBlank()) item { Notice(billing.message) }
            item { TextButton(onClick = openFreeTopic, content = ComposableSingletons.readFreeTopicStoreButtonText) }
            item(content = ComposableSingletons.oneTimePurchaseStoreInfo)
            item(content = ComposableSingletons.betaNotice)
        }
    }
}
