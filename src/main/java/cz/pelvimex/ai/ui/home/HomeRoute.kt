package cz.pelvimex.ai.ui.home

/**
 * Private, so these routes can be named only inside this file.
 */
private enum class HomeRoute {
    Hub,
    ServerOverview,
    Devices,
}
