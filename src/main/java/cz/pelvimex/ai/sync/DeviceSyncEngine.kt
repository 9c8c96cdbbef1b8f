package cz.pelvimex.ai.sync

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.mergeJsonObjects
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceRegistrar
import cz.pelvimex.ai.device.MediaVaultReader
import cz.pelvimex.ai.device.VaultExportAction
import cz.pelvimex.ai.device.VaultExportResult
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device side of sync: contacts, calendar events and photos go from the phone to the server,
 * and the server's contacts, events and vault photos come down to the phone. Every member blocks,
 * so callers run it on IO (the hub, MainActivity.onResume, DeviceSyncWorker).
 *
 * What was sent is remembered in SessionStore, so an unchanged item is never sent twice: contacts
 * and events by a marker of their content ("up:..."), photos by their MediaStore id. What came
 * down is remembered by the server's id ("down:..."), and what the sync itself wrote to the phone
 * is marked as sent, so it does not go back up as a new item.
 */
object DeviceSyncEngine {

    /** Folder of the vault photos in the gallery (Pictures/SENTRA). */
    private const val VAULT_REL_PATH = "Pictures/SENTRA"

    /**
     * Runs every domain in a fixed order (contacts, calendar, photos; upload before download).
     * Logged out, or with sync switched off by the server, nothing runs and the list is empty.
     */
    fun runFullSync(context: Context, api: MobileApi, store: SessionStore): List<SyncDomainResult> {
        if (!store.isLoggedIn || !store.serverSyncEnabled) return emptyList()
        val deviceId = DeviceRegistrar.resolveDeviceId(context, store)
        return buildList {
            syncContactsUpload(context, api, store, deviceId)?.let(::add)
            if (store.exportContactsToDevice) syncContactsDownload(context, api)?.let(::add)
            add(syncCalendarUpload(context, api, store, deviceId))
            if (store.calendarSyncEnabled) add(syncCalendarServer(api, deviceId))
            if (store.exportCalendarToDevice) add(syncCalendarDownload(context, api))
            add(syncPhotosUpload(context, api, store, deviceId))
            if (store.exportVaultToGallery) add(syncPhotosDownload(context, api))
        }
    }

    // --- contacts ---

    /** Sends new and changed contacts; null when contact sync is off. */
    fun syncContactsUpload(context: Context, api: MobileApi, store: SessionStore, deviceId: String): SyncDomainResult? {
        if (!store.contactsSyncEnabled) return null
        return runDomain("contacts", "Sync kontaktů", "Telefon → server", api, deviceId) {
            check(SyncPermissions.hasContacts(context)) { "Chybí oprávnění ke kontaktům" }
            val contacts = readDeviceContacts(context)
            val fresh = contacts.filter { !store.isSyncMarkerExported(uploadMarker(it)) }
            if (fresh.isNotEmpty()) api.uploadSyncContacts(deviceId, JSONArray(fresh))
            // Marked only after the upload went through, so a failed one is retried next time.
            fresh.forEach { store.markSyncMarkerExported(uploadMarker(it)) }
            fresh.size to "Kontakty: odesláno ${fresh.size} z ${contacts.size}"
        }
    }

    /** Writes the server's contacts that the phone has not got yet; null when contact sync is off. */
    fun syncContactsDownload(context: Context, api: MobileApi): SyncDomainResult? {
        val store = SessionStore(context)
        if (!store.contactsSyncEnabled) return null
        return runDomain("contacts-export", "Kontakty do telefonu", "Server → telefon") {
            check(SyncPermissions.hasContacts(context)) { "Chybí oprávnění ke kontaktům" }
            val ownDevice = store.deviceId.orEmpty()
            var written = 0
            mergeJsonObjects(api.getSyncContacts().optJSONArray("contacts")).forEach { row ->
                val key = row.optString("person_key")
                // The phone's own contacts are on the server too; they are not written twice.
                if (key.isBlank() || (ownDevice.isNotEmpty() && row.optString("device_id") == ownDevice)) return@forEach
                if (store.isSyncMarkerExported("down:contact:$key")) return@forEach
                val onPhone = insertDeviceContact(context, row)
                store.markSyncMarkerExported("down:contact:$key")
                store.markSyncMarkerExported(uploadMarker(onPhone))
                written++
            }
            written to "Kontakty: do telefonu zapsáno $written"
        }
    }

