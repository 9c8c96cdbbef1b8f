/*
 * One hub tile's fields as filled in by ClientParityParser.
 */
package cz.pelvimex.ai.data.parity

data class ParityHubTile(
    val key: String,
    val title: String,
    val route: String,
    val layout: String,
    val order: Int,
    val span: Int,
    val status: String,
)
