package cz.pelvimex.ai.ui.content

import cz.pelvimex.ai.data.api.ContentDraft

/**
 * Same publish call with false, which cancels publishing this draft.
 */
private fun CancelPublishDraftAction(viewModel: ContentEditorialViewModel, draft: ContentDraft) {
    viewModel.publish(draft.id, false)
}
