package com.beltavia.studio

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * Stands in for the system document picker's provider: content://media.test/NAME has the display
 * name NAME and a MIME type from its extension; its content is the test resource NAME, where there
 * is one.
 */
class TestMediaProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Only the display name column is returned, whatever projection is asked for, in a single row.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    /**
     * The text after the last dot picks the type. A name with no dot yields the whole name, which,
     * like any other extension, falls through to video/mp4.
     */
    override fun getType(uri: Uri): String = when (uri.lastPathSegment.orEmpty().substringAfterLast('.')) {
        "png" -> "image/png"
        "jpg" -> "image/jpeg"
        else -> "video/mp4"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val name = uri.lastPathSegment.orEmpty()
        // The resource is looked up at the classpath root. A name with no such resource throws
        // FileNotFoundException.
        val file = javaClass.getResource("/$name")?.let { File(it.toURI()) } ?: throw FileNotFoundException(name)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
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
