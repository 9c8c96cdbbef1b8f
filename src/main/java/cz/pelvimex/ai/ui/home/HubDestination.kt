/*
 * Enumerates eighteen hub destinations, and declaration order fixes each constant's ordinal and
 * its place in values().
 */
package cz.pelvimex.ai.ui.home

enum class HubDestination {
    Chat,
    Cameras,
    Settings,
    Organizer,
    Household,
    Notifications,
    ServerOverview,
    Devices,
    Messenger,
    Learning,
    Wellness,
    Files,
    Trading,
    Fleet,
    Content,
    Platform,
    Poznamky,
    Studio,
}