    /** One contact per raw contact: name, phones, e-mails and birthday from the Data table. */
    private fun readDeviceContacts(context: Context): List<JSONObject> {
        val byRaw = linkedMapOf<Long, MutableMap<String, Any?>>()
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
            ),
            "${ContactsContract.Data.MIMETYPE} IN (?, ?, ?, ?)",
            arrayOf(NAME_TYPE, PHONE_TYPE, EMAIL_TYPE, EVENT_TYPE),
            null,
        )?.use { c ->
            while (c.moveToNext()) {
                val value = c.getString(2)?.trim().orEmpty()
                if (value.isEmpty()) continue
                val row = byRaw.getOrPut(c.getLong(0)) { mutableMapOf("phones" to mutableListOf<String>(), "emails" to mutableListOf<String>()) }
                @Suppress("UNCHECKED_CAST")
                when (c.getString(1)) {
                    NAME_TYPE -> row["name"] = value
                    PHONE_TYPE -> (row["phones"] as MutableList<String>) += value
                    EMAIL_TYPE -> (row["emails"] as MutableList<String>) += value
                    // Only the birthday among the contact's events is sent.
                    EVENT_TYPE -> if (c.getInt(3) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) row["birthday"] = value
                }
            }
        }
        @Suppress("UNCHECKED_CAST")
        return byRaw.map { (raw, row) ->
            contactJson(raw, row["name"] as String?, row["phones"] as List<String>, row["emails"] as List<String>, row["birthday"] as String?)
        }.filter { it.optString("display_name").isNotBlank() || it.getJSONArray("phones").length() > 0 }
    }

    /** The contact as it is sent; readDeviceContacts and insertDeviceContact build it alike. */
    private fun contactJson(rawId: Long, name: String?, phones: List<String>, emails: List<String>, birthday: String?): JSONObject =
        JSONObject()
            .put("external_id", "android-contact-$rawId")
            .put("display_name", name.orEmpty())
            .put("phones", JSONArray(phones))
            .put("emails", JSONArray(emails))
            .put("birthday", birthday)

    /** Creates a phone-only raw contact from a server row and returns it as readDeviceContacts would. */
    private fun insertDeviceContact(context: Context, row: JSONObject): JSONObject {
        val resolver = context.contentResolver
        val rawUri = resolver.insert(
            ContactsContract.RawContacts.CONTENT_URI,
            ContentValues().apply {
                putNull(ContactsContract.RawContacts.ACCOUNT_TYPE)
                putNull(ContactsContract.RawContacts.ACCOUNT_NAME)
            },
        ) ?: error("Kontakt nelze vytvořit")
        val rawId = ContentUris.parseId(rawUri)
        fun data(mime: String, value: String, type: Int?) {
            resolver.insert(
                ContactsContract.Data.CONTENT_URI,
                ContentValues().apply {
                    put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                    put(ContactsContract.Data.MIMETYPE, mime)
                    put(ContactsContract.Data.DATA1, value)
                    type?.let { put(ContactsContract.Data.DATA2, it) }
                },
            )
        }
        val name = row.optString("display_name").trim()
        val phones = strings(row.optJSONArray("phones"))
        val emails = strings(row.optJSONArray("emails"))
        val birthday = row.optString("birthday").trim().ifBlank { null }
        if (name.isNotEmpty()) data(NAME_TYPE, name, null)
        phones.forEach { data(PHONE_TYPE, it, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) }
        emails.forEach { data(EMAIL_TYPE, it, ContactsContract.CommonDataKinds.Email.TYPE_HOME) }
        birthday?.let { data(EVENT_TYPE, it, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) }
        return contactJson(rawId, name.ifEmpty { null }, phones, emails, birthday)
    }

    // --- calendar ---

    fun syncCalendarUpload(context: Context, api: MobileApi, store: SessionStore, deviceId: String): SyncDomainResult {
        if (!store.calendarSyncEnabled) return SyncDomainResult("calendar", true, "Kalendář: synchronizace vypnuta")
        return runDomain("calendar", "Sync kalendáře", "Telefon → server", api, deviceId) {
            check(SyncPermissions.hasCalendar(context)) { "Chybí oprávnění ke kalendáři" }
            val events = readDeviceEvents(context)
            val fresh = events.filter { !store.isSyncMarkerExported(uploadMarker(it)) }
            if (fresh.isNotEmpty()) api.uploadSyncCalendarEvents(deviceId, JSONArray(fresh))
            fresh.forEach { store.markSyncMarkerExported(uploadMarker(it)) }
            fresh.size to "Kalendář: odesláno ${fresh.size} z ${events.size}"
        }
    }

    /** The server merges what the phones sent into its own calendar. */
    fun syncCalendarServer(api: MobileApi, deviceId: String): SyncDomainResult =
        runDomain("calendar-server", "Kalendář na serveru", "Sloučení událostí") {
            val merged = api.runServerCalendarSync(deviceId).optInt("merged", 0)
            merged to "Kalendář na serveru: sloučeno $merged událostí"
        }

    /** Writes the server's events that the phone has not got yet. */
    fun syncCalendarDownload(context: Context, api: MobileApi): SyncDomainResult {
        val store = SessionStore(context)
        if (!store.calendarSyncEnabled) return SyncDomainResult("calendar-export", true, "Kalendář: synchronizace vypnuta")
        return runDomain("calendar-export", "Kalendář do telefonu", "Server → telefon") {
            check(SyncPermissions.hasCalendar(context)) { "Chybí oprávnění ke kalendáři" }
            val ownDevice = store.deviceId.orEmpty()
            // Looked up (or created) only when there is something to write.
            val calendarId by lazy { writableCalendarId(context) ?: error("Žádný kalendář pro zápis") }
            var written = 0
            mergeJsonObjects(api.getSyncCalendarEvents().optJSONArray("events")).forEach { row ->
                val id = row.optString("id")
                if (id.isBlank() || (ownDevice.isNotEmpty() && row.optString("device_id") == ownDevice)) return@forEach
                if (store.isSyncMarkerExported("down:event:$id")) return@forEach
                val start = parseMillis(row.optString("start")) ?: return@forEach
                val allDay = row.optBoolean("all_day", false)
                // Without an end an event lasts an hour, an all-day one a day.
                val end = parseMillis(row.optString("end")) ?: (start + if (allDay) 86_400_000L else 3_600_000L)
                val title = row.optString("title").ifBlank { "Událost" }
                val location = row.optString("location")
                val description = row.optString("description")
                val uri = context.contentResolver.insert(
                    CalendarContract.Events.CONTENT_URI,
                    ContentValues().apply {
                        put(CalendarContract.Events.CALENDAR_ID, calendarId)
                        put(CalendarContract.Events.TITLE, title)
                        put(CalendarContract.Events.DTSTART, start)
                        put(CalendarContract.Events.DTEND, end)
                        put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
                        // The calendar provider wants all-day events in UTC.
                        put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else ZoneId.systemDefault().id)
                        put(CalendarContract.Events.EVENT_LOCATION, location)
                        put(CalendarContract.Events.DESCRIPTION, description)
                    },
                ) ?: error("Událost nelze zapsat")
                store.markSyncMarkerExported("down:event:$id")
                store.markSyncMarkerExported(uploadMarker(eventJson(ContentUris.parseId(uri), title, start, end, allDay, location, description)))
                written++
            }
            written to "Kalendář: do telefonu zapsáno $written"
        }
    }

    /** Events from 30 days back on; recurring ones (no DTEND) are left out. */
    private fun readDeviceEvents(context: Context): List<JSONObject> {
        val since = System.currentTimeMillis() - 30L * 86_400_000L
        val events = mutableListOf<JSONObject>()
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DESCRIPTION,
            ),
            "${CalendarContract.Events.DTSTART} >= ?",
            arrayOf(since.toString()),
            "${CalendarContract.Events.DTSTART} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                if (c.isNull(3)) continue
                events += eventJson(
                    c.getLong(0), c.getString(1).orEmpty(), c.getLong(2), c.getLong(3),
                    c.getInt(4) == 1, c.getString(5).orEmpty(), c.getString(6).orEmpty(),
                )
            }
        }
        return events
    }

    private fun eventJson(id: Long, title: String, start: Long, end: Long, allDay: Boolean, location: String, description: String): JSONObject =
        JSONObject()
            .put("external_id", "android-event-$id")
            .put("title", title)
            .put("start", Instant.ofEpochMilli(start).toString())
            .put("end", Instant.ofEpochMilli(end).toString())
            .put("all_day", allDay)
            .put("location", location)
            .put("description", description)

    /** The first calendar the app may write to; without one, a local "SENTRA" calendar is made. */
    private fun writableCalendarId(context: Context): Long? {
        val resolver = context.contentResolver
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
            arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            null,
        )?.use { if (it.moveToFirst()) return it.getLong(0) }
        // Only a sync adapter may create a calendar; a local account needs no real adapter.
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "SENTRA")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, "SENTRA")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, "SENTRA")
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "SENTRA")
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, "SENTRA")
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }
        return resolver.insert(uri, values)?.let(ContentUris::parseId)
    }

    /** An instant ("2025-03-02T10:00:00Z"), a time with offset, or a date (midnight UTC). */
    private fun parseMillis(raw: String): Long? {
        val text = raw.trim().ifEmpty { return null }
        return runCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
    }

    // --- photos ---

    /**
     * Uploads recent gallery items, or the picked [uris]. The gallery pass follows the photos
     * toggle and Wi-Fi-only; picked items are the user's explicit choice and always go.
     */
    fun syncPhotosUpload(
        context: Context,
        api: MobileApi,
        store: SessionStore,
        deviceId: String,
        uris: List<Uri>? = null,
    ): SyncDomainResult {
        if (uris == null && !store.photosSyncEnabled) return SyncDomainResult("photos", true, "Fotky: synchronizace vypnuta")
        if (uris == null && store.photosWifiOnly && !isOnWifi(context)) {
            return SyncDomainResult("photos", true, "Fotky: čeká se na Wi-Fi")
        }
        return runDomain("photos", "Sync fotek", "Galerie → trezor", api, deviceId) {
            if (uris == null) check(SyncPermissions.hasMedia(context)) { "Chybí oprávnění k fotkám" }
            val items = if (uris == null) MediaVaultReader.readRecent(context) else MediaVaultReader.readUris(context, uris)
            val fresh = items.filter { !store.isMediaUploaded(it.mediaId) }
            fresh.forEachIndexed { index, item ->
                api.uploadSyncPhoto(deviceId, item.metadataJson(deviceId), item.displayName, item.mimeType, MediaVaultReader.readBytes(context, item))
                store.markMediaUploaded(item.mediaId)
                SyncActivityTracker.update("photos", "${index + 1}/${fresh.size}", (index + 1) * 100 / fresh.size)
            }
            fresh.size to "Fotky: nahráno ${fresh.size} z ${items.size}"
        }
    }

    /** Vault export: the server's photos that came from elsewhere go into Pictures/SENTRA. */
    fun syncPhotosDownload(context: Context, api: MobileApi): SyncDomainResult {
        val store = SessionStore(context)
        return runDomain("photos-export", "Trezor do galerie", "Server → galerie") {
            val ownDevice = store.deviceId.orEmpty()
            val results = mergeJsonObjects(api.getVaultPhotos().optJSONArray("items"))
                .filter { ownDevice.isEmpty() || it.optString("device_id") != ownDevice }
                .map { exportVaultItem(context, api, store, it) }
            val inserted = results.count { it.action == VaultExportAction.INSERTED }
            val updated = results.count { it.action == VaultExportAction.UPDATED }
            val skipped = results.count { it.action == VaultExportAction.SKIPPED }
            (inserted + updated) to "Trezor: $inserted nových, $updated přepsaných, $skipped beze změny"
        }
    }

    private fun exportVaultItem(context: Context, api: MobileApi, store: SessionStore, item: JSONObject): VaultExportResult {
        val id = item.optString("id")
        val name = item.optString("filename").substringAfterLast('/').ifBlank { "sentra-$id.jpg" }
        if (id.isBlank() || store.isSyncMarkerExported("down:photo:$id")) return VaultExportResult(VaultExportAction.SKIPPED, name)
        val bytes = api.getBytes(api.absoluteUrl(item.optString("url")))
        val resolver = context.contentResolver
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val withFolder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        // A same-named file already in the folder is overwritten instead of added a second time.
        val existing = resolver.query(
            collection,
            arrayOf(MediaStore.MediaColumns._ID),
            if (withFolder) "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND ${MediaStore.MediaColumns.RELATIVE_PATH} = ?"
            else "${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
            if (withFolder) arrayOf(name, "$VAULT_REL_PATH/") else arrayOf(name),
            null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else null }
        val uri = existing?.let { ContentUris.withAppendedId(collection, it) } ?: resolver.insert(
            collection,
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, item.optString("mime_type").ifBlank { "image/jpeg" })
                if (withFolder) put(MediaStore.MediaColumns.RELATIVE_PATH, "$VAULT_REL_PATH/")
            },
        ) ?: error("Nelze uložit $name")
        resolver.openOutputStream(uri, "wt")?.use { it.write(bytes) } ?: error("Nelze zapsat $name")
        store.markSyncMarkerExported("down:photo:$id")
        // The photo is now in the gallery; it must not go up to the vault again.
        store.markMediaUploaded(ContentUris.parseId(uri))
        return VaultExportResult(if (existing != null) VaultExportAction.UPDATED else VaultExportAction.INSERTED, name)
    }

    private fun isOnWifi(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    // --- shared ---

    /**
     * Runs one domain between SyncActivityTracker.begin and end and records its result. A domain
     * that belongs to the device (given [deviceId]) is also reported to the server. A failure
     * becomes a result with ok = false, so one domain never stops the next.
     */
    private inline fun runDomain(
        domain: String,
        title: String,
        detail: String,
        api: MobileApi? = null,
        deviceId: String? = null,
        block: () -> Pair<Int, String>,
    ): SyncDomainResult {
        SyncActivityTracker.begin(domain, title, detail)
        val result = try {
            val (count, message) = block()
            SyncDomainResult(domain, true, message, count)
        } catch (e: Exception) {
            SyncDomainResult(domain, false, e.message?.takeIf { it.isNotBlank() } ?: "$title selhal", 0)
        } finally {
            SyncActivityTracker.end(domain)
        }
        SyncActivityTracker.recordResult(domain, result.ok, result.message)
        if (api != null && deviceId != null) {
            // A report that does not arrive does not undo a finished sync.
            runCatching {
                api.reportSyncDomain(deviceId, domain, result.ok, result.count, result.message, result.message.takeIf { !result.ok })
            }
        }
        return result
    }

    /** Marker of an item's content: a changed contact or event gets a new one and goes up again. */
    private fun uploadMarker(item: JSONObject): String = "up:${item.optString("external_id")}:${item.toString().hashCode()}"

    private fun strings(array: JSONArray?): List<String> =
        (0 until (array?.length() ?: 0)).mapNotNull { array?.optString(it)?.trim()?.takeIf(String::isNotEmpty) }

    private val NAME_TYPE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
    private val PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
    private val EMAIL_TYPE = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
    private val EVENT_TYPE = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
}
