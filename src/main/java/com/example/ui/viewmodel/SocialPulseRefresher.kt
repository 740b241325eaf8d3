/*
 * Collects the social and news stream and stores each raw batch in a reference shared with the
 * caller. Only items whose titles pass the non-English script check are published, and refresh
 * returns only when the stream ends.
 */
package com.example.ui.viewmodel

import com.example.data.model.SocialPulseItem
import kotlin.jvm.internal.Ref

internal class SocialPulseRefresher(
    private val viewModel: MoonPulseViewModel,
    private val latestRaw: Ref.ObjectRef<List<SocialPulseItem>>
) {
    suspend fun refresh() {
        viewModel.marketRepo.fetchSocialAndNewsPulseStream().collect { socialItems ->
            latestRaw.element = socialItems
            val filteredEnborSocial = socialItems.filter { !viewModel.aiRepo.containsNonEnglishScript(it.title) }
            // A batch with nothing left after filtering keeps the previously shown state instead
            // of showing an empty list.
            if (filteredEnborSocial.isNotEmpty()) viewModel._socialState.value = SocialPulseUiState.Success(filteredEnborSocial)
        }
    }
}
