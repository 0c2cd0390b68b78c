/*
 * Builds the sources and settings screen as one scrolling list. The list holds update checks, a
 * progress backup to and from a JSON document, browser links to official and store pages, and the
 * theme and text-size choices. Export and import go through the system document picker. Their
 * outcome is written into a remembered message string, which the list then shows as a notice.
 * Import opens the picker only after a confirmation dialog. Theme and font changes are written
 * straight into the model, and the screen reads them back on the next recomposition.
 */
package com.norvavia.rtveprep

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
internal fun SourcesScreen(model: StudyModel, updates: UpdateChecker) {
    val context = LocalContext.current
    // The outcome of the last export or import, shown on this screen.
    var backupMessage by remember { mutableStateOf("") }
    // Drives the AlertDialog at the end of this function; the import picker is launched only from
    // that dialog's confirm button.
    var confirmImport by remember { mutableStateOf(false) }
    // CreateDocument offers the file name passed to launch and returns the chosen URI, or null
    // when the user cancels; on null the previous message is kept. Any exception inside
    // runCatching, including a null stream reaching !!, becomes the save-failure text.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) backupMessage = runCatching {
            // "wt" truncates a file that already exists.
            context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(model.exportProgress().toByteArray(Charsets.UTF_8)) }
            "Progreso exportado."
        }.getOrElse { "No se ha podido guardar el archivo." }
    }
    // OpenDocument returns null on cancel, which leaves the message untouched.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) backupMessage = runCatching {
            // A read failure, including a null stream, gives the read-error text. On success the
            // text goes to importProgress, whose non-null return is shown instead of the success
            // text.
            context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        }.fold(
            onSuccess = { text -> model.importProgress(text) ?: "Progreso importado." },
            onFailure = { "No se ha podido leer el archivo." },
        )
    }
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = ComposableSingletons.sourcesHeading)
        // The update notice appears only while the checker holds a non-blank message.
        if (updates.message.isNotBlank()) item { Notice(updates.message) }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button is disabled while updates.checking is set, so a second check cannot
                // be started during one.
                OutlinedButton(onClick = { updates.check(true) }, enabled = !updates.checking) { Text("Buscar actualizaciones") }
                // The download link dereferences updates.info with !!, so it relies on available
                // being true only when info is set.
                if (updates.available) {
                    TextButton(onClick = { openUrl(context, updates.info!!.apkUrl) }, content = ComposableSingletons.downloadInBrowserButtonText)
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { exportLauncher.launch("rtve-prep-progreso.json") }, content = ComposableSingletons.exportProgressButtonText)
                OutlinedButton(onClick = { confirmImport = true }, content = ComposableSingletons.importProgressButtonText)
            }
        }
        // The message stays empty until the first export or import finishes, so no notice is shown
        // before then.
        if (backupMessage.isNotEmpty()) item { Notice(backupMessage) }
        item { TextButton(onClick = { openUrl(context, model.specialty.sourceUrl) }, content = ComposableSingletons.officialBasesButtonText) }
        item(content = ComposableSingletons.boeDisclaimerText)
        item { TextButton(onClick = { openUrl(context, model.convocation.sourceUrl) }, content = ComposableSingletons.officialPortalButtonText) }
        // The topic's legal URL is used when the topic has a legal part; otherwise its own source
        // URL is used.
        item { TextButton(onClick = { openUrl(context, model.topic.legal?.url ?: model.topic.sourceUrl) }, content = ComposableSingletons.consultBoeButtonText) }
        item(content = ComposableSingletons.offlineInfoText)
        // STORE_URL is joined directly to the path, so it must end with a slash for these two
        // links to form.
        item { TextButton(onClick = { openUrl(context, "${BuildConfig.STORE_URL}privacidad/") }, content = ComposableSingletons.privacyButtonText) }
        item { TextButton(onClick = { openUrl(context, "${BuildConfig.STORE_URL}ayuda/") }, content = ComposableSingletons.helpButtonText) }
        item { TextButton(onClick = { openTtsSettings(context) }) { Text("Ajustes de voz") } }
        item(content = ComposableSingletons.appearanceHeading)
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The stored value is the string that PrepTheme reads: "system", "light" or
                // "dark".
                listOf("system" to "Sistema", "light" to "Claro", "dark" to "Oscuro").forEach { (value, label) ->
                    FilterChip(selected = model.theme == value, onClick = { model.theme(value) }, label = { Text(label) })
                }
            }
        }
        item {
            Column {
                // toInt truncates, so the label shows a whole number even if the model holds a
                // fractional size.
                Text("Tamaño del texto: ${model.fontSize.toInt()}")
                // Six steps give the sizes 14, 16, … 28, as the reader's A−/A+.
                Slider(value = model.fontSize, onValueChange = { model.font(it) }, valueRange = 14f..28f, steps = 6)
            }
        }
        item(content = ComposableSingletons.noAccountText)
    }
    // Both the Cancel button and a tap outside clear the flag without opening a picker. Confirm
    // clears the flag before launching, so the dialog does not reappear when the picker returns.
    // The accepted types also let files labelled as plain text or generic binary be picked.
    if (confirmImport) {
        AlertDialog(
            onDismissRequest = { confirmImport = false },
            title = ComposableSingletons.importProgressConfirmText,
            text = ComposableSingletons.replaceProgressConfirmText,
            confirmButton = {
                TextButton(onClick = {
                    confirmImport = false
                    importLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                }, content = ComposableSingletons.chooseFileButtonText)
            },
            dismissButton = { TextButton(onClick = { confirmImport = false }, content = ComposableSingletons.cancelButtonText) },
        )
    }
}
