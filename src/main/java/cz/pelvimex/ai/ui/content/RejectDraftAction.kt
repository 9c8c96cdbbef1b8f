/*
 * Passes the draft's id to the view model's reject call.
 */
package cz.pelvimex.ai.ui.content

import cz.pelvimex.ai.data.api.ContentDraft

internal fun RejectDraftAction(viewModel: ContentEditorialViewModel, draft: ContentDraft) {
    viewModel.reject(draft.id)
}
