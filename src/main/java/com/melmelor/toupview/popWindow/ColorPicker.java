/*
 * Draws a horizontal strip of equal cells, one per item, and lets a tap pick one. On release,
 * onTouchEvent maps the x position to a cell, highlights that cell through scrollTo and, when a
 * Handler is set, sends it an empty message whose what is the cell index. onDraw fills the chosen
 * cell's background, then shrinks each cell and hands it to drawItem, which subclasses override to
 * draw something other than a colour swatch.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melmelor.toupview.R;

/**
 * A row of line colours (R.color.line_color1..7, the order of TpConst.GRAPHIC_LINECOLOR). A tap
 * marks the item and sends a message whose what is its index; scrollTo only marks it.
 */
public class ColorPicker extends View {
    /**
     * The position of each colour here is the index the handler receives, so reordering this array
     * changes which colour each index means.
     */
    private static final int[] COLORS = {R.color.line_color1, R.color.line_color2, R.color.line_color3,
            R.color.line_color4, R.color.line_color5, R.color.line_color6, R.color.line_color7};
    /**
     * Protected so subclasses draw with the same Paint; every drawing step sets the style and
     * colour it needs before it draws.
     */
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The strip's width is split evenly into this many cells, and touch indices are clamped to
     * 0..mCount-1.
     */
    private final int mCount;
    /**
     * The highlighted cell; scrollTo stores any value without a range check, and a value outside
     * 0..mCount-1 simply highlights no cell.
     */
    private int mIndex = 0;
    private Handler mHandler = null;

    public ColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, COLORS.length);
    }

    /**
     * Lets a subclass choose the cell count; its drawItem must then handle every index below that
     * count.
     */
    protected ColorPicker(Context context, AttributeSet attrs, int count) {
        super(context, attrs);
        mCount = count;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Only moves the highlight and redraws, without messaging the handler, so code can show an
     * existing choice without triggering the tap behaviour.
     */
    public void scrollTo(int index) {
        mIndex = index;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acting only on ACTION_UP fires once per tap rather than on every move, and the width
        // check avoids dividing by zero before layout.
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            // With width 700 and 7 cells, x = 250 gives 250*7/700 = 2.5, truncated to 2; x equal
            // to the width would give 7 and is clamped to 6.
            int index = Math.max(0, Math.min(mCount - 1, (int) (event.getX() * mCount / getWidth())));
            scrollTo(index);
            if (mHandler != null)
                mHandler.sendEmptyMessage(index);
        }
        // Consuming every event, including ACTION_DOWN, is what makes the view receive the later
        // ACTION_UP.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getWidth() / mCount;
        for (int i = 0; i < mCount; i++) {
            RectF rect = new RectF(i * cell, 0, (i + 1) * cell, getHeight());
            if (i == mIndex) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(getResources().getColor(R.color.btn_pressed));
                canvas.drawRect(rect, mPaint);
            }
            // Insets by a sixth of the cell on each side, so the item covers the middle two thirds
            // and the highlight shows as a border around it.
            rect.inset(cell / 6, getHeight() / 6f);
            drawItem(canvas, i, rect);
        }
    }

    /**
     * The default swatch assumes index is below COLORS.length, which holds for the public
     * constructor.
     */
    protected void drawItem(Canvas canvas, int index, RectF rect) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(COLORS[index]));
        canvas.drawRect(rect, mPaint);
    }
}
