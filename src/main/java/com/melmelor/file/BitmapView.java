/*
 * Fits its drawable inside the view on the first layout pass after each new image, then pans and
 * zooms it through a single Matrix applied with setImageMatrix. onGlobalLayout records the fitted
 * scale and offset. onScale keeps the zoom between that scale and 4. trans and onScale both end in
 * constrainTranslation, which keeps a large image covering the view and centres a small one.
 * getScale, getTransX, getTransY and getTranslation report the state relative to the fitted pose,
 * with y flipped to match the OpenGL ES axis that trans takes.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

public class BitmapView extends androidx.appcompat.widget.AppCompatImageView implements ViewTreeObserver.OnGlobalLayoutListener {
    private Matrix mScaleMatrix;
    /**
     * Stays true until a layout pass fits the current drawable, and each new image sets it again.
     */
    private boolean mbOnce = true;
    /**
     * Scale of the fitted pose, which is also the lower zoom bound in onScale.
     */
    private float mInitScale = 1f;
    private float mInitX = 0;
    private float mInitY = 0;
    public BitmapView(Context context)
    {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleMatrix = new Matrix();
        // Fitting waits for a layout pass because the view has no width or height until it is laid
        // out.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
    public BitmapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleMatrix = new Matrix();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
    public BitmapView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        mScaleMatrix = new Matrix();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    // dx dy in OpenGLES axis
    public void trans(float dx, float dy){
        float[] values = new float[9];
        mScaleMatrix.getValues(values);
        values[Matrix.MTRANS_X] += dx;
        // dy is subtracted because y grows upward in the caller's axis and downward in view
        // pixels.
        values[Matrix.MTRANS_Y] -= dy;
        mScaleMatrix.setValues(values);
        constrainTranslation();
    }
    public void onScale(float scale, float centerx, float centery)
    {
        float[] values = new float[9];
        mScaleMatrix.getValues(values);
        float fScale = values[Matrix.MSCALE_X];
        if (getDrawable() == null)
            return;
        // Zoom-in is allowed only below 4 and zoom-out only above the fitted scale, and a step
        // past a bound is clamped; example: fScale 3 and scale 2 would give 6, so scale becomes
        // 4/3 and the total is exactly 4.
        if ((fScale < 4 && scale > 1) || (fScale > mInitScale && scale < 1))
        {
            if (scale * fScale < mInitScale)
                scale = mInitScale / fScale;
            if (scale * fScale > 4)
                scale = 4 / fScale;
            mScaleMatrix.postScale(scale, scale, centerx, centery);
            constrainTranslation();
        }
    }
    public float getScale(){
        float[] values = new float[9];
        mScaleMatrix.getValues(values);
        // Measured relative to the fit, so the fitted pose reports 1.
        return values[Matrix.MSCALE_X] / mInitScale;
    }

    public float getTransX(){
        float[] values = new float[9];
        mScaleMatrix.getValues(values);
        // Subtracting the fitted offset times the relative scale makes the fitted pose report 0.
        return values[Matrix.MTRANS_X] - mInitX  * getScale();
    }

    public float getTransY(){
        float[] values = new float[9];
        mScaleMatrix.getValues(values);
        return values[Matrix.MTRANS_Y] - mInitY  * getScale();
    }
    public PointF getTranslation(){
        // Gives normalised units in which the view spans 2: the fitted pose gives (0, 0), and
        // scale 2 with transX of minus half the width gives x = 2 - 1 - 1 = 0.
        return new PointF(getScale() -1.f + getTransX()*2.f / getWidth()
        , 1.f-getScale() - 2.f * getTransY() / getHeight());
    }
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image invalidates the fitted state; the next layout pass recomputes it. A layout's
        // source image comes here from the parent constructor, before mScaleMatrix is made.
        mbOnce = true;
        if (mScaleMatrix != null)
            mScaleMatrix.reset();
        mInitScale = 1f;
        mInitX = 0f;
        mInitY = 0f;
    }
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        mbOnce = true;
        mScaleMatrix.reset();
        mInitScale = 1f;
        mInitX = 0f;
        mInitY = 0f;
    }
    @Override
    public void onGlobalLayout() {
        if (mbOnce) {
            Drawable d = getDrawable();
            // Without a drawable the flag stays set, so the fit runs on a later layout pass.
            if (d == null)
                return;
            int width = getWidth();
            int height = getHeight();
            // 图片的宽度
            int dw = d.getIntrinsicWidth();
            int dh = d.getIntrinsicHeight();
            // Uses a uniform fit scale, the smaller of the two axis ratios; for example, a view of
            // 1000x500 with an image of 2000x500 gives 0.5.
            float scale = Math.min(width * 1.0f / dw, height * 1.0f / dh);
            mInitScale = scale;
            // Centres the image first and then scales it about the view centre; in the example the
            // translation is (-500, 0) before scaling and (0, 125) after, and these become mInitX
            // and mInitY.
            mScaleMatrix.postTranslate((width - dw) / 2f, (height - dh) / 2f);
            mScaleMatrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
            setImageMatrix(mScaleMatrix);
            float[] values = new float[9];
            mScaleMatrix.getValues(values);
            mInitX = values[Matrix.MTRANS_X] ;
            mInitY = values[Matrix.MTRANS_Y] ;
            mbOnce = false;
        }
    }
    /**
     * 在缩放时，进行图片显示范围的控制
     */
    private void constrainTranslation(){
        RectF rect = getMatrixRectF();
        int width = getWidth();
        int height = getHeight();
        float deltaX = 0, deltaY = 0;

        // When the image is at least as large as the view on an axis, it is shifted so that no gap
        // shows at its edges.
        if (rect.width() >= width) {
            if (rect.left > 0) {
                deltaX = -rect.left;
            }
            if (rect.right < width) {
                deltaX = width - rect.right;
            }
        }
        if (rect.height() >= height) {
            if (rect.top > 0) {
                deltaY = -rect.top;
            }
            if (rect.bottom < height) {
                deltaY = height - rect.bottom;
            }
        }
        // When the image is no larger than the view on an axis, it is centred there instead; the
        // delta is half the view size minus the image centre, so width 1000 with rect 100..500
        // gives 500 - 300 = 200.
        if (rect.width() <= width) {
            deltaX = width * 0.5f - rect.right + 0.5f * rect.width();
        }
        if (rect.height() <= height) {
            deltaY = height * 0.5f - rect.bottom + 0.5f * rect.height();
        }
        mScaleMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(mScaleMatrix);
    }
    /**
     * 根据当前图片的Matrix获得图片的范围
     */
    public RectF getMatrixRectF()
    {
        // Maps the drawable's intrinsic bounds through the current matrix; with no drawable an
        // empty rect is returned.
        Matrix matrix = mScaleMatrix;
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (null != d)
        {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }
    public void resetMatrix(){
        float[] values = new float[9];
        mScaleMatrix.getValues(values);

        if (getDrawable() == null)
            return;

        // Only scale and translation are restored; the other matrix entries keep their current
        // values.
        values[Matrix.MSCALE_X] = mInitScale;
        values[Matrix.MTRANS_X] = mInitX ;
        values[Matrix.MSCALE_Y] = mInitScale;
        values[Matrix.MTRANS_Y] = mInitY;
        mScaleMatrix.setValues(values);
        setImageMatrix(mScaleMatrix);
    }
}
