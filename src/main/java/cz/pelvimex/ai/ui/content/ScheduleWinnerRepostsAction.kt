/*
 * Asks the view model to schedule winner reposts for this draft's id.
 */
package cz.pelvimex.ai.ui.content

import cz.pelvimex.ai.data.api.ContentDraft

internal fun ScheduleWinnerRepostsAction(viewModel: ContentEditorialViewModel, draft: ContentDraft) {
    viewModel.scheduleWinnerReposts(draft.id)
}
