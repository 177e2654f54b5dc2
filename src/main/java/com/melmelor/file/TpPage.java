/*
 * One picture page: a BitmapView shows the image with a GraphicLayer of shapes drawn over it, both
 * inflated from page_view. Zoom and pan go to the BitmapView first, then the layer copies its
 * scale and translation, which keeps the shapes aligned with the image. Touches reach the children
 * only in edit mode. The save methods write the image with its shapes into the temporary 000.jpg
 * in the app's default folder and copy that file over the FileItem's media entry through
 * ImageManager.updateFile.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.melmelor.MainActivity;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class TpPage extends RelativeLayout {
    private BitmapView mBitmapView;
    private GraphicLayer mGraphicLayer;
    private boolean mIsEdit = false;
    private ImageManager.FileItem mFileItem;
    private final String TAG = "page";

    public TpPage(Context context, AttributeSet attrs, ImageManager.FileItem fileItem) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.page_view, this, true);
        mFileItem = fileItem;
        findViews();
    }

    public TpPage(Context context, ImageManager.FileItem fileItem) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.page_view, this, true);
        mFileItem = fileItem;
        findViews();
    }

    public void setEdit(boolean bEdit) {
        mIsEdit = bEdit;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In edit mode the parent is asked not to intercept, so the children get the whole
        // gesture; otherwise the children get nothing, the parent may intercept, and false reports
        // the event as unhandled.
        if (mIsEdit) {
            this.requestDisallowInterceptTouchEvent(true);
            return super.dispatchTouchEvent(ev);
        }
        this.requestDisallowInterceptTouchEvent(false);
        return false;
    }

    private void findViews() {
        mBitmapView = findViewById(R.id.bitmapview);
        mGraphicLayer = findViewById(R.id.imggraphicview);
    }

    public boolean hasNoTopItem(){
        return mGraphicLayer.hasTopItem() == TpConst.SHAPE_TYPE.TYPE_NONE;
    }
    public void resetView() {
        mGraphicLayer.resetMatrix();
        mBitmapView.resetMatrix();
    }

    public GraphicLayer getGraphicLayer() {
        return mGraphicLayer;
    }

    public void onBtnMeasureClicked(boolean enable) {
        // Disabling also deactivates the current shape; postInvalidate schedules the redraw and
        // may be called from any thread.
        mGraphicLayer.setClickable(enable);
        if (!enable) {
            mGraphicLayer.setInActive();
        }
        mGraphicLayer.postInvalidate();
    }

    public void onScale(float scaleFactor, float focusX, float focusY) {
        // The bitmap moves first and the layer then reads its new scale and translation; the other
        // order would leave the shapes one step behind.
        mBitmapView.onScale(scaleFactor, focusX, focusY);
        mGraphicLayer.resetMatrix(mBitmapView.getScale(), mBitmapView.getTranslation());
    }

    public void trans(float lastDx, float lastDy) {
        mBitmapView.trans(lastDx, lastDy);
        mGraphicLayer.resetMatrix(mBitmapView.getScale(), mBitmapView.getTranslation());
    }

    public float[] invertPoints(float[] input) {
        return mGraphicLayer.invertPoints(input);
    }

    public BitmapView getBitmapView() {
        return mBitmapView;
    }

    public boolean isBorderLeftTriggered() {
        RectF rect = mBitmapView.getMatrixRectF();
        int width = this.getWidth();
        // True when the image's left edge is at or right of the page's left edge, unless the image
        // is wider than the page and overflows both sides. Width 1080: left 0, right 2000 gives
        // true; left -100, right 1500 gives false; left 100, right 900 gives true.
        return !(rect.width() > width && rect.left < 0 && rect.right > width) && rect.left >= 0;
    }

    public boolean isBorderRightTriggered() {
        RectF rect = mBitmapView.getMatrixRectF();
        int width = this.getWidth();
        // Same test on the right edge: with width 1080, left -900 and right 1000 gives true,
        // because the image doesn't reach past the right edge.
        return !(rect.width() > width && rect.left < 0 && rect.right > width) && rect.right <= width;
    }

    public void saveWithBurn() {
        // Renders into the temporary file 000.jpg and then copies it over the media entry, so the
        // picture is replaced in place. With no shapes SaveWithBurn writes no picture there, so the
        // layer save is used instead: it keeps the picture and empties its layer.
        if (mGraphicLayer.getGraphicList().isEmpty()) {
            saveWithLayer();
            return;
        }
        File file = new File(MainActivity.mStrDefaultDir, "000.jpg");
        BitmapFactory.Options opt;
        opt = new BitmapFactory.Options();
        opt.inMutable = true;
        // Decoded as mutable so the shapes can be drawn into it. If decoding fails nothing is
        // written and the picture stays as it is.
        Bitmap bitmap = BitmapFactory.decodeFile(mFileItem.getPath(), opt);
        if (bitmap != null) {
            TpExifManager.SaveWithBurn(bitmap, bitmap.getWidth(), bitmap.getHeight(), file, this.mGraphicLayer.getGraphicList(), mGraphicLayer.getScale(), mGraphicLayer.getUnit());
            ImageManager imageManager = new ImageManager(this.getContext());
            imageManager.updateFile(mFileItem, file);
        }
    }

    public void saveWithLayer() {
        File file = new File(MainActivity.mStrDefaultDir, "000.jpg");
        // Copies the current media bytes into the temporary file; if that fails the method returns
        // and the entry is left untouched.
        try (FileOutputStream fos = new FileOutputStream(file);
             InputStream inputStream = getContext().getContentResolver().openInputStream(mFileItem.uri)) {
            byte[] bytes = new byte[1024];
            int size;
            while ((size = inputStream.read(bytes)) > 0) {
                fos.write(bytes, 0, size);
            }
        } catch (Exception e) {
            Log.e(TAG, "saveWithLayer: " + e);
            return;
        }
        BitmapFactory.Options opt;
        opt = new BitmapFactory.Options();
        // Bounds-only decode: only outWidth and outHeight are filled and no pixels are loaded;
        // these values are passed for both size pairs.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opt);

        TpExifManager.SaveWithLayer(opt.outWidth, opt.outHeight, opt.outWidth, opt.outHeight, file.getAbsolutePath(), this.mGraphicLayer.getGraphicList(), mGraphicLayer.getScale(), mGraphicLayer.getUnit());
        ImageManager imageManager = new ImageManager(this.getContext());
        imageManager.updateFile(mFileItem, file);
    }

    public void resetShapes() {
        mGraphicLayer.resetShapes();
    }

    public void updateGraphicLayer() {
        mGraphicLayer.updateCopyList();
    }

    public void hideShapes() {
        mGraphicLayer.hideTopGraphic();
    }

    public boolean hasBeenModified() {
        // Reads the static command manager shared by every GraphicLayer, so undoable commands from
        // any page count here.
        return GraphicLayer.mCommandManager.canUndo();
    }

    public ImageManager.FileItem getFileItem() {
        return mFileItem;
    }

    public void updateFileItem(ImageManager.FileItem fileItem) {
        // Later saves read the new item's path and write to its Uri.
        mFileItem = fileItem;
    }
}
