/*
 * Lists the runtime permissions that contacts, calendar and media sync each need, and reports
 * whether all of a group are granted. allSyncPerms merges every group for one combined request.
 */
package cz.pelvimex.ai.sync

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object SyncPermissions {
    fun contactsPerms(): Array<String> = arrayOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
    )

    fun calendarPerms(): Array<String> = arrayOf(
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
    )

    fun mediaPerms(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            )
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    fun allSyncPerms(): Array<String> =
        (contactsPerms() + calendarPerms() + mediaPerms()).distinct().toTypedArray()

    fun hasContacts(context: Context): Boolean = hasAll(context, contactsPerms())
    fun hasCalendar(context: Context): Boolean = hasAll(context, calendarPerms())
    fun hasMedia(context: Context): Boolean = hasAll(context, mediaPerms())

    /**
     * One denied permission makes the whole group report false.
     */
    private fun hasAll(context: Context, perms: Array<String>): Boolean =
        perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}
