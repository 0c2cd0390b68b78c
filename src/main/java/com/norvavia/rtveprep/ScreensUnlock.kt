package com.norvavia.rtveprep

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun UnlockScreen(model: StudyModel, license: LicenseClient, billing: PlayPurchases) { Text("TODO") }
