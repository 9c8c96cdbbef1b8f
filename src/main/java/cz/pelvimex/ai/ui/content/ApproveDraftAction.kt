/*
 * Passes the draft's id to the view model's approve call.
 */
package cz.pelvimex.ai.ui.content

import cz.pelvimex.ai.data.api.ContentDraft

internal fun ApproveDraftAction(viewModel: ContentEditorialViewModel, draft: ContentDraft) {
    viewModel.approve(draft.id)
}
