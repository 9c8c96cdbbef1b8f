/*
 * Reads photo and video entries from Android's MediaStore into DeviceMediaItem values and opens
 * their content as bytes. readRecent and readUris both get their column list from buildProjection,
 * query the content resolver and map cursor rows into items, with dates turned into ISO offset
 * strings in the device's time zone. readRecent takes images first and tops up with videos, while
 * readUris looks up each URI on its own. The only shared state is the formatter.
 */
package cz.pelvimex.ai.device

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object MediaVaultReader {
    private val iso = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    /**
     * Images are queried first, and videos only fill the slots the images leave, so with limit 40
     * and 40 images no video row is read. The merged list is then sorted by the capturedAt text,
     * newest first, and cut to limit.
     */
    fun readRecent(context: Context, limit: Int = 40, imagesOnly: Boolean = false): List<DeviceMediaItem> {
        val results = mutableListOf<DeviceMediaItem>()
        val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        results += queryCollection(context, imageUri, limit, false)

        if (!imagesOnly && results.size < limit) {
            val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            results += queryCollection(context, videoUri, limit - results.size, true)
        }

        return results
            .sortedByDescending { it.capturedAt }
            .take(limit)
    }

    fun readUris(context: Context, uris: List<Uri>): List<DeviceMediaItem> {
        // A URI whose query gives no cursor or no row is dropped, so the result can be shorter
        // than the input.
        return uris.mapNotNull { uri ->
            readSingle(context, uri)
        }
    }

    /**
     * Returns at most limit rows, newest date_added first; a limit of zero or less, or a null
     * cursor, gives an empty list.
     */
    private fun queryCollection(context: Context, collection: Uri, limit: Int, isVideo: Boolean): List<DeviceMediaItem> {
        if (limit <= 0) return emptyList()

        val projection = buildProjection(isVideo)

        // The loop condition below caps items at limit: Android 11 and later reject a LIMIT put in
        // the sort clause.
        val sortOrder = "date_added DESC"
        val items = mutableListOf<DeviceMediaItem>()

        val cursor = context.contentResolver.query(
            collection,
            projection,
            null,
            null,
            sortOrder,
        ) ?: return emptyList()

        cursor.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val sizeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val dateCol = c.getColumnIndexOrThrow(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.MediaColumns.DATE_TAKEN
                } else {
                    MediaStore.MediaColumns.DATE_ADDED
                }
            )
            val addedCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            // getColumnIndex returns -1 when a column is absent, as latitude and longitude are for
            // videos, and the row then gets 0 or null for that value.
            val widthCol = c.getColumnIndex(MediaStore.MediaColumns.WIDTH)
            val heightCol = c.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
            @Suppress("DEPRECATION")
            val latCol = c.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE)
            @Suppress("DEPRECATION")
            val lonCol = c.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE)

            while (c.moveToNext() && items.size < limit) {
                val id = c.getLong(idCol)
                val uri = Uri.withAppendedPath(collection, id.toString())
                // Without a taken date (a screenshot, say) the time it was added stands in.
                val dateValue = if (c.isNull(dateCol)) c.getLong(addedCol) else c.getLong(dateCol)
                // MediaStore keeps DATE_ADDED in seconds and DATE_TAKEN in milliseconds, so any
                // value below 10_000_000_000 is taken as seconds: 1_700_000_000 becomes
                // 1_700_000_000_000 ms, while a millisecond value passes through unchanged.
                val millis = if (dateValue < 10_000_000_000L) dateValue * 1000 else dateValue
                val capturedAt = Instant.ofEpochMilli(millis)
                    .atZone(ZoneId.systemDefault())
                    .format(iso)

                items += DeviceMediaItem(
                    mediaId = id,
                    uri = uri,
                    displayName = c.getString(nameCol)?.ifBlank { if (isVideo) "video.mp4" else "photo.jpg" } ?: if (isVideo) "video.mp4" else "photo.jpg",
                    mimeType = c.getString(mimeCol)?.ifBlank { if (isVideo) "video/mp4" else "image/jpeg" } ?: if (isVideo) "video/mp4" else "image/jpeg",
                    sizeBytes = c.getLong(sizeCol),
                    width = if (widthCol >= 0) c.getInt(widthCol) else 0,
                    height = if (heightCol >= 0) c.getInt(heightCol) else 0,
                    capturedAt = capturedAt,
                    latitude = if (latCol >= 0) c.getDouble(latCol).takeIf { it != 0.0 } else null,
                    longitude = if (lonCol >= 0) c.getDouble(lonCol).takeIf { it != 0.0 } else null,
                    isVideo = isVideo,
                )
            }
        }
        return items
    }

    private fun readSingle(context: Context, uri: Uri): DeviceMediaItem? {
        // Whether the item is a video depends only on the URI text containing "video", ignoring
        // case. That choice sets both the projection and the isVideo flag.
        val isVideo = uri.toString().contains("video", ignoreCase = true)
        val projection = buildProjection(isVideo)
        val cursor = context.contentResolver.query(uri, projection, null, null, null) ?: return null

        cursor.use { c ->
            if (!c.moveToFirst()) return null
            val id = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
            val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val sizeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            // Both date columns use getColumnIndex here, so a provider without them yields -1 and
            // the when below falls through to the next choice.
            val dateCol = c.getColumnIndex(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.MediaColumns.DATE_TAKEN
                } else {
                    MediaStore.MediaColumns.DATE_ADDED
                }
            )
            val addedCol = c.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
            // Without a taken date the time it was added stands in; without either column, the
            // current time.
            val dateValue = when {
                dateCol >= 0 && !c.isNull(dateCol) -> c.getLong(dateCol)
                addedCol >= 0 && !c.isNull(addedCol) -> c.getLong(addedCol)
                else -> System.currentTimeMillis()
            }
            val millis = if (dateValue < 10_000_000_000L) dateValue * 1000 else dateValue
            // Width, height and location are not read for single URIs, so they are always 0 or
            // null. A blank name or MIME type defaults to a JPEG upload.
            return DeviceMediaItem(
                mediaId = id,
                uri = uri,
                displayName = c.getString(nameCol)?.ifBlank { "upload.jpg" } ?: "upload.jpg",
                mimeType = c.getString(mimeCol)?.ifBlank { "image/jpeg" } ?: "image/jpeg",
                sizeBytes = c.getLong(sizeCol),
                width = 0,
                height = 0,
                capturedAt = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(iso),
                latitude = null,
                longitude = null,
                isVideo = isVideo,
            )
        }
    }

    /**
     * Builds the column list that both query paths share. Video queries leave out the image-only
     * location columns, and DATE_ADDED is always included as the fallback date.
     */
    private fun buildProjection(isVideo: Boolean): Array<String> {
        val projection = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection.add(MediaStore.MediaColumns.DATE_TAKEN)
            // Stands in when a picture has no taken date.
            projection.add(MediaStore.MediaColumns.DATE_ADDED)
        } else {
            projection.add(MediaStore.MediaColumns.DATE_ADDED)
        }
        if (!isVideo) {
            @Suppress("DEPRECATION")
            projection.add(MediaStore.Images.ImageColumns.LATITUDE)
            @Suppress("DEPRECATION")
            projection.add(MediaStore.Images.ImageColumns.LONGITUDE)
        }
        return projection.toTypedArray()
    }

    fun readBytes(context: Context, item: DeviceMediaItem): ByteArray {
        // Reads the whole stream into memory. If the resolver returns a null stream, the result is
        // an empty array rather than a failure.
        return context.contentResolver.openInputStream(item.uri)?.use { it.readBytes() } ?: ByteArray(0)
    }
}
