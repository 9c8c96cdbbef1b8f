/*
 * Checks the server for newer app builds, downloads the chosen APK into the cache and hands it to
 * the system package installer, publishing progress through one StateFlow. checkForUpdates polls,
 * passes the result to applyPoll and may go on to downloadAndPromptInstall, which ends in
 * launchInstall. An install that has been started is first stored in SharedPreferences. A later
 * check commits it to sessionStore.lastAppUpdateId only once the running version code has reached
 * it. Cancellation clears the busy flag and is rethrown, while other exceptions become an error in
 * the state.
 */
package cz.pelvimex.ai.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import cz.pelvimex.ai.data.api.AppUpdateInfo
import cz.pelvimex.ai.data.api.AppUpdatePollResult
import cz.pelvimex.ai.BuildConfig
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceRegistrar
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppUpdateCoordinator {
    /**
     * Updated by copy for progress, but applyPoll and dismiss replace it outright, which drops
     * earlier errors and messages.
     */
    private val _state = MutableStateFlow(AppUpdateUiState())
    val state: StateFlow<AppUpdateUiState> = _state.asStateFlow()

    suspend fun checkForUpdates(
        context: Context,
        api: MobileApi,
        sessionStore: SessionStore,
        autoDownload: Boolean = sessionStore.autoAppUpdates,
    ) {
        // Not logged in means no poll and no change to the state.
        if (!sessionStore.isLoggedIn) return
        _state.value = _state.value.copy(isChecking = true, error = null)
        try {
            // A prompted update counts as installed once the app runs at its version code.
            val installed = installedVersionCode(context)
            val pending = context.getSharedPreferences(PENDING_INSTALL, Context.MODE_PRIVATE)
            // The Int.MAX_VALUE default means a missing record never matches; with a pending 42,
            // an installed 42 commits the update id while 41 keeps it pending.
            if (pending.getInt("version_code", Int.MAX_VALUE) <= installed) {
                sessionStore.lastAppUpdateId = pending.getString("update_id", null)
                pending.edit().clear().apply()
            }
            val deviceId = DeviceRegistrar.resolveDeviceId(context, sessionStore)
            val poll =
                withContext(Dispatchers.IO) {
                    api.pollAppUpdates(
                        deviceId = deviceId,
                        afterUpdateId = sessionStore.lastAppUpdateId ?: "",
                        currentVersionCode = installed,
                    )
                }
            // Replaces the whole state, so isChecking ends false and any earlier error is cleared.
            applyPoll(poll)
            val update = poll.latest
            if (autoDownload && poll.hasUpdate && update != null) {
                downloadAndPromptInstall(context, api, sessionStore, update)
            }
        } catch (e: CancellationException) {
            _state.value = _state.value.copy(isChecking = false)
            throw e
        } catch (e: Exception) {
            // A null or blank message leaves error null, so a failed check can show no text.
            _state.value =
                _state.value.copy(error = e.message?.takeIf { it.isNotBlank() }, isChecking = false)
        }
    }

    suspend fun downloadAndPromptInstall(
        context: Context,
        api: MobileApi,
        sessionStore: SessionStore,
        update: AppUpdateInfo? = _state.value.update,
    ) {
        // Without an update it returns before touching the state.
        val info = update ?: return
        _state.value =
            _state.value.copy(
                isDownloading = true,
                error = null,
                message = "Stahuji ${info.versionName ?: "novou verzi"}…",
            )
        try {
            val deviceId = DeviceRegistrar.resolveDeviceId(context, sessionStore)
            // Named per version code, for example versionCode 57 gives updates/hiro-57.apk in the
            // cache directory.
            val outFile = File(context.cacheDir, "updates/hiro-${info.versionCode}.apk")
            withContext(Dispatchers.IO) {
                api.downloadAppUpdate(info.updateId, outFile)
                // Runs only if the download returned without throwing.
                api.reportAppUpdateDownload(info.updateId, deviceId, outFile.name)
            }
            _state.value =
                _state.value.copy(isDownloading = false, message = "Připraveno k instalaci")
            launchInstall(context, outFile, info, sessionStore, deviceId, api)
        } catch (e: CancellationException) {
            _state.value = _state.value.copy(isDownloading = false)
            throw e
        } catch (e: Exception) {
            _state.value =
                _state.value.copy(
                    error = e.message?.takeIf { it.isNotBlank() } ?: "Stažení selhalo",
                    isDownloading = false,
                )
        }
    }

    private fun installedVersionCode(context: Context): Int =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()

    fun dismiss() {
        _state.value = AppUpdateUiState()
    }

    private fun applyPoll(poll: AppUpdatePollResult) {
        val update = poll.latest
        val msg =
            when {
                // The server's notification text wins; otherwise trim removes the trailing space
                // left when versionName is null.
                poll.hasUpdate ->
                    poll.notificationMessage
                        ?: "K dispozici je nová verze ${update?.versionName ?: ""}".trim()
                else -> null
            }
        _state.value =
            AppUpdateUiState(
                isChecking = false,
                hasUpdate = poll.hasUpdate,
                update = update,
                message = msg,
            )
    }

    private suspend fun launchInstall(
        context: Context,
        apkFile: File,
        info: AppUpdateInfo,
        sessionStore: SessionStore,
        deviceId: String,
        api: MobileApi,
    ) {
        // getUriForFile throws if the file lies outside the paths configured for that provider
        // authority.
        val uri =
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile,
            )
        val intent =
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Required when starting an activity from a non-Activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Lets the installer read the content URI without storage access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        context.startActivity(intent)

        // The installer may still be cancelled or fail, so the update is only remembered as
        // pending; checkForUpdates records it once the app runs at its version code.
        context.getSharedPreferences(PENDING_INSTALL, Context.MODE_PRIVATE).edit()
            .putString("update_id", info.updateId).putInt("version_code", info.versionCode).apply()
        // Reported as soon as the installer is launched, before its outcome is known; the name
        // falls back to the running build's VERSION_NAME.
        withContext(Dispatchers.IO) {
            api.reportAppUpdateInstall(
                updateId = info.updateId,
                deviceId = deviceId,
                installedVersionName = info.versionName ?: BuildConfig.VERSION_NAME,
            )
        }
    }

    private const val PENDING_INSTALL = "app_update_pending"
}
