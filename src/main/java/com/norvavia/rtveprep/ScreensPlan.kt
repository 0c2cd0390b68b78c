package com.norvavia.rtveprep

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun PlanScreen(model: StudyModel) { Text("TODO") }
