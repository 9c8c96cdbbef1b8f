package cz.pelvimex.ai.ui.organizer

import androidx.compose.runtime.Composer

/**
 * Holds every argument of organizerScreen so the same call can be run again later with only a
 * Composer and an Int supplied.
 */
class OrganizerScreenLambda14(
    private val draft: OrganizerEventDraft,
    private val isSaving: Boolean,
    private val enabled: Boolean,
    private val onDismiss: () -> Unit,
    private val onSave: () -> Unit,
    private val onDelete: () -> Unit,
    private val onTitleChange: (String) -> Unit,
    private val onDateChange: (String) -> Unit,
    private val onTimeChange: (String) -> Unit,
    private val onPlaceChange: (String) -> Unit,
    private val onNoteChange: (String) -> Unit,
    private val onReminderChange: (String) -> Unit,
    private val flags: Int,
    private val flags1: Int,
) : (Composer?, Int) -> Unit {
        override fun invoke(
            p1: Composer?,
            p2: Int,
        ) {
            // flags and flags1 pass through unchanged and p2 comes from the caller, so the
            // argument order must match organizerScreen's parameters exactly.
            organizerScreen(
                draft,
                isSaving,
                enabled,
                onDismiss,
                onSave,
                onDelete,
                onTitleChange,
                onDateChange,
                onTimeChange,
                onPlaceChange,
                onNoteChange,
                onReminderChange,
                flags,
                flags1,
                p1,
                p2,
            )
        }
    }
