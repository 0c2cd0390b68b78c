package com.norvavia.rtveprep

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    private lateinit var study: StudyModel
    private lateinit var speech: SpeechPlayer
    private lateinit var billing: PlayPurchases
    private lateinit var license: LicenseClient
    private lateinit var updates: UpdateChecker
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        study = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    StudyModel(application, "study-v1", null) as T
            },
        )[StudyModel::class.java]
        speech = SpeechPlayer(this)
        billing = PlayPurchases(this, study.repository, study.accessStore) { study.refreshAccess() }
        license = LicenseClient(this, study.accessStore) { study.refreshAccess() }
        updates = UpdateChecker(this)
        Reminders.ensureScheduled(this)
        setContent {
            PrepTheme(study.theme) {
                App(study, speech, billing, license, updates)
            }
        }
        if (savedInstanceState == null) handleIntent(intent)
    }

    /**
     * An activation link (Web Edition only) opens the unlock screen and starts activation
     * immediately when it carries a valid code. A link without a valid code still opens the
     * screen with the raw code in the input, so a manually enterable licence field stays reachable.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null || !::study.isInitialized) return
        val data = intent.data
        if (isWebEdition() && intent.action == Intent.ACTION_VIEW && data != null) {
            val code = data.getQueryParameter("code")
            LicenseCode.deepLinkCode(data.scheme, data.host, data.path, code)?.let { normalizedOrEmpty ->
                study.navigate("unlock")
                if (normalizedOrEmpty.isNotEmpty()) license.activate(normalizedOrEmpty)
                else license.updateInput(code ?: "")
            }
        }
        // An `openScreen=plan` extra lands on the plan screen.
        if (intent.getStringExtra("openScreen") == "plan") {
            intent.removeExtra("openScreen")
            study.navigate("plan")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (::study.isInitialized) study.refreshReviewTime()
        // Reconnect to Play billing on every resume; the Web Edition has no Play billing.
        if (!isWebEdition() && ::billing.isInitialized) billing.connect()
        // Checks for an app update when one is due.
        if (::updates.isInitialized) updates.checkIfDue()
    }

    override fun onStop() {
        if (::speech.isInitialized) speech.pause()
        super.onStop()
    }

    override fun onDestroy() {
        if (::speech.isInitialized) speech.release()
        if (::billing.isInitialized) billing.close()
        if (::license.isInitialized) license.close()
        if (::updates.isInitialized) updates.close()
        super.onDestroy()
    }
}
