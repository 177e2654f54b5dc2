/*
 * Feeds a ViewPager with one full-image page per file item. It keeps up to five detached page
 * views for reuse and loads each picture with an AsyncTask whose handle is stored as the
 * BitmapView's tag. The memory and disk thumbnail caches are shared with FileAdapter: a cached
 * thumbnail is shown first, then the full file is decoded and the shapes read from it are handed
 * to the page's GraphicLayer. setPrimaryItem records the current page, position and path for
 * callers, and updateCacheInBackground rewrites a file's cached thumbnail.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.melmelor.graphics.BaseShape;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TpPageAdapter extends PagerAdapter {

    private Context mContext;
    private TpPage mCurrentPage = null;
    private int mIndex = 0;
    private String mCurrentPath = null;
    /**
     * Detached pages kept for reuse by instantiateItem; destroyItem stops adding once five are
     * held.
     */
    private LinkedList<View> mCacheViews = null;
    private LinkedList<ImageManager.FileItem> mData = null;
    /**
     * Taken from FileAdapter at construction and keyed by file name, while the disk cache is keyed
     * by the hash of the name.
     */
    private LruCache<String, Bitmap> mMemoryCache = null;
    private TpDiskLruCache mDiskCache = null;

    TpPageAdapter(Context ctx, LinkedList<ImageManager.FileItem> data)
    {
        mContext = ctx;
        mData = data;

        mCacheViews = new LinkedList<View>();

        mMemoryCache = FileAdapter.mMemoryCache;
        mDiskCache = FileAdapter.mDiskLruCache;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Every page this adapter creates is a TpPage, so the object passed in here is one.
        mCurrentPage = (TpPage)object;
        mIndex = position;
        mCurrentPath = mData.get(position).getPath();
    }

    TpPage getCurrentPage()
    {
        return mCurrentPage;
    }

    String getCurrentPath() { return mCurrentPath; }

    int getCurrentPos() { return mIndex; }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes each notifyDataSetChanged destroy and rebuild every live page, so
        // pages pick up changes to mData.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View page = (View)object;
        BitmapView bitmapView = ((ViewHolder)page.getTag()).bitmapView;
        ((ViewHolder)page.getTag()).graphicLayer.resetGraphicLayer();
        container.removeView(page);
        // The tag keeps the last task started for this view even after it finishes, and cancelling
        // a finished task has no effect; clearing the tag and bitmap lets a reused page start
        // blank.
        BitmapWorkerTask asyncTask = (BitmapWorkerTask)bitmapView.getTag();
        if(asyncTask != null) {
            asyncTask.cancel(true);
            bitmapView.setTag(null);
            bitmapView.setImageBitmap(null);
        }
        //缓存数量不超过5
        if(mCacheViews.size() < 5) {
            mCacheViews.add(page);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageManager.FileItem item = mData.get(position);
        ViewHolder holder = null;
        View page = null;
        // With no spare page, a new TpPage is built and its two child views are looked up once and
        // kept in a ViewHolder tag; otherwise the oldest cached page is reused and pointed at the
        // new item.
        if(mCacheViews.size() == 0) {
            holder = new ViewHolder();
            page = new TpPage(mContext, item);
            holder.bitmapView = page.findViewById(R.id.bitmapview);
            holder.graphicLayer = page.findViewById(R.id.imggraphicview);
            page.setTag(holder);
        }
        else {
            page = mCacheViews.removeFirst();
            ((TpPage) page).updateFileItem(item);
            holder = (ViewHolder)page.getTag();
        }

        /* 取消正在进行的异步任务 */
        if(cancelPotentialWork(item.getPath(), holder.bitmapView))
            loadItemImg(item, holder.bitmapView, holder.graphicLayer);

        // Zoom and pan left over from the page's previous use are cleared for both the picture and
        // the shape layer.
        holder.bitmapView.resetMatrix();
        holder.graphicLayer.resetMatrix();

        container.addView(page);

        return page;
    }

    public static class ViewHolder {
        BitmapView bitmapView;
        GraphicLayer graphicLayer;
    }

    /**
     * The task becomes the view's tag before it runs so cancelPotentialWork and destroyItem can
     * find it; the view stays blank until the first bitmap arrives.
     */
    void loadItemImg(ImageManager.FileItem item, BitmapView bitmapView, GraphicLayer graphicLayer) {
        final BitmapWorkerTask task = new BitmapWorkerTask(bitmapView, graphicLayer);

        if(bitmapView != null) {
            bitmapView.setTag(task);
            bitmapView.setImageBitmap(null);
        }
        task.execute(item);
    }

    /* 异步加载图片任务 */
    class BitmapWorkerTask extends AsyncTask<ImageManager.FileItem, Bitmap, Bitmap> {
        /**
         * Passed to ExtractShapeListFromFile on the worker thread and handed to the layer in
         * onPostExecute.
         */
        private TpExifManager.LayerInfo layerInfo = new TpExifManager.LayerInfo();
        private List<BaseShape> shapes = new ArrayList<>();
        /**
         * Weak references let a destroyed page be collected while its task is still running.
         */
        private WeakReference<BitmapView> bitmapViewWeakReference;
        private WeakReference<GraphicLayer> graphicLayerWeakReference;
        /**
         * Set only once doInBackground starts, so a task that is still queued reports null here.
         */
        private String m_path = null;

        BitmapWorkerTask(@Nullable BitmapView bitmapView, @Nullable GraphicLayer graphicLayer) {
            if(bitmapView != null)
                bitmapViewWeakReference = new WeakReference<>(bitmapView);
            if(graphicLayer != null)
                graphicLayerWeakReference = new WeakReference<>(graphicLayer);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The layer is updated only when both views were given to the constructor; AsyncTask
            // does not call this method for a cancelled task.
            if(bitmapViewWeakReference == null || graphicLayerWeakReference == null) {
                return;
            }

            BitmapView bitmapView = bitmapViewWeakReference.get();
            if(bitmapView != null)
                bitmapView.setImageBitmap(bitmap);

            GraphicLayer graphicLayer = graphicLayerWeakReference.get();
            // A picture that cannot be decoded comes back as null and leaves the layer as it is.
            if(graphicLayer != null && bitmap != null) {
                graphicLayer.setLayerInfo(layerInfo);
                graphicLayer.setZoom(bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth());
                graphicLayer.setupImageRect(bitmap.getWidth(), bitmap.getHeight());
                graphicLayer.setM_graphicList(shapes);
            }
        }

        @Override
        protected Bitmap doInBackground(ImageManager.FileItem... items) {
            // Only the first item is used; loadItemImg always passes exactly one.
            final ImageManager.FileItem item = items[0];
            m_path = item.getPath();
            String path = m_path;
            String name = item.getName();
            boolean isCached = true;
            // The thumbnail lookup tries the memory cache first, then the disk cache under the
            // hashed name, and a disk hit is copied back into memory.
            Bitmap bitmap = mMemoryCache.get(name);
            String hashKey = TpDiskLruCache.hashKeyForDiskLruCache(name);
            //先查询内存缓存
            if (bitmap == null) {
                //查询磁盘缓存
                bitmap = mDiskCache.get(hashKey);
                if (bitmap == null) {
                    isCached = false;
                } else {
                    //保存到内存
                    mMemoryCache.put(name, bitmap);
                }
            }

            /* 先显示缓存中的缩略图 */
            if(isCached)
                publishProgress(bitmap);

            // A task cancelled by now skips the full decode and returns whatever thumbnail it
            // found, which AsyncTask passes to onCancelled, not onPostExecute.
            if(!isCancelled()) {
                bitmap = BitmapFactory.decodeFile(path);
                if (bitmap == null)
                    return null;
                if (!isCached) {
                    int ow = bitmap.getWidth(), oh = bitmap.getHeight();
                    int inw = FilePage.mItemWidth;
                    int inh = FilePage.mItemHeight;
                    // Halves both sides until either one reaches the FilePage cell size; e.g.
                    // 4000x3000 with a 200x150 cell goes to 2000x1500, 1000x750, 500x375 and
                    // 250x187, then to 125x93, since 250 and 187 were still both above the cell.
                    while (ow > inw && oh > inh) {
                        ow = ow / 2;
                        oh = oh / 2;
                    }
                    Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, ow, oh, true);
                    mMemoryCache.put(name, thumbnail);
                    mDiskCache.put(hashKey, thumbnail);
                }
                // Shapes are extracted against the full decoded size, not the thumbnail's size.
                shapes = TpExifManager.ExtractShapeListFromFile(path, bitmap.getWidth(), bitmap.getHeight(), layerInfo);
            }
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            if(bitmapViewWeakReference == null) {
                return;
            }
            Bitmap bitmap = values[0];
            BitmapView bitmapView = bitmapViewWeakReference.get();
            if(bitmapView != null)
                bitmapView.setImageBitmap(bitmap);
        }

        public String getM_path() {
            return m_path;
        }
    }

    /**
     * Returns true when a new load is needed: either the view has no task, or its task is for
     * another path, and that task is cancelled first. It returns false when the view's task
     * already targets this path.
     */
    private boolean cancelPotentialWork(String path, BitmapView targetView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(targetView);
        if (bitmapWorkerTask != null) {
            //相同则不取消
            String tmpPath = bitmapWorkerTask.getM_path();
            if(tmpPath == null || !tmpPath.equals(path)) {
                //不同则取消
                bitmapWorkerTask.cancel(true);
            }
            else {
                return false;
            }
        }
        return true;
    }

    /* 获取当前ImageView中的异步任务类 */
    private BitmapWorkerTask getBitmapWorkerTask(BitmapView bitmapView) {
        if (bitmapView != null) {
            return (BitmapWorkerTask)bitmapView.getTag();
        }
        return null;
    }

    /* 更新文件对应的图片缓存 */
    void updateCacheInBackground(ImageManager.FileItem item) {
        // Builds a fresh thumbnail from the file and writes it to the disk cache; the memory entry
        // is replaced only if one already exists. run() is called directly, so the work happens on
        // the calling thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String path = item.getPath();
                String name = item.getName();
                String key = TpDiskLruCache.hashKeyForDiskLruCache(name);
                Bitmap b = FileAdapter.createImageThumbnail(path, FilePage.mItemWidth, FilePage.mItemHeight);
                if (b == null)
                    return;
                if(mMemoryCache.get(name) != null) {
                    mMemoryCache.remove(name);
                    mMemoryCache.put(name, b);
                }
                mDiskCache.put(key, b);
            }
        };
        task.run();
    }
}
