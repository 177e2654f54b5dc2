/*
 * Grid adapter that shows each FileItem as a name, a checkbox and a thumbnail. Thumbnails are
 * looked up by file name in an in-memory LRU cache. On a miss, an AsyncTask tries a disk cache
 * keyed by a hash of the name, then decodes a downsampled bitmap from the file and stores it in
 * both caches. Each ImageView's tag holds its latest task, so a recycled view cancels a load for
 * another path and a finished task sets its bitmap only if it is still that view's tag. The data
 * list and both caches are static, so every instance and other code share them.
 */
package com.melmelor.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelor.MainActivity;
import com.melmelor.file.ImageManager.FileItem;
import com.melmelor.toupview.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class FileAdapter extends BaseAdapter {

    /**
     * 用户进入编辑模式时，该值为true; 退出编辑模式时，该值为false
     */
    private boolean mEditState = false;
    /**
     * Cell width in pixels; when positive, each image height is set from it in getView.
     */
    private int mChildWidth = 0;

    public int getChildWidth() {
        return mChildWidth;
    }

    public void setChildWidth(int childWidth) {
        mChildWidth = childWidth;
    }

    private final LayoutInflater mInflater;

    /**
     * Starts at 0 and changes only through the setter; the adapter itself never counts checks.
     */
    private int mCheckedItemCount;

    /**
     * 对应文件夹下的图像数组,引用别处的列表信息，只是单向存储关系
     */
    public static LinkedList<FileItem> mData;

    /**
     * Keyed by file name and sized in kilobytes.
     */
    public static LruCache<String, Bitmap> mMemoryCache;
    public static TpDiskLruCache mDiskLruCache;

    public int getCheckedItemCount() {
        return mCheckedItemCount;
    }

    public void setCheckedItemCount(int mCheckedItemCount) {
        this.mCheckedItemCount = mCheckedItemCount;
    }

    public void setEditState(boolean flag) {
        mEditState = flag;
    }

    public boolean isbEditState() {
        return mEditState;
    }

    FileAdapter(Context context, LinkedList<FileItem> data) {
        super();
        mData = data;
        mInflater = LayoutInflater.from(context);

        // Heap limit in KB, an eighth of it for the cache: a 256 MB limit gives 262144 KB and a
        // 32768 KB cache; sizeOf also reports KB so the units match.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                if (bitmap != null) {
                    return bitmap.getByteCount() / 1024;
                }
                return 0;
            }
        };

        // Each construction replaces the static caches shared by all instances.
        mDiskLruCache = new TpDiskLruCache(getCachePath());
        mCheckedItemCount = 0;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.picview_items,
                    null);
            holder = new ViewHolder();
            holder.tvName = convertView.findViewById(R.id.grid_name);
            holder.ivImg = convertView.findViewById(R.id.grid_img);
            holder.cbCheck = convertView
                    .findViewById(R.id.grid_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(mChildWidth > 0){
            ViewGroup.LayoutParams param = holder.ivImg.getLayoutParams();
            // Keeps a 132:99 aspect ratio, e.g. a width of 264 gives a height of 198.
            param.height = mChildWidth * 99/132;
            holder.ivImg.setLayoutParams(param);
        }

        holder.cbCheck.setChecked(mData.get(position).isChecked());
        holder.cbCheck.setVisibility(mEditState ? View.VISIBLE : View.INVISIBLE);
        FileItem fileItem = mData.get(position);
        // A memory hit is shown at once; a miss starts a load only if the view is not already
        // loading this same path.
        final Bitmap bitmap = getBitmapFromMemCache(fileItem.getName());
        if (bitmap != null) {
            holder.ivImg.setImageBitmap(bitmap);
        } else {
            if (cancelPotentialWork(fileItem.getPath(), holder.ivImg)) {
                loadItemImg(fileItem, holder.ivImg);
            }
        }
        holder.tvName.setText(mData.get(position).getName());
        return convertView;
    }

    private static class ViewHolder {
        TextView tvName;

        CheckBox cbCheck;

        ImageView ivImg;
    }

    private void loadItemImg(FileItem fileItem, ImageView imgView) {
        final BitmapWorkerTask task = new BitmapWorkerTask(imgView);

        // Clearing first stops a recycled view from showing the previous item's thumbnail while
        // the new one loads; the tag is set before execute so the task can recognise itself later.
        imgView.setImageBitmap(null);
        imgView.setTag(task);

        task.execute(fileItem);
    }

    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry for the key is kept, not replaced.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Two-pass decode: the first reads only the bounds to pick a sample size, the second decodes
     * the downsampled pixels; null means the file could not be decoded.
     */
    static Bitmap createImageThumbnail(String imagePath, int widthInfo,
                                       int heightInfo) {
        Bitmap src = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = computeSampleSize(options, widthInfo, heightInfo);

        options.inJustDecodeBounds = false;
        try {
            src = BitmapFactory.decodeFile(imagePath, options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return src;
    }

    /**
     * Returns false when the view's task already loads the same path, so it is kept. Otherwise a
     * different task is cancelled and true is returned; a task that has not started yet has a null
     * path and is cancelled too.
     */
    private boolean cancelPotentialWork(String imagePath, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapPath = bitmapWorkerTask.getImagePath();

            if ((bitmapPath == null) || (!bitmapPath.equals(imagePath))) {
                bitmapWorkerTask.cancel(true);
            } else {

                return false;
            }
        }

        return true;
    }

    /**
     * Halves both sides while both exceed the target. Example: 4000x3000 against 200x150 goes
     * 2000x1500, 1000x750, 500x375, 250x187, 125x93, returning 32.
     */
    private static int computeSampleSize(BitmapFactory.Options options,
                                         int targetWidth, int targetHeight) {

        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        while (width > targetWidth && height > targetHeight) {
            height /= 2;
            width /= 2;

            sampleSize *= 2;
        }

        return sampleSize;
    }

    public static File getCachePath() {
        final String extCacheDir = MainActivity.mStrCacheDir;

        final File cacheDir = new File(extCacheDir);
        if (!cacheDir.exists()) {
            // mkdir creates only the last directory of the path.
            cacheDir.mkdir();
        }

        return cacheDir;
    }

    void releaseCache() {
        mMemoryCache.evictAll();
        mDiskLruCache.flush();
        mDiskLruCache.close();
    }

    @SuppressLint("StaticFieldLeak")
    class BitmapWorkerTask extends AsyncTask<FileItem, String, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        private String m_path;

        String getImagePath() {
            return m_path;
        }

        BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(FileItem... lst) {
            FileItem fileItem = lst[0];
            String name = fileItem.getName();
            // The path is set only once the background work starts, which is what
            // cancelPotentialWork compares against.
            m_path = fileItem.getPath();
            String key = TpDiskLruCache.hashKeyForDiskLruCache(name);
            Bitmap bmp = mDiskLruCache.get(key);
            if (null == bmp) {
                bmp = createImageThumbnail(m_path, FilePage.mItemWidth, FilePage.mItemHeight);
                if (null == bmp)
                    return null;
                mDiskLruCache.put(key, bmp);
            }

            // Called off the main thread; LruCache synchronises its own access.
            addBitmapToMemoryCache(name, bmp);

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            ImageView ivView = getAttachedImageView();
            if (null != ivView && null != bmp) {
                ivView.setImageBitmap(bmp);
            }
        }

        /**
         * Returns the view only while it is still tagged with this task; null if it was collected
         * or reused for another load.
         */
        private ImageView getAttachedImageView() {
            ImageView imageView = imageViewReference.get();
            BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            if (this == bitmapWorkerTask) {
                return imageView;
            }
            return null;
        }
    }

    private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            // Tags on these views are expected to hold only BitmapWorkerTask instances.
            return (BitmapWorkerTask) imageView.getTag();
        }

        return null;
    }
}
