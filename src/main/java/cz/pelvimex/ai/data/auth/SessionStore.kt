/*
 * Keeps the login session, server address, feature switches, sync bookkeeping and last known
 * location in one encrypted SharedPreferences file named hiro_session. Each property reads its key
 * again on every access and falls back to a fixed default. Each setter writes with an asynchronous
 * apply, so a read made right after a set already returns the new value. String setters trim their
 * input, and some nullable ones remove the key on blank input. clearSession drops only login
 * state, while clear wipes every key, including device id and origin.
 */
package cz.pelvimex.ai.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import cz.pelvimex.ai.BuildConfig
import cz.pelvimex.ai.data.api.MobileCapabilities
import cz.pelvimex.ai.location.LocationFix

/**
 * Holds no cached values of its own, so every getter reflects whatever is currently in the file.
 */
class SessionStore(context: Context) {

    /**
     * Preference names are encrypted with deterministic AES256_SIV, so a given key name always
     * maps to the same stored name and lookups still work, while values use AES256_GCM under a
     * master key kept in the Android Keystore.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "hiro_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * When nothing is stored, this returns DEFAULT_ORIGIN, and the elvis also covers a null
     * result. The setter trims but never removes, so setting a blank origin stores an empty string
     * rather than restoring the default.
     */
    var apiOrigin: String
        get() = prefs.getString(KEY_ORIGIN, DEFAULT_ORIGIN) ?: DEFAULT_ORIGIN
        set(value) = prefs.edit().putString(KEY_ORIGIN, value.trim()).apply()

