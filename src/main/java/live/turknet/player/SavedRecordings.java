/*
 * Lists, plays and deletes this app's finished recordings through MediaStore on Android 10 and
 * later. show queries on a worker thread and hands the rows to present on the UI thread; choosing
 * a row leads to showActions, then open or confirmDelete, and delete runs on another thread before
 * the list reopens. Each dialog step first checks canShow, because results arrive asynchronously.
 * Back and cancel return to the previous dialog, and the query and the delete share OWN_RECORDINGS
 * and ownerArgs, so a delete can only reach a row the list could show.
 */
package live.turknet.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Queries the app-owned Android media-library rows for finalized recordings. */
final class SavedRecordings {

    /**
     * Compared as an exact string against RELATIVE_PATH, so the trailing slash is part of the
     * match.
     */
    static final String FOLDER = Environment.DIRECTORY_MOVIES + "/Turk Live/";
    static final String MIME_TYPE = "video/mp4";
    // Only rows this package owns, in the recording folder, of the recording type, and finished.
    private static final String OWN_RECORDINGS = MediaStore.MediaColumns.OWNER_PACKAGE_NAME + "=? AND "
            + MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
            + MediaStore.MediaColumns.MIME_TYPE + "=? AND "
            + MediaStore.MediaColumns.IS_PENDING + "=0";

    /**
     * One listed row: its content URI, its display name (possibly null) and DATE_ADDED in seconds.
     */
    private static final class Entry {
        final Uri uri;
        final String name;
        final long added;

        Entry(Uri uri, String name, long added) {
            this.uri = uri;
            this.name = name;
            this.added = added;
        }
    }

    private SavedRecordings() {
    }

    /** Loads the saved recordings on a background thread and lists them. */
    static void show(Activity activity) {
        // RELATIVE_PATH, IS_PENDING, OWNER_PACKAGE_NAME and VOLUME_EXTERNAL_PRIMARY used below all
        // need API 29.
        if (Build.VERSION.SDK_INT < 29) {
            notice(activity, "التسجيلات المحفوظة متاحة على أندرويد 10 أو أحدث.");
            return;
        }
        Thread loader = new Thread(() -> {
            final List<Entry> items;
            try {
                // Only runtime exceptions are caught here; a null cursor from read also arrives as
                // one.
                items = read(activity);
            } catch (RuntimeException unavailable) {
                activity.runOnUiThread(() -> notice(activity, "تعذّر فتح التسجيلات المحفوظة."));
                return;
            }
            activity.runOnUiThread(() -> present(activity, items));
        }, "TurkLive-SavedRecordings");
        loader.start();
    }

