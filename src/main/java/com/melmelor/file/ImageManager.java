/*
 * Reads, creates, overwrites and deletes JPEG entries in the device media store for the app's own
 * DCIM subfolder, named by the str_app_org resource. The constructor fixes the relative path used
 * from Q on and the absolute path used before Q, and creates that folder. query lists the folder
 * as FileItem objects holding a content Uri, a name, a built path and a serial number taken from
 * the name. The insert methods add entries, choosing the API by SDK level, while updateFile and
 * deleteImageFileItem act on an item's Uri.
 */
package com.melmelor.file;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.melmelor.toupview.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageManager {
    private final static String TAG = "ImageManager";
    private final String strOrg;
    private final String mDefaultPath;
    private final String mStrPath;
    private final ContentResolver mContentResolver;

    public ImageManager(Context context) {
        strOrg = context.getResources().getString(R.string.str_app_org);
        // Relative path of the form DCIM/<org>, as RELATIVE_PATH takes it from Q on; mDefaultPath
        // puts the external storage root in front for DATA paths and FileItem paths.
        mStrPath = "DCIM/" + strOrg;
        mDefaultPath = Environment.getExternalStorageDirectory() + File.separator + mStrPath;
        mContentResolver = context.getContentResolver();
        File file = new File(mDefaultPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public ArrayList<FileItem> query() {
        String[] projection = new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media._ID,};
        // Only JPEG entries whose bucket, the folder's display name, equals the org string, sorted
        // by display name descending.
        String selection = MediaStore.Images.Media.MIME_TYPE + " =? AND " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?";
        String[] selectionArg = new String[]{"image/jpeg", strOrg};
        String sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
        ArrayList<FileItem> photoList = new ArrayList<>();
        try {
            // Any failure, a null cursor included, is caught and logged, and whatever was gathered
            // so far, possibly nothing, is returned.
            Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArg, sortOrder);
            @SuppressLint("Range")
            int columnNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            @SuppressLint("Range")
            int columnIdIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            while (cursor.moveToNext()) {
                String strName = cursor.getString(columnNameIndex);
                int id = cursor.getInt(columnIdIndex);
                // The Uri comes from the row id; the path is not read from the store but rebuilt
                // as folder plus name.
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                photoList.add(new FileItem(contentUri, strName, mDefaultPath + File.separator + strName));
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "requestQuery: " + e);
        }
        return photoList;
    }

    public FileItem insert(String strName, Uri targetCollection) {
        // Creates an empty entry and returns its FileItem: from Q on the folder goes in
        // RELATIVE_PATH, before Q the absolute path goes in DATA. The item's Uri is null if the
        // resolver refuses the insert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return insertWithQApi(strName, targetCollection);
        } else {
            return insertWithOldApi(strName, targetCollection);
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private FileItem insertWithQApi(String strName, Uri targetCollection) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, strName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, mStrPath);
        Uri contentUri = mContentResolver.insert(targetCollection, values);
        return new FileItem(contentUri, strName, mDefaultPath + File.separator + strName);
    }

    private FileItem insertWithOldApi(String strName, Uri targetCollection) {
        ContentValues values = new ContentValues();
        String strPath = mDefaultPath + File.separator + strName;
        values.put(MediaStore.MediaColumns.DATA, strPath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, strName);
        Uri contentUri = mContentResolver.insert(targetCollection, values);
        return new FileItem(contentUri, strName, strPath);
    }

    /**
     * Deletes by the item's Uri only; failures are logged and not reported, and the item itself is
     * unchanged.
     */
    public void deleteImageFileItem(FileItem item) {
        try {
            mContentResolver.delete(item.getUri(), null, null);
        } catch (Exception e) {
            Log.e(TAG, "deleteImageFileItem: " + e);
        }
    }

    public static class FileItem {
        /**
         * Check mark for the grid's edit mode; it is kept only in memory.
         */
        boolean bIsChecked = false;
        Uri uri;
        String path;
        String strName;
        /**
         * Serial number taken from the name, used to sort the grid; 0 when the name has no digits.
         */
        int sn;

        public FileItem(Uri uri, String strName, String path) {
            this.uri = uri;
            this.strName = strName;
            this.sn = getSerialNumberFromString(strName);
            this.path = path;
        }

        public Uri getUri() {
            return uri;
        }

        public String getName() {
            return strName;
        }

        public int getSn() {
            return sn;
        }

        public String getPath() {
            return path;
        }

        public boolean isChecked() {
            return bIsChecked;
        }

        public void setChecked(boolean bIsChecked) {
            this.bIsChecked = bIsChecked;
        }

        @NonNull
        @Override
        public String toString() {
            return String.format("uri:%s\npath:%s\n", uri == null ? "null" : uri.toString(), path);
        }

        private int getSerialNumberFromString(String str) {
            // Takes the first run of digits: "IMG_0042_7.jpg" gives 42. A run too long for an int,
            // such as 99999999999, fails to parse, is logged and leaves 0.
            Matcher matcher = Pattern.compile("\\d+").matcher(str);
            int sn = 0;
            //从文件名中取出序号
            if (matcher.find()) {
                try {
                    sn = Integer.parseInt(matcher.group());
                } catch (Exception e) {
                    Log.e(TAG, "getSerialNumberFromString: " + e);
                }
            }
            return sn;
        }
    }

    public void insert(File image, String strName, Uri targetCollection) {
        // Creates a media entry and copies the file's bytes into it, choosing the API by SDK
        // level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            copyToMediaStoreWithOldApi(image, strName, targetCollection);
        } else {
            copyToMediaStoreWithQApi(image, strName, targetCollection);
        }
    }

    private void copyToMediaStoreWithOldApi(File image, String strName, Uri targetCollection) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, strName);
        values.put(MediaStore.MediaColumns.DATA, mDefaultPath + File.separator + strName);
        // Before Q the entry is placed by its absolute DATA path and carries no pending flag, so
        // it exists before the copy finishes.
        Uri contentUri = mContentResolver.insert(targetCollection, values);
        try (//系统媒体库输出流
             OutputStream outputStream = mContentResolver.openOutputStream(contentUri);
             //源文件输入流
             InputStream inputStream = new FileInputStream(image)) {
            byte[] bytes = new byte[1024];
            int size;
            // read returns -1 at end of file, so 1024-byte chunks are written until then; both
            // streams close when the try block ends.
            while ((size = inputStream.read(bytes)) > 0) {
                //写到系统媒体库中
                outputStream.write(bytes, 0, size);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertWithQApi: " + e);
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void copyToMediaStoreWithQApi(File image, String strName, Uri targetCollection) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, strName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, mStrPath);
        // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri contentUri = mContentResolver.insert(targetCollection, values);
        // No entry, e.g. with the storage gone: nothing to copy into or to clear.
        if (contentUri == null)
            return;
        try (//系统媒体库输出流
             OutputStream outputStream = mContentResolver.openOutputStream(contentUri);
             //源文件输入流
             InputStream inputStream = new FileInputStream(image)) {
            byte[] bytes = new byte[1024];
            int size;
            while ((size = inputStream.read(bytes)) > 0) {
                //写到系统媒体库中
                outputStream.write(bytes, 0, size);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertWithQApi: " + e);
        } finally {
            // Runs even after a failed copy, so the entry is made visible either way; the same
            // values are sent again with the flag set to 0.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            mContentResolver.update(contentUri, values, null, null);
        }
    }

    /**
     * Overwrites the existing media entry in place with the given file's bytes, cut to its length
     * ("wt"); the entry is opened only after the file, so a missing file leaves it as it was.
     */
    public void updateFile(ImageManager.FileItem item, File image) {
        try (InputStream inputStream = new FileInputStream(image);
             OutputStream outputStream = mContentResolver.openOutputStream(item.uri, "wt")) {
            byte[] bytes = new byte[1024];
            int size;
            while ((size = inputStream.read(bytes)) > 0) {
                //写到系统媒体库中
                outputStream.write(bytes, 0, size);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertWithQApi: " + e);
        }
    }
}
