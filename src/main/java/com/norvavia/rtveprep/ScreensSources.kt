package com.norvavia.rtveprep

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SourcesScreen(model: StudyModel, updates: UpdateChecker) { Text("TODO") }