    private static List<Entry> read(Activity activity) {
        Uri collection = MediaStore.Video.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String[] columns = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED,
        };
        // Newest first; the id breaks ties between rows added in the same second.
        String order = MediaStore.Video.Media.DATE_ADDED + " DESC, "
                + MediaStore.Video.Media._ID + " DESC";
        List<Entry> result = new ArrayList<>();
        try (Cursor rows = activity.getContentResolver().query(collection, columns, OWN_RECORDINGS,
                ownerArgs(activity), order)) {
            if (rows == null) throw new IllegalStateException("Recording library unavailable");
            while (rows.moveToNext()) {
                // Column indexes follow the order of the columns array: id, name, date.
                long id = rows.getLong(0);
                result.add(new Entry(ContentUris.withAppendedId(collection, id), rows.getString(1),
                        rows.getLong(2)));
            }
        }
        return result;
    }

    private static void present(Activity activity, List<Entry> items) {
        // The activity may have finished while the query ran.
        if (!canShow(activity)) return;
        if (items.isEmpty()) {
            notice(activity, "ما في تسجيلات محفوظة بعد.");
            return;
        }
        DateFormat formatter = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT);
        CharSequence[] labels = new CharSequence[items.size()];
        for (int index = 0; index < items.size(); index++) {
            Entry item = items.get(index);
            // Control characters become spaces so a name cannot break the two-line label; an empty
            // result becomes "تسجيل N", with N counted from 1.
            String name = item.name == null ? "" : item.name.replaceAll("\\p{Cntrl}", " ").trim();
            if (name.isEmpty()) name = "تسجيل " + (index + 1);
            // Counts code points so surrogate pairs are never split; a 150-code-point name keeps
            // 109 and gains an ellipsis, 110 in all.
            if (name.codePointCount(0, name.length()) > 110) {
                name = name.substring(0, name.offsetByCodePoints(0, 109)) + "…";
            }
            // DATE_ADDED is in seconds; the bound keeps the multiply by 1000 from overflowing, and
            // zero or negative dates get no date line.
            if (item.added > 0 && item.added <= Long.MAX_VALUE / 1000) {
                name += "\n" + formatter.format(new Date(item.added * 1000L));
            }
            labels[index] = name;
        }
        new AlertDialog.Builder(activity).setTitle("التسجيلات المحفوظة")
                .setItems(labels, (ignored, selected) ->
                        showActions(activity, items.get(selected), labels[selected]))
                .setNegativeButton("إغلاق", null).show();
    }

    private static String[] ownerArgs(Activity activity) {
        return new String[]{activity.getPackageName(), FOLDER, MIME_TYPE};
    }

    private static void showActions(Activity activity, Entry item, CharSequence label) {
        if (!canShow(activity)) return;
        new AlertDialog.Builder(activity).setTitle(label)
                .setItems(new CharSequence[]{"تشغيل", "حذف"}, (ignored, selected) -> {
                    if (selected == 0) open(activity, item.uri);
                    else confirmDelete(activity, item, label);
                })
                .setNegativeButton("رجوع", (ignored, selected) -> show(activity))
                .setOnCancelListener(ignored -> show(activity)).show();
    }

    private static void confirmDelete(Activity activity, Entry item, CharSequence label) {
        if (!canShow(activity)) return;
        new AlertDialog.Builder(activity).setTitle("حذف التسجيل؟")
                .setMessage(label + "\n\nرح ينحذف هالتسجيل من الجهاز.")
                .setNegativeButton("إلغاء", (ignored, selected) -> showActions(activity, item, label))
                .setOnCancelListener(ignored -> showActions(activity, item, label))
                .setPositiveButton("حذف", (ignored, selected) -> delete(activity, item.uri)).show();
    }

    private static void delete(Activity activity, Uri recording) {
        new Thread(() -> {
            boolean deleted;
            try {
                // Repeating the ownership selection means only a row still owned, in the folder,
                // of the type and finished is removed; success needs exactly one deleted row.
                deleted = activity.getContentResolver().delete(
                        recording, OWN_RECORDINGS, ownerArgs(activity)) == 1;
            } catch (RuntimeException ignored) {
                deleted = false;
            }
            // Copied into an effectively final local so the UI lambda can capture it.
            boolean removed = deleted;
            activity.runOnUiThread(() -> {
                if (!canShow(activity)) return;
                Toast.makeText(activity, removed ? "انحذف التسجيل." : "تعذّر حذف التسجيل.",
                        Toast.LENGTH_SHORT).show();
                // Reopens the list after either outcome so it reflects the library as it now
                // stands.
                show(activity);
            });
        }, "TurkLive-DeleteRecording").start();
    }

    private static void open(Activity activity, Uri recording) {
        if (!canShow(activity)) return;
        activity.startActivityForResult(
                new Intent(activity, SavedRecordingPlayerActivity.class).setData(recording),
                SavedRecordingPlayerActivity.REQUEST_CODE);
    }

    private static void notice(Activity activity, String text) {
        if (!canShow(activity)) return;
        new AlertDialog.Builder(activity).setTitle("التسجيلات المحفوظة")
                .setMessage(text).setPositiveButton("إغلاق", null).show();
    }

    private static boolean canShow(Activity activity) {
        // Background callbacks can arrive after the activity finishes; building a dialog then
        // would fail, so every step checks this first.
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
