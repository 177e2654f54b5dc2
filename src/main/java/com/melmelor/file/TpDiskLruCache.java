/*
 * Stores and loads bitmaps through a DiskLruCache opened once in the constructor, encoding them as
 * JPEG on put and decoding them on get. Every IOException is logged and swallowed, so callers only
 * ever see a missing bitmap.
 */
package com.melmelor.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Disk cache of bitmaps, capped at 20 MB, with one value per key; keys should come from
 * hashKeyForDiskLruCache. If the folder can't be opened there is no cache: get finds nothing and
 * the rest does nothing.
 */
public class TpDiskLruCache {
    final static private String TAG = "TpDiskLruCache";
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; least recently used entries are evicted beyond this.
     */
    private static final int maxSize = 20 * 1024 * 1024;  //20MB
    private DiskLruCache diskLruCache;

    public void put(String key, Bitmap bitmap) {
        if (diskLruCache == null) return;
        try {
            // An existing value is removed first so put replaces it; its snapshot is closed before
            // removal to release its stream.
            DiskLruCache.Snapshot old = diskLruCache.get(key);
            if (old != null) {
                old.close();
                diskLruCache.remove(key);
            }
            DiskLruCache.Editor editor = diskLruCache.edit(key);
            OutputStream outputStream = editor.newOutputStream(0);
            // Quality 100 JPEG; the stream is closed first, then the entry is aborted rather than
            // committed if compression fails.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            if (compressed) {
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (IOException e) {
            Log.e(TAG, "put: " + Arrays.toString(e.getStackTrace()));
        }
    }

    public Bitmap get(String key) {
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapShot = null;
        if (diskLruCache == null) return null;
        try {
            snapShot = diskLruCache.get(key);
        } catch (IOException e) {
            Log.e(TAG, "get: " + Arrays.toString(e.getStackTrace()));
        }
        if (snapShot == null) return null;
        // Index 0 because the cache holds one value per key; decodeStream returns null for bytes
        // that don't decode, and the snapshot is closed after decoding.
        InputStream inputStream = snapShot.getInputStream(0);
        bitmap = BitmapFactory.decodeStream(inputStream);
        snapShot.close();
        return bitmap;
    }

    TpDiskLruCache(File file) {
        try {
            //第一个参数为指定的数据缓存地址；
            //第二个个参数指当前应用程序的版本号；通常指传入1,
            //第三个参数指同一个key可以对应多少个缓存文件，基本都是传入1；
            //第四个参数指最多可以缓存多少字节的数据
            diskLruCache = DiskLruCache.open(file, 1, 1, maxSize);
        } catch (IOException e) {
            Log.e(TAG, "constructor :" + Arrays.toString(e.getStackTrace()));
        }
    }

    public void close() {
        if (diskLruCache == null) return;
        try {
            diskLruCache.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + Arrays.toString(e.getStackTrace()));
        }
    }

    public void flush() {
        if (diskLruCache == null) return;
        try {
            // Writes pending journal changes to disk while leaving the cache open.
            diskLruCache.flush();
        } catch (IOException e) {
            Log.e(TAG, "flush: " + Arrays.toString(e.getStackTrace()));
        }
    }

    static String hashKeyForDiskLruCache(String key) {
        String cacheKey;
        try {
            // MD5 gives 16 bytes, which become 32 lowercase hex characters, a form DiskLruCache
            // accepts as a key; without MD5 the decimal String hash is used, which may start with
            // a minus sign.
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking with 0xFF maps a negative byte into 0 to 255, so -1 gives ff; one-digit
            // results are padded, so 5 gives 05 and every byte takes two characters.
            String hex = Integer.toHexString(0xFF & aByte);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
