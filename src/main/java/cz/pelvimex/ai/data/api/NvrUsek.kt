package cz.pelvimex.ai.data.api

/**
 * The field do_ has a trailing underscore because do is a Kotlin keyword.
 */
data class NvrUsek(
    val od: String,
    val do_: String,
    val trvaniS: Int,
    val segmentu: Int,
    val mb: Double,
    val klic: String,
)
