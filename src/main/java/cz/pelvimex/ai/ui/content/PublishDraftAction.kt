package cz.pelvimex.ai.ui.content

import cz.pelvimex.ai.data.api.ContentDraft

/**
 * The true flag separates publishing from CancelPublishDraftAction's identical call.
 */
private fun PublishDraftAction(viewModel: ContentEditorialViewModel, draft: ContentDraft) {
    viewModel.publish(draft.id, true)
}
