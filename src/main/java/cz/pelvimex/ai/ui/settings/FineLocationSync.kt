package cz.pelvimex.ai.ui.settings

import android.content.Context
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.location.LocationTracker

/**
 * Syncs the device location for the given session through [LocationTracker].
 */
suspend fun syncFineLocation(
    appContext: Context,
    sessionStore: SessionStore,
) {
    // No try/catch here, so any exception from the sync reaches the caller.
    LocationTracker.syncLocation(appContext, sessionStore)
}
