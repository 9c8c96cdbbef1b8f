/*
 * Packages the update download-and-install prompt as a suspend function over a CoroutineScope,
 * which it ignores, handing all work to AppUpdateCoordinator.
 */
package cz.pelvimex.ai.ui

import android.content.Context
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.update.AppUpdateCoordinator
import kotlinx.coroutines.CoroutineScope

internal class AppUpdatePrompt(
    private val appContext: Context?,
    private val api: MobileApi,
    private val sessionStore: SessionStore,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The context must be non-null here; a null one throws NullPointerException.
        AppUpdateCoordinator.downloadAndPromptInstall(appContext!!, api, sessionStore)
    }
}
