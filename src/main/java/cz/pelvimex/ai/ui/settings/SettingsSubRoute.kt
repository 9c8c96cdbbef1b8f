/*
 * Fixed set of seventeen values in declaration order, so moving one changes its ordinal and
 * compareTo results.
 */
package cz.pelvimex.ai.ui.settings

/** Sub-route inside Settings. */
internal enum class SettingsSubRoute {
    Main, Organizer, Notifications, Household, CommsLink, Messenger, Wellness, Learning, Files, Soubory, UceniVedomi, VzdalenaPlocha, Poznamky, Sync, Account, Trading, Fleet
}
