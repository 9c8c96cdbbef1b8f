/*
 * Asks the view model to pick a winner for this draft's id.
 */
package cz.pelvimex.ai.ui.content

import cz.pelvimex.ai.data.api.ContentDraft

internal fun PickWinnerAction(viewModel: ContentEditorialViewModel, draft: ContentDraft) {
    viewModel.pickWinner(draft.id)
}
