/*
 * Pairs an editorial overview with the list of drafts it covers.
 */
package cz.pelvimex.ai.data.api

data class ContentEditorialInboxResult(
    val overview: ContentEditorialOverview,
    val drafts: List<ContentDraft>,
)
