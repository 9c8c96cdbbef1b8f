/*
 * One learning entry: id and title are required, while status and update time may be null.
 */
package cz.pelvimex.ai.data.api

data class LearningItem(
    val id: String,
    val title: String,
    val status: String?,
    val updatedAt: String?,
)
