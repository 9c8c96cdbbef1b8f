/*
 * Asks the view model to generate variants for this draft's id.
 */
package cz.pelvimex.ai.ui.content

import cz.pelvimex.ai.data.api.ContentDraft

internal fun GenerateVariantsAction(viewModel: ContentEditorialViewModel, draft: ContentDraft) {
    viewModel.generateVariants(draft.id)
}
