/*
 * Stands in for Android's media store (authority "media") where the host has none: the images
 * collection the app uses, in an in-memory SQLite table. A row's file is
 * <external storage>/RELATIVE_PATH/DISPLAY_NAME (or the DATA path it was given); MIME type and
 * bucket come from that name and folder. Insert, query (pending rows left out), update, delete
 * (row and file) and openFile on a row's file.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.BaseColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Keeps the images table in an in-memory SQLite database, so all rows are lost when the process
 * ends, unlike Android's media store, which persists its index.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaColumns.DISPLAY_NAME + " TEXT, " + MediaColumns.RELATIVE_PATH + " TEXT, "
                + MediaColumns.DATA + " TEXT, " + MediaColumns.MIME_TYPE + " TEXT, "
                + ImageColumns.BUCKET_DISPLAY_NAME + " TEXT, " + MediaColumns.IS_PENDING + " INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String root = Environment.getExternalStorageDirectory().getPath();
        File file = values.containsKey(MediaColumns.DATA) ? new File(values.getAsString(MediaColumns.DATA))
                : new File(root + File.separator + values.getAsString(MediaColumns.RELATIVE_PATH),
                values.getAsString(MediaColumns.DISPLAY_NAME));
        File folder = file.getParentFile();
        row.put(MediaColumns.DATA, file.getPath());
        row.put(MediaColumns.DISPLAY_NAME, file.getName());
        if (folder.getPath().startsWith(root + File.separator))
            row.put(MediaColumns.RELATIVE_PATH, folder.getPath().substring(root.length() + 1));
        // Any MIME_TYPE the caller supplied is overwritten by a guess from the file name, unlike
        // Android's media store, which uses the supplied type.
        row.put(MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        row.put(ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
        // A duplicate name in the same folder is stored as is, sharing the file, whereas Android
        // renames the new item.
        long id = mDb.insert(TABLE, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = where(uri, selection);
        return mDb.query(TABLE, projection, MediaColumns.IS_PENDING + " = 0" + (where == null ? "" : " AND (" + where + ")"),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only row columns change and the file stays put, whereas Android moves the file when
        // DISPLAY_NAME or RELATIVE_PATH is updated.
        return mDb.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        try (Cursor c = mDb.query(TABLE, new String[]{MediaColumns.DATA}, where, args, null, null, null)) {
            while (c.moveToNext())
                new File(c.getString(0)).delete();
        }
        return mDb.delete(TABLE, where, args);
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaColumns.DATA);
        if (path == null)
            throw new FileNotFoundException(uri.toString());
        File file = new File(path);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private String column(Uri uri, String column) {
        try (Cursor c = mDb.query(TABLE, new String[]{column}, where(uri, null), args(uri, null), null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A uri ending in a row id (…/images/media/<id>) narrows the selection to that row. */
    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        if (!isItem(uri))
            return selection;
        return BaseColumns._ID + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isItem(uri))
            return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0)
            System.arraycopy(selectionArgs, 0, args, 1, n);
        return args;
    }
}
