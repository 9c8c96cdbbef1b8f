/*
 * Backs the contacts, calendar and media authorities in Robolectric tests with an in-memory SQLite
 * database for each provider instance. Every query, insert, update and delete first calls ensure,
 * which creates the table named after the URI path and adds any column that the values,
 * projection, selection or sort mention, so tests need no schema. A numeric last path segment
 * becomes an _id condition through where. The companion registers the provider for each authority
 * and has helpers that seed contacts, events and images, plus a reader for one column.
 */
package cz.pelvimex.ai.sync

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/**
 * The device's contacts, calendar and media stores, which Robolectric lacks: per authority a small
 * SQLite store whose table is the URI path (ids left out) and whose columns appear as they are
 * used (times and levels as numbers, so "dtstart >= ?" compares as on a device). Files written
 * through it live under the app's files dir.
 */
class DeviceStore : ContentProvider() {
    /**
     * Created in onCreate, so every instance that setupContentProvider builds for an authority has
     * its own tables.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        return true
    }

    /**
     * Drops every all-digit segment and joins the rest with underscores. For example,
     * raw_contacts/5 gives raw_contacts and external/images/media gives external_images_media, so
     * an item URI and its collection share one table.
     */
    private fun table(uri: Uri) = uri.pathSegments.filterNot { s -> s.all(Char::isDigit) }.joinToString("_")

    /**
     * The selection is wrapped in parentheses so an OR inside it cannot escape the id condition.
     * For example, "title = ?" on events/7 gives "(title = ?) AND _id = 7". With neither part the
     * result is null, which matches all rows.
     */
    private fun where(uri: Uri, selection: String?): String? =
        listOfNotNull(selection?.let { "($it)" }, uri.lastPathSegment?.takeIf { s -> s.all(Char::isDigit) }?.let { "_id = $it" })
            .joinToString(" AND ").ifEmpty { null }

    /**
     * Identifiers in the SQL fragments must start with a letter or underscore, so numeric literals
     * and ? placeholders add no column. Only columns the table lacks are added: those listed in
     * NUMBERS get NUMERIC affinity and the rest get TEXT.
     */
    private fun ensure(table: String, columns: Iterable<String>, vararg sql: String?) {
        db.execSQL("CREATE TABLE IF NOT EXISTS $table (_id INTEGER PRIMARY KEY AUTOINCREMENT)")
        val have = db.rawQuery("PRAGMA table_info($table)", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(1)) } }
        val words = sql.flatMap { Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(it.orEmpty()).map { m -> m.value } }
            .filter { it.uppercase() !in KEYWORDS }
        (columns + words).distinct().filter { it !in have }.forEach { db.execSQL("ALTER TABLE $table ADD COLUMN $it " + if (it in NUMBERS) "NUMERIC" else "TEXT") }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // As Android 11 and later do.
        require(sort?.contains("LIMIT", ignoreCase = true) != true) { "Invalid token LIMIT" }
        // A first read of an unseen table or column returns no rows instead of an SQL error. A
        // null projection adds only the identifiers found in selection and sort.
        ensure(table(uri), projection.orEmpty().toList(), selection, sort)
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = values ?: ContentValues()
        // MediaStore keeps folders with a trailing slash.
        v.getAsString("relative_path")?.let { if (!it.endsWith("/")) v.put("relative_path", "$it/") }
        ensure(table(uri), v.keySet())
        // The null-column hack "_id" lets empty values still insert a row with a fresh id.
        val id = db.insert(table(uri), "_id", v)
        // The query part is cleared, so the returned item URI is the path plus the id, which table
        // and where map back to this row.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        ensure(table(uri), values?.keySet().orEmpty(), selection)
        return db.update(table(uri), values, where(uri, selection), args)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        ensure(table(uri), emptyList(), selection)
        return db.delete(table(uri), where(uri, selection), args)
    }

    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(context!!.filesDir, "device-" + uri.toString().replace(Regex("[^A-Za-z0-9]"), "_"))
        // MODE_CREATE is added to any mode, so the first write creates the file and a read before
        // any write opens an empty one.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
    }

    companion object {
        private val KEYWORDS = setOf("AND", "OR", "NOT", "IN", "LIKE", "IS", "NULL", "ASC", "DESC")
        /**
         * Columns that selections compare and sorts order as numbers; all others are TEXT.
         */
        private val NUMBERS = setOf("dtstart", "dtend", "calendar_access_level", "date_added", "datetaken", "date_modified", "_size")

        /** Registers the three stores; Robolectric drops them after each test. */
        fun install() {
            listOf(ContactsContract.AUTHORITY, CalendarContract.AUTHORITY, MediaStore.AUTHORITY)
                .forEach { Robolectric.setupContentProvider(DeviceStore::class.java, it) }
        }

        fun addContact(context: Context, name: String, phone: String, birthday: String? = null) {
            val resolver = context.contentResolver
            val raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues().apply { putNull("account_name") })!!)
            fun data(mime: String, value: String, type: Int) = resolver.insert(
                ContactsContract.Data.CONTENT_URI,
                ContentValues().apply { put("raw_contact_id", raw); put("mimetype", mime); put("data1", value); put("data2", type) },
            )
            data(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, 0)
            // Each data row keeps its value in data1 and a type code in data2 under its MIME type;
            // a birthday row is written only when one is given.
            data(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, 2)
            birthday?.let { data(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, it, 3) }
        }

        fun addEvent(context: Context, title: String, startMillis: Long) {
            context.contentResolver.insert(
                CalendarContract.Events.CONTENT_URI,
                ContentValues().apply {
                    // dtstart and dtend are numeric, so "dtstart >= ?" compares times; each event
                    // lasts one hour.
                    put("calendar_id", 1); put("title", title); put("dtstart", startMillis)
                    put("dtend", startMillis + 3_600_000L); put("all_day", 0)
                },
            )
        }

        fun addImage(context: Context, name: String, bytes: ByteArray): Uri {
            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply {
                    put("_display_name", name); put("mime_type", "image/png"); put("_size", bytes.size)
                    // date_added is in seconds, datetaken in milliseconds.
                    put("date_added", System.currentTimeMillis() / 1000); put("datetaken", System.currentTimeMillis())
                },
            )!!
            // The write goes through openFile, so the bytes land in the file named after the
            // returned item URI.
            context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            return uri
        }

        /** Values of one column of a table, e.g. names("com.android.contacts", "data", "data1"). */
        fun column(context: Context, uri: Uri, column: String): List<String> =
            context.contentResolver.query(uri, arrayOf(column), null, null, null)!!.use { c ->
                buildList { while (c.moveToNext()) c.getString(0)?.let(::add) }
            }
    }
}
