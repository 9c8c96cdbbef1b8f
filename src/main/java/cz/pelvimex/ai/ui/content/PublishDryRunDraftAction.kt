package cz.pelvimex.ai.ui.content

import cz.pelvimex.ai.data.api.ContentDraft

/**
 * The true flag is dryRun: the server only reports what would go out (PublishLiveDraftAction
 * makes the same call with false).
 */
internal fun PublishDryRunDraftAction(viewModel: ContentEditorialViewModel, draft: ContentDraft) {
    viewModel.publish(draft.id, true)
}
