/*
 * Draws the QR scanner overlay: a translucent mask around a centred square, white corner brackets
 * on the square, and a scan-line bitmap moving down inside it. Each onDraw advances the line and
 * schedules a redraw of only the square 10 ms later, so the animation keeps itself running.
 * lineOffsetCount is the only state carried between frames.
 */
package com.melmelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.melmelor.toupview.R;

public class ScanMaskView  extends View {

    private final  Paint maskPaint;
    private final  Paint cornerPaint;
    private final  Bitmap scanLineBitmap;

    /**
     * Scan line position in pixels below the square's top; it grows by 4 per frame and wraps to 0.
     */
    private int lineOffsetCount = 0;

    // 扫描线高
    private final int scanLineHeight = dp2px(10);

    /**
     * Side length in pixels of the square scan window.
     */
    private final int regionWidth =  getResources().getDimensionPixelSize(R.dimen.qrcode_regionwidth);


    public ScanMaskView(Context context) {
        this(context, null);
    }

    public ScanMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskPaint.setColor(getResources().getColor(R.color.transparentMask));

        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setColor(getResources().getColor(R.color.white));
        cornerPaint.setStrokeWidth(dp2px(4));
        cornerPaint.setStyle(Paint.Style.STROKE);

        BitmapDrawable drawableScan = (BitmapDrawable) getResources().getDrawable(R.drawable.scan_line);
        scanLineBitmap = drawableScan.getBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int screenWidth = getWidth();
        int screenHeight = getHeight();
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;
        // Length of each corner bracket arm, a quarter of the side; for example, a 600 px square
        // gives 150 px arms.
        int aw = regionWidth /4;
        // Example: a 1080x1920 view with regionWidth 600 gives a frame from (240,660) to
        // (840,1260).
        Rect frame = new Rect(centerX - (regionWidth / 2),
                                centerY - (regionWidth / 2),
                               centerX + (regionWidth / 2),
                               centerY + (regionWidth / 2));

        // The four rectangles cover everything outside the frame: full-width bands above and
        // below, and strips at the sides. The side strips run to frame.bottom + 1, where the lower
        // band starts.
        canvas.drawRect(0, 0, screenWidth, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, maskPaint);
        canvas.drawRect(frame.right + 1, frame.top, screenWidth, frame.bottom + 1, maskPaint);
        canvas.drawRect(0, frame.bottom + 1, screenWidth, screenHeight, maskPaint);

        // 左上角
        Path path = new Path();
        path.moveTo(frame.left + aw, frame.top);
        path.lineTo(frame.left, frame.top);
        path.lineTo(frame.left, frame.top + aw);
        canvas.drawPath(path, cornerPaint);

        // 右上角
        path = new Path();
        path.moveTo(frame.right - aw, frame.top);
        path.lineTo(frame.right, frame.top);
        path.lineTo(frame.right, frame.top + aw);
        canvas.drawPath(path, cornerPaint);

        // 左下角
        path = new Path();
        path.moveTo(frame.left, frame.bottom - aw);
        path.lineTo(frame.left, frame.bottom);
        path.lineTo(frame.left + aw, frame.bottom);
        canvas.drawPath(path, cornerPaint);

        // 右下角
        path = new Path();
        path.moveTo(frame.right - aw, frame.bottom);
        path.lineTo(frame.right, frame.bottom);
        path.lineTo(frame.right, frame.bottom - aw);
        canvas.drawPath(path, cornerPaint);
        // Once the offset passes the square height minus the line height, it resets to 0 and that
        // frame draws no line. Example: with a 600 px square and a 30 px line, the offsets run 4,
        // 8 … 572, and then 572 > 570 resets the offset.
        if(lineOffsetCount > (frame.bottom - frame.top - scanLineHeight))
            lineOffsetCount = 0;
        else {
           lineOffsetCount += 4;

            Rect scanRect = new Rect();
            scanRect.left = frame.left;
            scanRect.top = frame.top + lineOffsetCount;
            scanRect.right = frame.right;
            // The bitmap is stretched to the square's width and 10 dp tall, the same height as
            // scanLineHeight.
            scanRect.bottom = frame.top + dp2px(10) + lineOffsetCount;
            Paint lineMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(scanLineBitmap, null, scanRect, lineMaskPaint);
        }

        // Only the square is invalidated, since nothing outside it moves.
        postInvalidateDelayed(10, frame.left, frame.top, frame.right, frame.bottom);
    }

    /**
     * dp转px
     *
     * @param dpValue dp
     * @return int
     */
    private int dp2px(int dpValue) {

        // Adds 0.5 before truncating to round to the nearest pixel; for example, 4 dp at density
        // 2.625 gives 10.5 + 0.5 = 11 px.
        return (int) (dpValue * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
