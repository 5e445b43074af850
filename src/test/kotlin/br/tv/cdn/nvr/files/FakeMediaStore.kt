/*
 * Acts as a ContentProvider for media rows in tests. insert stores a copy of the values under a
 * new id and fills in the file path. openFile opens that path for the resolver's streams. query
 * returns only rows whose file exists, newest first. A row therefore shows up in queries only
 * after a caller inserts it and then writes its file through openFile. update and delete act only
 * on the row whose id ends the URI.
 */
package br.tv.cdn.nvr.files

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * The device's MediaStore for the tests (Robolectric has none): video rows kept in memory, their
 * files under the emulated external storage, where DATA says (RELATIVE_PATH + DISPLAY_NAME).
 */
class FakeMediaStore : ContentProvider() {
    /**
     * Keyed by row id, and each stored row also carries that id as _ID. Access is unsynchronized.
     */
    val rows = mutableMapOf<Long, ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        // The next id is the largest current key plus one: 1 for an empty map, 4 after ids 1 to 3.
        // A freed top id is handed out again.
        val id = (rows.keys.maxOrNull() ?: 0) + 1
        // A DATA path given by the caller is kept unchanged. Otherwise both RELATIVE_PATH and
        // DISPLAY_NAME must be present, because File rejects a null child.
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            val dir = File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            // For example, "Movies/NUV/" plus "a.mp4" becomes <external storage>/Movies/NUV/a.mp4.
            row.put(MediaStore.MediaColumns.DATA, File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).path)
        }
        row.put(MediaStore.MediaColumns._ID, id)
        rows[id] = row
        // The returned URI ends in the id, which openFile, update and delete parse back.
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // getValue throws NoSuchElementException for an id that was never inserted or was already
        // deleted.
        val file = File(rows.getValue(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA))
        // Parent folders are created so that the first write to a new row's path succeeds.
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection)
        // Rows without DATE_ADDED sort as 0 and come last.
        rows.values.sortedByDescending { it.getAsLong(MediaStore.MediaColumns.DATE_ADDED) ?: 0 }
            .filter { File(it.getAsString(MediaStore.MediaColumns.DATA)).exists() }
            .filter { selection == null || it.getAsString(MediaStore.MediaColumns.DATA) == args!![0] }
            .forEach { row -> cursor.addRow(projection!!.map { row.get(it) }) }
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        // New values are merged into the stored row. An unknown id changes nothing and returns 0.
        rows[ContentUris.parseId(uri)]?.putAll(values) ?: return 0
        return 1
    }

    /**
     * Only the in-memory row is removed; the file on disk stays.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    override fun getType(uri: Uri) = "video/mp4"
}
