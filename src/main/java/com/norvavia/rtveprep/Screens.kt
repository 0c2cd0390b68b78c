/*
 * Builds the app's outer shell. App reads the screen name from StudyModel and chooses the
 * composable for it. It shows a six-tab bottom bar everywhere except the convocation and specialty
 * pickers, hands system back to the model and shows the model's flash text in a dialog.
 * UpdateNotice sits above every screen and reads UpdateChecker's info, available and required
 * values. Heading, Notice and openUrl are small helpers that the other screen files call.
 */
package com.norvavia.rtveprep

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** True in the Web Edition, which activates licences itself and updates outside a store. */
fun isWebEdition(): Boolean = BuildConfig.DISTRIBUTION == "web"

/**
 * Each entry holds the screen name passed to model.navigate and compared with model.screen, the
 * bar label and the icon. The list order is the order of the tabs in the bar.
 */
private val tabs: List<Triple<String, String, ImageVector>> = listOf(
    Triple("home", "Inicio", Icons.Default.Home),
    Triple("topics", "Temas", Icons.Default.MenuBook),
    Triple("plan", "Plan", Icons.Default.CalendarMonth),
    Triple("bookmarks", "Guardado", Icons.Default.Bookmark),
    Triple("progress", "Progreso", Icons.Default.BarChart),
    Triple("sources", "Fuentes", Icons.Default.Info),
)

/** The whole app: the screen that [StudyModel.screen] names, its navigation and shared notices. */
@Composable
internal fun App(model: StudyModel, speech: SpeechPlayer, billing: PlayPurchases, license: LicenseClient, updates: UpdateChecker) {
    val screen = model.screen
    // On the first screen the system back leaves the app; everywhere else it follows the model.
    BackHandler(enabled = screen != "convocations") { model.back() }
    // False only on the two picker screens, which have no bottom bar.
    val chosen = screen != "convocations" && screen != "specialties"
    Scaffold(
        bottomBar = {
            if (chosen) NavigationBar {
                // A tab is selected only when the screen name equals its target exactly, so
                // screens such as "topic", "quiz" or "unlock" highlight no tab.
                tabs.forEach { (target, label, icon) ->
                    NavigationBarItem(
                        selected = screen == target,
                        onClick = { model.navigate(target) },
                        icon = { Icon(icon, null) },
                        label = { Text(label, maxLines = 1, fontSize = 10.sp, letterSpacing = 0.sp) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The notice sits outside the per-screen column, so it appears above whichever screen
            // is showing.
            UpdateNotice(updates)
            // weight(1f) gives the screen all the height left under the notice.
            Column(Modifier.weight(1f)) {
                // Any name not listed, "home" included, falls through to HomeScreen.
                when (screen) {
                    "convocations" -> ConvocationsScreen(model)
                    "specialties" -> SpecialtiesScreen(model, speech)
                    "topics" -> Topics(model)
                    "topic" -> TopicScreen(model)
                    "reader" -> Reader(model, speech)
                    "vitals" -> CardsScreen(model)
                    "quiz" -> Quiz(model)
                    "unlock" -> UnlockScreen(model, license, billing)
                    "plan" -> PlanScreen(model)
                    "sources" -> SourcesScreen(model, updates)
                    "bookmarks" -> Bookmarks(model)
                    "progress" -> Progress(model)
                    else -> HomeScreen(model)
                }
            }
        }
    }
    // The topic screen shows the flash itself; every other screen shows it here.
    val flash = model.flash
    if (flash != null && screen != "topic") {
        // Both dismissing and the button call clearFlash, and the dialog stays up until the
        // model's flash becomes null.
        AlertDialog(
            onDismissRequest = { model.clearFlash() },
            confirmButton = { TextButton(onClick = { model.clearFlash() }, content = ComposableSingletonsScreensHome.flashUnderstoodText) },
            text = { Text(flash) },
        )
    }
}

// A newer version offered on every screen; a required one cannot be put aside.
@Composable
private fun UpdateNotice(updates: UpdateChecker) {
    val info = updates.info
    // Holds the versionCode the user last put aside, and 0 before any. rememberSaveable keeps it
    // across configuration changes.
    var dismissed by rememberSaveable { mutableIntStateOf(0) }
    // Shown when an update is available, unless it is optional and this exact version was
    // dismissed. A later versionCode therefore shows the notice again, and a required update
    // ignores dismissal.
    if (info == null || !updates.available || (!updates.required && dismissed == info.versionCode)) return
    val context = LocalContext.current
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(
                if (updates.required) "Esta versión ya no es compatible: instala la ${info.versionName} para seguir."
                else "Actualización disponible: versión ${info.versionName}.",
                fontWeight = FontWeight.Bold,
            )
            if (info.notes.isNotBlank()) Text(info.notes, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The download button opens apkUrl in the browser through openUrl.
                TextButton(onClick = { openUrl(context, info.apkUrl) }, content = ComposableSingletonsScreensHome.downloadButtonText)
                // A required update offers no way to hide the notice.
                if (!updates.required) {
                    TextButton(onClick = { dismissed = info.versionCode }, content = ComposableSingletonsScreensHome.updateUnderstoodText)
                }
            }
        }
    }
}

@Composable
fun Heading(title: String, subtitle: String? = null) {
    // The subtitle line is drawn only when one is given.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun Notice(text: String) {
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(text, Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/** Opens [url] in the browser; with no browser it does nothing. */
fun openUrl(context: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Starting an activity from a context that is not an Activity needs NEW_TASK.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching swallows any failure to start, such as having no app that can open the link.
    runCatching { context.startActivity(intent) }
}
