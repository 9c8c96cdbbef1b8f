package cz.pelvimex.ai.ui.home

/**
 * Internal, so only the home package (HomeScreen and its detail views) names these routes.
 */
internal enum class HomeRoute {
    Hub,
    ServerOverview,
    Devices,
}
