package com.norvavia.rtveprep

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ConvocationsScreen(model: StudyModel) { Text("TODO") }

@Composable
internal fun SpecialtiesScreen(model: StudyModel, speech: SpeechPlayer) { Text("TODO") }

@Composable
internal fun HomeScreen(model: StudyModel) { Text("TODO") }
