/*
 * Immutable value tying one phone and targetPersonKey to two lists whose sizes nothing constrains.
 */
package cz.pelvimex.ai.ui.sync

data class PhoneDuplicateGroup(
    val phone: String,
    val targetPersonKey: String,
    val sourcePersonKeys: List<String>,
    val labels: List<String>,
)
