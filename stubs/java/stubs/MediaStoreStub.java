/*
 * Stand-in for Android's media store in Robolectric: a content provider for authority "media"
 * keeping video rows in an in-memory SQLite table. It answers query, insert, update, delete and
 * openFile the way SavedRecordings and RecordingService use them, evaluating their selection and
 * arguments for real. Runs and tests register it with Robolectric.setupContentProvider.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MediaStoreStub extends ContentProvider {
    private SQLiteDatabase rows;

    @Override
    public boolean onCreate() {
        rows = SQLiteDatabase.create(null);
        rows.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " date_added INTEGER, owner_package_name TEXT, relative_path TEXT, mime_type TEXT,"
                + " is_pending INTEGER DEFAULT 0, _data TEXT)");
        return true;
    }

    /** A row URI's id narrows the caller's selection to that row, as one more argument. */
    private static String where(Uri uri, String selection) {
        if ("media".equals(uri.getLastPathSegment())) return selection;
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] arguments(Uri uri, String[] arguments) {
        if ("media".equals(uri.getLastPathSegment())) return arguments;
        List<String> all = new ArrayList<>();
        all.add(uri.getLastPathSegment());
        if (arguments != null) all.addAll(Arrays.asList(arguments));
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        return rows.query("video", projection, where(uri, selection), arguments(uri, arguments), null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000);
        if (!row.containsKey("owner_package_name")) row.put("owner_package_name", getContext().getPackageName());
        long id = rows.insert("video", null, row);
        // The file always lands in the app's cache as media-<id>.mp4, whatever relative_path or
        // _display_name say, whereas Android's media store places the file by those columns.
        File file = new File(getContext().getCacheDir(), "media-" + id + ".mp4");
        ContentValues data = new ContentValues();
        data.put("_data", file.getAbsolutePath());
        rows.update("video", data, "_id=?", new String[]{String.valueOf(id)});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return rows.update("video", values, where(uri, selection), arguments(uri, arguments));
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return rows.delete("video", where(uri, selection), arguments(uri, arguments));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives video/mp4 here, the collection URI included, while Android's media store
        // answers with the row's own type, or a directory type for the collection.
        return "video/mp4";
    }
}
