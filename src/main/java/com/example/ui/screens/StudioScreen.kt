/*
 * Renders the Ticker Studio tab: a theme field and generate button at the top, then the generation
 * result, then the saved ideas. The theme lives in the view model, so every keystroke round-trips
 * through setTheme and the field shows whatever tickerThemeInput holds. Generation output follows
 * TickerStudioUiState, which maps each state to one message item or to one card per concept, and
 * saving a concept adds to the tickerIdeas flow rendered below. Saved ideas follow FirestoreState,
 * with deletion done by idea id.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.DeleteTickerIdeaAction
import com.example.GenerateTrendingTickersAction
import com.example.SaveTickerIdeaAction
import com.example.SetTickerThemeInputReference
import com.example.ui.theme.NeonMint
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.FirestoreState
import com.example.ui.viewmodel.MoonPulseViewModel
import com.example.ui.viewmodel.TickerStudioUiState

/** Studio tab: AI trending-ticker ideas from a theme, and the saved ideas. */
@Composable
fun StudioScreen(viewModel: MoonPulseViewModel) {
    // Three independent flows; each recomposes only the parts of the list that read it.
    val theme by viewModel.tickerThemeInput.collectAsState()
    val studio by viewModel.tickerStudioState.collectAsState()
    val saved by viewModel.tickerIdeas.collectAsState()
    val setTheme = remember(viewModel) { SetTickerThemeInputReference(viewModel) }
    val generate = remember(viewModel) { GenerateTrendingTickersAction(viewModel) }
    val save = remember(viewModel) { SaveTickerIdeaAction(viewModel) }
    val delete = remember(viewModel) { DeleteTickerIdeaAction(viewModel) }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentPadding = TabListPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("Ticker Studio", style = MaterialTheme.typography.titleLarge)
            // The field is controlled by the view model's value, so if setTheme changes or rejects
            // the text, the field shows the view model's version.
            OutlinedTextField(value = theme, onValueChange = { setTheme.invoke(it) }, label = { Text("Theme or trend") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Generates from the theme value current at this composition, which is the same text
            // shown in the field.
            Button(onClick = { generate(theme) }) { Text("Generate tickers") }
        }
        // Bound to s so the Error and Success branches smart-cast and can read message and
        // concepts.
        when (val s = studio) {
            // Idle and Loading are single objects, matched by equality rather than by type.
            TickerStudioUiState.Idle -> item { Text("Enter a theme to get trending ticker ideas", color = TextSecondary) }
            TickerStudioUiState.Loading -> item { Text("Generating…", color = TextSecondary) }
            is TickerStudioUiState.Error -> item { Text(s.message, color = MaterialTheme.colorScheme.error) }
            is TickerStudioUiState.Success -> items(s.concepts, key = { it.ticker }) { c ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(10.dp)) {
                        Text("${c.ticker} • ${c.name} • ${c.chainSuggestion} • viral ${c.viralScore}", color = NeonMint)
                        Text(c.memeHook, style = MaterialTheme.typography.bodySmall)
                        Text("Catalyst: ${c.newsCatalyst}", style = MaterialTheme.typography.bodySmall)
                        Text("Playbook: ${c.launchPlaybook}", style = MaterialTheme.typography.bodySmall)
                        // Tags are joined with spaces and each gets a "#" prefix, so ["ai",
                        // "cats"] shows as "#ai #cats".
                        Text("${c.peakTiming} • ${c.tags.joinToString(" ") { "#$it" }}", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                        // Saves the whole concept; the saved copy then shows up through the
                        // tickerIdeas flow, not through this list.
                        TextButton(onClick = { save(c) }) { Text("Save idea") }
                    }
                }
            }
        }
        item { SectionTitle("Saved ideas") }
        // Success shows one card per saved idea keyed by id; Error and Loading each show one line.
        when (val s = saved) {
            is FirestoreState.Success -> items(s.data, key = { it.id }) { idea ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${idea.ticker} • ${idea.name}", Modifier.weight(1f))
                        // Deletes by id, so the row disappears only once the saved-ideas flow
                        // emits without it.
                        TextButton(onClick = { delete(idea.id) }) { Text("Delete") }
                    }
                }
            }
            is FirestoreState.Error -> item { Text(s.message, color = MaterialTheme.colorScheme.error) }
            FirestoreState.Loading -> item { Text("Loading…", color = TextSecondary) }
        }
    }
}
