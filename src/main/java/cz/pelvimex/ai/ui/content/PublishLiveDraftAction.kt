package cz.pelvimex.ai.ui.content

import cz.pelvimex.ai.data.api.ContentDraft

/**
 * Same publish call with dryRun false, which publishes this draft live.
 */
internal fun PublishLiveDraftAction(viewModel: ContentEditorialViewModel, draft: ContentDraft) {
    viewModel.publish(draft.id, false)
}
