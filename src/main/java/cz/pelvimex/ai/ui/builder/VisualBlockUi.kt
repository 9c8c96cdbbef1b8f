/*
 * Describes one page block; each instance built without an id gets a fresh random UUID string.
 */
package cz.pelvimex.ai.ui.builder

import java.util.UUID

data class VisualBlockUi(
    val id: String = UUID.randomUUID().toString(),
    val type: String = "text",
    val title: String = "",
    val body: String = ""
)
