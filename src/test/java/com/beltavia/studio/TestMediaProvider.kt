package com.beltavia.studio

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import org.robolectric.Robolectric

/**
 * Stands in for the system document picker's provider: content://media.test/NAME has the display
 * name NAME and a MIME type from its extension.
 */
class TestMediaProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun getType(uri: Uri): String = when (uri.lastPathSegment.orEmpty().substringAfterLast('.')) {
        "png" -> "image/png"
        "jpg" -> "image/jpeg"
        else -> "video/mp4"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun register() {
            Robolectric.setupContentProvider(TestMediaProvider::class.java, "media.test")
        }

        fun uri(name: String): Uri = Uri.parse("content://media.test/$name")
    }
}
