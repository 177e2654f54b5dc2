/*
 * Provides an image button that keeps its full measured size as the touch area but draws its icon
 * inset by a margin read from XML. The constructor reads the margin and switches to MATRIX
 * scaling. After each measure pass, onMeasure rebuilds the image matrix to fit the drawable into
 * the inset rectangle.
 */
package com.melmelor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.melmelor.toupview.R;

public class ExpandTouchImageButton extends AppCompatImageButton {
    private final int iconMargin;

    public ExpandTouchImageButton(Context context) {
        this(context,null);
    }

    public ExpandTouchImageButton(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ExpandTouchImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.ExpandTouchImageButton);
        // The default of 0 means no inset.
        iconMargin = typedArray.getDimensionPixelSize(R.styleable.ExpandTouchImageButton_iconMargin, 0);
        typedArray.recycle();
        // Only MATRIX scaling leaves the matrix set in onMeasure in effect; other scale types
        // compute their own.
        this.setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These are the right and bottom edges of the target rectangle, not its size, so the
        // margin comes off each side: 100 px wide with margin 10 gives 10 to 90, or 80 px.
        float w  = getMeasuredWidth() - iconMargin;
        float h  = getMeasuredHeight() - iconMargin;

        Drawable drawable = getDrawable();
        if (w <=0 || h <=0 || drawable == null)
            return;

        // scale the icon into the area inset by iconMargin
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF des = new RectF(iconMargin, iconMargin, w, h);
        Matrix matrix = new Matrix(getImageMatrix());
        // FILL scales each axis on its own, so the icon's aspect ratio is kept only if the inset
        // area has the same ratio.
        matrix.setRectToRect(src,des, Matrix.ScaleToFit.FILL);
        setImageMatrix(matrix);
    }


}
