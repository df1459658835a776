/*
 * Stand-in for the OS media store (authority "media"), which Robolectric does not provide: a small
 * working content provider with what Exporter calls. Rows are kept in memory with the values they
 * were inserted and updated with; each entry's bytes are a real file in a folder of its own. A test
 * or run registers it the way the OS has it, under the authority "media".
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long next = 1;
    private File folder;

    @Override public boolean onCreate() {
        folder = new File(getContext().getCacheDir(), "media-store");
        return folder.mkdirs() || folder.isDirectory();
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.put(next, new ContentValues(values));
        return ContentUris.withAppendedId(uri, next++);
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        long id = ContentUris.parseId(uri);
        file(id).delete();
        return rows.remove(id) == null ? 0 : 1;
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!rows.containsKey(id)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    /** Every row of the collection, or the one row of an item Uri, with the columns asked for. */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<Long> ids = new ArrayList<>(rows.keySet());
        if (uri.getLastPathSegment().matches("\\d+")) ids.retainAll(List.of(ContentUris.parseId(uri)));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (long id : ids) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < values.length; i++)
                values[i] = projection[i].equals(BaseColumns._ID) ? id : rows.get(id).get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Always null here; the real media store answers with the item's MIME type.
     */
    @Override public String getType(Uri uri) { return null; }

    private File file(long id) { return new File(folder, Long.toString(id)); }
}
