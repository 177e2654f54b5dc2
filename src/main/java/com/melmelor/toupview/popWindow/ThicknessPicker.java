/*
 * Reuses ColorPicker's strip, tap handling and highlight with five cells, and draws each cell as a
 * horizontal bar centred in it whose thickness grows with the index.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.melmelor.toupview.R;

/**
 * A row of the five line thicknesses of TpConst.GRAPHIC_THICKNESS, picked as ColorPicker picks.
 */
public class ThicknessPicker extends ColorPicker {

    public ThicknessPicker(Context context, AttributeSet attrs) {
        super(context, attrs, 5);
    }

    @Override
    protected void drawItem(Canvas canvas, int index, RectF rect) {
        // Half the bar's height is (index + 1) dp, so cell 0 draws a 2 dp bar and cell 4 a 10 dp
        // bar.
        float half = (index + 1) * getResources().getDisplayMetrics().density;
        mPaint.setColor(getResources().getColor(R.color.text));
        canvas.drawRect(rect.left, rect.centerY() - half, rect.right, rect.centerY() + half, mPaint);
    }
}
