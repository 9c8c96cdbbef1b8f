/*
 * The three outcomes an export can report: inserted, updated or skipped.
 */
package cz.pelvimex.ai.device

enum class VaultExportAction {
    INSERTED,
    UPDATED,
    SKIPPED,
}
