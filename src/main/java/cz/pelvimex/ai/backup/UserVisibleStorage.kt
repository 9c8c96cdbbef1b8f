/*
 * Stores text files in a user-visible documents folder through the MediaStore content resolver and
 * lists or deletes them there. writeTextFile has replace semantics: deleteIfExists uses listFiles
 * to remove every entry with the same display name, then a new row is inserted, filled with UTF-8
 * bytes and, on Q and later, released from the pending state. listFiles returns nothing below Q,
 * so on those versions the delete step does nothing and same-named files are not removed.
 */
package cz.pelvimex.ai.backup

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

/**
 * Zápis zálohy do uživatelsky viditelné složky přes MediaStore.
 * Cesta v Files aplikaci: Dokumenty → SENTRA → [subfolder]
 */
object UserVisibleStorage {

    const val BACKUP_ROOT = "SENTRA"
    /**
     * Built at runtime from the platform's Documents directory name, so it is a val, not a const.
     */
    val MESSAGES_REL_PATH = "${Environment.DIRECTORY_DOCUMENTS}/$BACKUP_ROOT/Zalohy zprav"

    data class BackupFileEntry(
        val uri: Uri,
        val displayName: String,
        val sizeBytes: Long,
        val modifiedAt: Long,
    )

    fun writeTextFile(
        context: Context,
        relativePath: String,
        fileName: String,
        mimeType: String,
        content: String,
    ): Uri {
        deleteIfExists(context, relativePath, fileName)

        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // IS_PENDING = 1 hides the new file from other apps until it is cleared after the
            // write. Older versions get only the name and type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        // The primary volume's own name exists only from Q; older versions know it as "external".
        val collection = MediaStore.Files.getContentUri(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.VOLUME_EXTERNAL_PRIMARY else "external",
        )

        /**
         * error throws IllegalStateException, which the backup engine catches as a failed run.
         */
        val uri = resolver.insert(collection, values)
            ?: error("Nelze vytvořit soubor v $relativePath")

        /**
         * A null stream also ends in error. use closes the stream even when write throws.
         */
        resolver.openOutputStream(uri)?.use { stream ->
            stream.write(content.toByteArray(Charsets.UTF_8))
        } ?: error("Nelze zapsat $fileName")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val finalize = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            resolver.update(uri, finalize, null, null)
        }

        return uri
    }

    /**
     * Returns an empty string when the stream cannot be opened, so callers cannot tell that case
     * from an empty file.
     */
    fun readTextFile(context: Context, uri: Uri): String {
        return context.contentResolver.openInputStream(uri)?.use { stream ->
            stream.bufferedReader(Charsets.UTF_8).readText()
        }.orEmpty()
    }

    /**
     * Deletes every match, not just the first, so duplicate names left by earlier runs are all
     * removed.
     */
    fun deleteIfExists(context: Context, relativePath: String, displayName: String) {
        listFiles(context, relativePath)
            .filter { it.displayName == displayName }
            .forEach { entry ->
                context.contentResolver.delete(entry.uri, null, null)
            }
    }

    fun listFiles(context: Context, relativePath: String): List<BackupFileEntry> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()

        val resolver = context.contentResolver
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Forces exactly one trailing slash so the pattern stops at a folder boundary:
        // "Documents/A" gives "Documents/A/%", which does not match "Documents/AB/".
        val normalizedRel = relativePath.trimEnd('/') + "/"

        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.RELATIVE_PATH,
        )

        // The prefix match also returns files in subfolders below relativePath.
        val selection = "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?"
        val selectionArgs = arrayOf("$normalizedRel%")

        val results = mutableListOf<BackupFileEntry>()
        resolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val dateCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            while (cursor.moveToNext()) {
                // Each entry's Uri is the collection Uri with the row id appended.
                val id = cursor.getLong(idCol)
                results.add(
                    BackupFileEntry(
                        uri = Uri.withAppendedPath(collection, id.toString()),
                        displayName = cursor.getString(nameCol).orEmpty(),
                        sizeBytes = cursor.getLong(sizeCol),
                        modifiedAt = cursor.getLong(dateCol) * 1000L,
                    ),
                )
            }
        }
        return results
    }

    /**
     * Example: "Documents/X/Y" becomes "Soubory → Dokumenty → Documents → X → Y"; the whole
     * relative path is appended after the fixed prefix.
     */
    fun userVisiblePathLabel(relativePath: String): String =
        "Soubory → Dokumenty → ${relativePath.replace("/", " → ")}"
}