    /**
     * isLoggedIn treats a blank token the same as a missing one, so storing "  " trims to "" and
     * reads as logged out.
     */
    var sessionToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value?.trim()).apply()

    var username: String?
        get() = prefs.getString(KEY_USERNAME, null)
        set(value) = prefs.edit().putString(KEY_USERNAME, value?.trim()).apply()

    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE_ID, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_ID, value?.trim()).apply()

    /**
     * Reads 0 until the first heartbeat is recorded.
     */
    var lastHeartbeatAt: Long
        get() = prefs.getLong(KEY_LAST_HEARTBEAT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_HEARTBEAT, value).apply()

    /**
     * Unlike the token fields, a blank value here is stored as an empty string rather than
     * removed, and a missing key also reads as "".
     */
    var fallbackEdgeUrl: String
        get() = prefs.getString(KEY_FALLBACK_EDGE_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_FALLBACK_EDGE_URL, value.trim()).apply()

    /**
     * Blank or null input removes the key, so a later read returns null and never an empty token.
     */
    var fallbackEdgeToken: String?
        get() = prefs.getString(KEY_FALLBACK_EDGE_TOKEN, null)
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove(KEY_FALLBACK_EDGE_TOKEN) else putString(KEY_FALLBACK_EDGE_TOKEN, value.trim())
            }.apply()
        }

    var lastPushToken: String?
        get() = prefs.getString(KEY_LAST_PUSH_TOKEN, null)
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove(KEY_LAST_PUSH_TOKEN) else putString(KEY_LAST_PUSH_TOKEN, value.trim())
            }.apply()
        }

    var locationSyncEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCATION_SYNC_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_LOCATION_SYNC_ENABLED, value).apply()

    /**
     * Off by default, unlike the location, calendar, contacts, photos and server sync switches, so
     * background location sync needs an explicit opt-in.
     */
    var backgroundLocationSyncEnabled: Boolean
        get() = prefs.getBoolean(KEY_BACKGROUND_LOCATION_SYNC, false)
        set(value) = prefs.edit().putBoolean(KEY_BACKGROUND_LOCATION_SYNC, value).apply()

    var calendarSyncEnabled: Boolean
        get() = prefs.getBoolean(KEY_CALENDAR_SYNC, true)
        set(value) = prefs.edit().putBoolean(KEY_CALENDAR_SYNC, value).apply()

    var contactsSyncEnabled: Boolean
        get() = prefs.getBoolean(KEY_CONTACTS_SYNC, true)
        set(value) = prefs.edit().putBoolean(KEY_CONTACTS_SYNC, value).apply()

    var photosSyncEnabled: Boolean
        get() = prefs.getBoolean(KEY_PHOTOS_SYNC, true)
        set(value) = prefs.edit().putBoolean(KEY_PHOTOS_SYNC, value).apply()

    var serverSyncEnabled: Boolean
        get() = prefs.getBoolean(KEY_SERVER_SYNC_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_SERVER_SYNC_ENABLED, value).apply()

    var photosWifiOnly: Boolean
        get() = prefs.getBoolean(KEY_PHOTOS_WIFI_ONLY, true)
        set(value) = prefs.edit().putBoolean(KEY_PHOTOS_WIFI_ONLY, value).apply()

    var autoSyncOnResume: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SYNC_RESUME, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_SYNC_RESUME, value).apply()

    var autoAppUpdates: Boolean
        get() = prefs.getBoolean(KEY_AUTO_APP_UPDATES, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_APP_UPDATES, value).apply()

    /**
     * Blank input removes the key, so null is the only "no update seen" state a reader has to
     * handle.
     */
    var lastAppUpdateId: String?
        get() = prefs.getString(KEY_LAST_APP_UPDATE_ID, null)
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove(KEY_LAST_APP_UPDATE_ID) else putString(KEY_LAST_APP_UPDATE_ID, value.trim())
            }.apply()
        }

    var exportVaultToGallery: Boolean
        get() = prefs.getBoolean(KEY_EXPORT_VAULT_GALLERY, true)
        set(value) = prefs.edit().putBoolean(KEY_EXPORT_VAULT_GALLERY, value).apply()

    var exportContactsToDevice: Boolean
        get() = prefs.getBoolean(KEY_EXPORT_CONTACTS_DEVICE, true)
        set(value) = prefs.edit().putBoolean(KEY_EXPORT_CONTACTS_DEVICE, value).apply()

    var exportCalendarToDevice: Boolean
        get() = prefs.getBoolean(KEY_EXPORT_CALENDAR_DEVICE, true)
        set(value) = prefs.edit().putBoolean(KEY_EXPORT_CALENDAR_DEVICE, value).apply()

    /**
     * Blank markers are never stored by markSyncMarkerExported, so they always read as not
     * exported.
     */
    fun isSyncMarkerExported(marker: String): Boolean {
        if (marker.isBlank()) return false
        return prefs.getStringSet(KEY_EXPORTED_SYNC_MARKERS, emptySet())?.contains(marker) == true
    }

    /**
     * Repeated calls with the same marker keep one copy and move it to the newest position. Blank
     * markers are ignored, which also keeps empty lines out of the stored order text.
     */
    fun markSyncMarkerExported(marker: String) {
        if (marker.isBlank()) return
        // The set returned by getStringSet must not be modified in place, so it is copied before
        // the new marker is added.
        val next = (prefs.getStringSet(KEY_EXPORTED_SYNC_MARKERS, emptySet()) ?: emptySet()).toMutableSet()
        next.add(marker)
        // A string set keeps no order, so the marking order is kept in its own list. Markers the
        // list does not hold count as the oldest.
        val listed = prefs.getString(KEY_EXPORTED_SYNC_ORDER, "").orEmpty().split('\n').filter { it in next && it != marker }
        // Example: the set holds a, b, c plus the new d, and the stored order is "b\na". listed
        // becomes [b, a], so the order is [c, b, a, d]. With 801 entries, c would be dropped from
        // both the list and the set.
        val order = (next - listed.toSet() - marker + listed + marker).toMutableList()
        // Keep at most 800 markers, dropping the oldest first.
        while (order.size > 800) next.remove(order.removeAt(0))
        // The set and its order text are written in one edit, so they are replaced together.
        prefs.edit().putStringSet(KEY_EXPORTED_SYNC_MARKERS, next)
            .putString(KEY_EXPORTED_SYNC_ORDER, order.joinToString("\n")).apply()
    }

    /**
     * Media ids are stored as decimal strings in a string set, copied before adding for the same
     * reason as the sync markers. No limit is applied here.
     */
    fun markMediaUploaded(mediaId: Long) {
        val next = (prefs.getStringSet(KEY_UPLOADED_MEDIA_IDS, emptySet()) ?: emptySet()).toMutableSet()
        next.add(mediaId.toString())
        prefs.edit().putStringSet(KEY_UPLOADED_MEDIA_IDS, next).apply()
    }

    /**
     * The id is compared in the same decimal string form that markMediaUploaded writes.
     */
    fun isMediaUploaded(mediaId: Long): Boolean {
        val uploaded = prefs.getStringSet(KEY_UPLOADED_MEDIA_IDS, emptySet()) ?: emptySet()
        return uploaded.contains(mediaId.toString())
    }

    /**
     * Defaults to CAMERA_VIEW_MODE_LOCAL. The setter only trims and does not check the value
     * against the two companion constants.
     */
    var cameraViewMode: String
        get() = prefs.getString(KEY_CAMERA_VIEW_MODE, CAMERA_VIEW_MODE_LOCAL) ?: CAMERA_VIEW_MODE_LOCAL
        set(value) = prefs.edit().putString(KEY_CAMERA_VIEW_MODE, value.trim()).apply()

    var camerasGridLivePreview: Boolean
        get() = prefs.getBoolean(KEY_CAMERAS_GRID_LIVE, false)
        set(value) = prefs.edit().putBoolean(KEY_CAMERAS_GRID_LIVE, value).apply()

    /**
     * Reads "list" until a layout is stored. Other values are stored as given after trimming.
     */
    var camerasGridLayout: String
        get() = prefs.getString(KEY_CAMERAS_GRID_LAYOUT, "list") ?: "list"
        set(value) = prefs.edit().putString(KEY_CAMERAS_GRID_LAYOUT, value.trim()).apply()

    /**
     * Latitude and longitude are stored as strings because SharedPreferences has no double type,
     * and a float would lose precision. A missing accuracy is written as -1. All five keys go in
     * one edit.
     */
    fun saveLastLocation(fix: LocationFix) {
        prefs.edit()
            .putString(KEY_LAST_LOC_AT, fix.capturedAt)
            .putString(KEY_LAST_LOC_LAT, fix.lat.toString())
            .putString(KEY_LAST_LOC_LON, fix.lon.toString())
            .putFloat(KEY_LAST_LOC_ACC, fix.accuracyM?.toFloat() ?: -1f)
            .putString(KEY_LAST_LOC_SOURCE, fix.source)
            .apply()
    }

    /**
     * Null when no fix was saved or the stored text does not parse as a Double, and the same holds
     * for longitude.
     */
    val lastLocationLat: Double?
        get() = prefs.getString(KEY_LAST_LOC_LAT, null)?.toDoubleOrNull()

    val lastLocationLon: Double?
        get() = prefs.getString(KEY_LAST_LOC_LON, null)?.toDoubleOrNull()

    /** A negative stored accuracy means it was unknown. */
    val lastLocationAccuracyM: Float?
        get() = prefs.getFloat(KEY_LAST_LOC_ACC, -1f).takeUnless { it < 0f }

    /**
     * Returned exactly as the fix supplied it, with no parsing or trimming.
     */
    val lastLocationAt: String?
        get() = prefs.getString(KEY_LAST_LOC_AT, null)

    val lastLocationSource: String?
        get() = prefs.getString(KEY_LAST_LOC_SOURCE, null)

    /**
     * Decides whether clearSession keeps the username and password. It is reset to false only by
     * clearSavedCredentials or setPasswordPersistence(false).
     */
    var rememberPassword: Boolean
        get() = prefs.getBoolean(KEY_REMEMBER_PASSWORD, false)
        set(value) = prefs.edit().putBoolean(KEY_REMEMBER_PASSWORD, value).apply()

    /**
     * Readable from outside but writable only through setPasswordPersistence, which keeps the flag
     * and the stored password in step.
     */
    var savedPassword: String?
        get() = prefs.getString(KEY_PASSWORD, null)
        /**
         * Blank input removes the key. A non-blank password is stored untrimmed, so leading and
         * trailing spaces are kept.
         */
        private set(value) = prefs.edit().apply {
            if (value.isNullOrBlank()) remove(KEY_PASSWORD) else putString(KEY_PASSWORD, value)
        }.apply()

    /**
     * Both conditions must hold, so a password left behind while the flag is off does not count.
     */
    val hasSavedPassword: Boolean
        get() = rememberPassword && !savedPassword.isNullOrBlank()

    val isLoggedIn: Boolean
        get() = !sessionToken.isNullOrBlank()

    /**
     * Enabling with a blank or null password turns the flag on and leaves any earlier saved
     * password in place. Disabling always removes the saved password.
     */
    fun setPasswordPersistence(enabled: Boolean, password: String? = null) {
        rememberPassword = enabled
        if (enabled && !password.isNullOrBlank()) savedPassword = password
        else if (!enabled) savedPassword = null
    }

    /**
     * Removes the token, resets the stored capabilities, and removes username and password only
     * when rememberPassword is false. Origin, device id, settings and sync bookkeeping are kept.
     */
    fun clearSession() {
        prefs.edit().remove(KEY_TOKEN).apply()
        // Writes through the capabilities setter, so every capability flag is rewritten from a
        // default-constructed MobileCapabilities.
        capabilities = MobileCapabilities()
        // rememberPassword is read here, after the token removal, and is itself left unchanged, so
        // the next login sees the same choice.
        if (!rememberPassword) prefs.edit().remove(KEY_PASSWORD).remove(KEY_USERNAME).apply()
    }

    /**
     * Unlike clearSession, this leaves the session token untouched and also switches the remember
     * flag off in the same edit.
     */
    fun clearSavedCredentials() {
        prefs.edit()
            .remove(KEY_PASSWORD)
            .remove(KEY_USERNAME)
            .putBoolean(KEY_REMEMBER_PASSWORD, false)
            .apply()
    }

    /**
     * Example: setting " xauusd " stores "XAUUSD". The timeframe below is normalized the same way,
     * so "m5" reads back as "M5".
     */
    var tradingSymbol: String
        get() = prefs.getString(KEY_TRADING_SYMBOL, "XAUUSD") ?: "XAUUSD"
        set(value) = prefs.edit().putString(KEY_TRADING_SYMBOL, value.trim().uppercase()).apply()

    var tradingTimeframe: String
        get() = prefs.getString(KEY_TRADING_TIMEFRAME, "M5") ?: "M5"
        set(value) = prefs.edit().putString(KEY_TRADING_TIMEFRAME, value.trim().uppercase()).apply()

    var tradingNotifyOnPublish: Boolean
        get() = prefs.getBoolean(KEY_TRADING_NOTIFY_PUBLISH, true)
        set(value) = prefs.edit().putBoolean(KEY_TRADING_NOTIFY_PUBLISH, value).apply()

    var tradingAlarmOnSignalChange: Boolean
        get() = prefs.getBoolean(KEY_TRADING_ALARM_SIGNAL, false)
        set(value) = prefs.edit().putBoolean(KEY_TRADING_ALARM_SIGNAL, value).apply()

    /**
     * These trading switches follow the plain boolean pattern. Only live polling and SMA20 default
     * to on, among polling and the chart overlays.
     */
    var tradingLivePollEnabled: Boolean
        get() = prefs.getBoolean(KEY_TRADING_LIVE_POLL, true)
        set(value) = prefs.edit().putBoolean(KEY_TRADING_LIVE_POLL, value).apply()

    var tradingShowSma20: Boolean
        get() = prefs.getBoolean(KEY_TRADING_SHOW_SMA20, true)
        set(value) = prefs.edit().putBoolean(KEY_TRADING_SHOW_SMA20, value).apply()

    var tradingShowEma12: Boolean
        get() = prefs.getBoolean(KEY_TRADING_SHOW_EMA12, false)
        set(value) = prefs.edit().putBoolean(KEY_TRADING_SHOW_EMA12, value).apply()

    var tradingShowBb: Boolean
        get() = prefs.getBoolean(KEY_TRADING_SHOW_BB, false)
        set(value) = prefs.edit().putBoolean(KEY_TRADING_SHOW_BB, value).apply()

    /**
     * When nothing is stored, only chat and settings read as enabled. The setter writes all twelve
     * flags in a single edit, so they change together.
     */
    var capabilities: MobileCapabilities
        get() = MobileCapabilities(
            chat = prefs.getBoolean(KEY_CAP_CHAT, true),
            cameras = prefs.getBoolean(KEY_CAP_CAMERAS, false),
            organizer = prefs.getBoolean(KEY_CAP_ORGANIZER, false),
            dashboard = prefs.getBoolean(KEY_CAP_DASHBOARD, false),
            trading = prefs.getBoolean(KEY_CAP_TRADING, false),
            learning = prefs.getBoolean(KEY_CAP_LEARNING, false),
            wellness = prefs.getBoolean(KEY_CAP_WELLNESS, false),
            household = prefs.getBoolean(KEY_CAP_HOUSEHOLD, false),
            settings = prefs.getBoolean(KEY_CAP_SETTINGS, true),
            system = prefs.getBoolean(KEY_CAP_SYSTEM, false),
            monitoring = prefs.getBoolean(KEY_CAP_MONITORING, false),
            content = prefs.getBoolean(KEY_CAP_CONTENT, false),
        )
        set(value) = prefs.edit()
            .putBoolean(KEY_CAP_CHAT, value.chat)
            .putBoolean(KEY_CAP_CAMERAS, value.cameras)
            .putBoolean(KEY_CAP_ORGANIZER, value.organizer)
            .putBoolean(KEY_CAP_DASHBOARD, value.dashboard)
            .putBoolean(KEY_CAP_TRADING, value.trading)
            .putBoolean(KEY_CAP_LEARNING, value.learning)
            .putBoolean(KEY_CAP_WELLNESS, value.wellness)
            .putBoolean(KEY_CAP_HOUSEHOLD, value.household)
            .putBoolean(KEY_CAP_SETTINGS, value.settings)
            .putBoolean(KEY_CAP_SYSTEM, value.system)
            .putBoolean(KEY_CAP_MONITORING, value.monitoring)
            .putBoolean(KEY_CAP_CONTENT, value.content)
            .apply()

    /**
     * Removes every key, so the getters return their defaults afterwards: apiOrigin returns
     * DEFAULT_ORIGIN, and deviceId and sessionToken return null.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * The two camera view mode constants are public so callers can compare against cameraViewMode.
     * The key names are private, so each one is reached only through this class.
     */
    companion object {
        const val CAMERA_VIEW_MODE_LOCAL = "local"
        const val CAMERA_VIEW_MODE_SERVER = "server"
        private const val KEY_AUTO_APP_UPDATES = "auto_app_updates"
        private const val KEY_LAST_APP_UPDATE_ID = "last_app_update_id"
        private const val KEY_EXPORT_VAULT_GALLERY = "export_vault_to_gallery"
        private const val KEY_EXPORT_CONTACTS_DEVICE = "export_contacts_to_device"
        private const val KEY_EXPORT_CALENDAR_DEVICE = "export_calendar_to_device"
        /**
         * The set of exported markers and their order text are separate keys, kept in step by
         * markSyncMarkerExported.
         */
        private const val KEY_EXPORTED_SYNC_MARKERS = "exported_sync_markers"
        private const val KEY_EXPORTED_SYNC_ORDER = "exported_sync_order"
        private const val KEY_UPLOADED_MEDIA_IDS = "uploaded_media_ids"
        /** The system property hiro.origin (the start and the tests) points it at the stand-in. */
        val DEFAULT_ORIGIN: String = System.getProperty("hiro.origin") ?: BuildConfig.DEFAULT_API_ORIGIN
        /**
         * apiOrigin falls back to DEFAULT_ORIGIN only when this key is missing. DEFAULT_ORIGIN is
         * resolved once, when the companion object is initialized, so changing the system property
         * later has no effect.
         */
        private const val KEY_ORIGIN = "api_origin"
        private const val KEY_TOKEN = "session_token"
        private const val KEY_USERNAME = "username"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_LAST_HEARTBEAT = "last_heartbeat_at"
        private const val KEY_FALLBACK_EDGE_URL = "fallback_edge_url"
        private const val KEY_FALLBACK_EDGE_TOKEN = "fallback_edge_token"
        private const val KEY_LAST_PUSH_TOKEN = "last_push_token"
        private const val KEY_LOCATION_SYNC_ENABLED = "location_sync_enabled"
        private const val KEY_BACKGROUND_LOCATION_SYNC = "background_location_sync_enabled"
        private const val KEY_CALENDAR_SYNC = "calendar_sync_enabled"
        private const val KEY_CONTACTS_SYNC = "contacts_sync_enabled"
        private const val KEY_PHOTOS_SYNC = "photos_sync_enabled"
        private const val KEY_SERVER_SYNC_ENABLED = "server_sync_enabled"
        private const val KEY_PHOTOS_WIFI_ONLY = "photos_wifi_only"
        private const val KEY_AUTO_SYNC_RESUME = "auto_sync_on_resume"
        private const val KEY_REMEMBER_PASSWORD = "remember_password"
        private const val KEY_PASSWORD = "saved_password"
        private const val KEY_TRADING_SYMBOL = "trading_symbol"
        private const val KEY_TRADING_TIMEFRAME = "trading_timeframe"
        private const val KEY_TRADING_NOTIFY_PUBLISH = "trading_notify_publish"
        private const val KEY_TRADING_ALARM_SIGNAL = "trading_alarm_signal"
        private const val KEY_CAMERA_VIEW_MODE = "camera_view_mode"
        private const val KEY_CAMERAS_GRID_LIVE = "cameras_grid_live_preview"
        private const val KEY_CAMERAS_GRID_LAYOUT = "cameras_grid_layout"
        private const val KEY_TRADING_LIVE_POLL = "trading_live_poll"
        private const val KEY_TRADING_SHOW_SMA20 = "trading_show_sma20"
        private const val KEY_TRADING_SHOW_EMA12 = "trading_show_ema12"
        private const val KEY_TRADING_SHOW_BB = "trading_show_bb"
        /**
         * Each capability flag has its own key. Chat and settings default to true when these keys
         * are missing, and the rest default to false.
         */
        private const val KEY_CAP_CHAT = "cap_chat"
        private const val KEY_CAP_CAMERAS = "cap_cameras"
        private const val KEY_CAP_ORGANIZER = "cap_organizer"
        private const val KEY_CAP_DASHBOARD = "cap_dashboard"
        private const val KEY_CAP_TRADING = "cap_trading"
        private const val KEY_CAP_LEARNING = "cap_learning"
        private const val KEY_CAP_WELLNESS = "cap_wellness"
        private const val KEY_CAP_HOUSEHOLD = "cap_household"
        private const val KEY_CAP_SETTINGS = "cap_settings"
        private const val KEY_CAP_SYSTEM = "cap_system"
        private const val KEY_CAP_MONITORING = "cap_monitoring"
        private const val KEY_CAP_CONTENT = "cap_content"
        /**
         * The five last-location keys are written together by saveLastLocation but read back
         * separately, each with its own null handling.
         */
        private const val KEY_LAST_LOC_AT = "last_loc_at"
        private const val KEY_LAST_LOC_LAT = "last_loc_lat"
        private const val KEY_LAST_LOC_LON = "last_loc_lon"
        private const val KEY_LAST_LOC_ACC = "last_loc_acc"
        private const val KEY_LAST_LOC_SOURCE = "last_loc_source"
    }
}
