package com.norvavia.rtveprep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The Topics screen, with its search field and the filtered, scrollable list of topics.
@Composable
fun Topics(model: StudyModel) {
    // rememberSaveable keeps the typed query across configuration changes, unlike the derived
    // list, which is recomputed from it.
    var query by rememberSaveable { mutableStateOf("") }
    // A topic matches on its id, title or program, or on the title or text of any of its sections.
    val filtered = remember(model.topics, query) {
        // A blank or whitespace-only query keeps every topic. The id, title and program are joined
        // with spaces, so a query can span fields: "3 Historia" matches id 3 followed by a title
        // starting "Historia".
        model.topics.filter { t ->
            query.isBlank() || "${t.id} ${t.title} ${t.program}".contains(query, ignoreCase = true) ||
                t.sections.any { it.title.contains(query, ignoreCase = true) || it.plainText.contains(query, ignoreCase = true) }
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Heading("${model.topics.size} temas · ${model.specialty.name}", "Busca un tema o un concepto del desarrollo didáctico.")
        OutlinedTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), label = { Text("Buscar") }, singleLine = true)
        LazyColumn(contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The empty-result message is an ordinary unkeyed item placed before any topic rows.
            if (filtered.isEmpty()) {
                item { Text("No hay temas que coincidan con la búsqueda.", color = Muted) }
            }
            // Keys must be unique within the list, so two topics with the same id would make the
            // list fail.
            items(filtered, key = { it.id }) { t ->
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Graphite)) {
                    Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("TEMA ${t.id}", color = SoftGold, fontWeight = FontWeight.Black)
                            Text("  ${t.program}", color = Muted, fontSize = 12.sp)
                        }
                        Text(t.title, color = White, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
