/*
 * A text label box that is anchored at a lock point plus an offset. setText sizes the box from the
 * widest line, at least the minimum width, and builds a centered StaticLayout. textDraw either
 * draws the box at the anchor or swings it around a rotation center at the anchor's distance. It
 * divides by the zoom ratio so the box keeps the same on-screen size. move drags the anchor and,
 * when bounds are on, clamps it so the unscaled box stays inside the bound rectangle. contains
 * hit-tests that same unscaled, unrotated box.
 */
package com.melmelor.graphics.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.melmelor.graphics.BaseShape;

public class LabelRect {
    private float mWidth;
    private float mHeight;
    /**
     * Floor for the box width. setText resets mWidth to this before measuring, so setMinWidth only
     * takes effect at the next setText.
     */
    private float mMinWidth = 400.0F;
    private float mMinHeight = 0.0F;
    private float mAngle = 0.0F;
    private float mBoundLeft = 0.0F;
    private float mBoundRight = 0.0F;
    private float mBoundTop = 0.0F;
    private float mBoundBottom = 0.0F;
    private PointF mPtLock;
    /**
     * When null, textDraw places the label at the lock point with no rotation.
     */
    private PointF mRotateCenter = null;
    private PointF mPtOffset;
    private StaticLayout mStaticLayout;
    /**
     * Clamping in move is on unless setBounds(false) is called.
     */
    private boolean mBounds;

    public LabelRect(PointF ptLock) {
        this.mPtLock = new PointF(ptLock.x, ptLock.y);
        this.mPtOffset = new PointF(0.0F, 0.0F);
        this.mStaticLayout = null;
        this.mBounds = true;
        this.mWidth = this.mMinWidth;
    }

    public void setText(SpannableString content) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(BaseShape.INFO_TEXT_SIZE);
        mWidth = mMinWidth;
        // Start index of the line being measured.
        int newLineIndex = 0;

        int i;
        for(i = 0; i < content.length(); ++i) {
            if (content.charAt(i) == '\n') {
                mWidth = Math.max(mWidth, textPaint.measureText(content, newLineIndex, i));
                newLineIndex = i;
            }
        }

        mWidth = Math.max(mWidth, textPaint.measureText(content, newLineIndex, i));
        // The layout wraps at the widest line, rounded up, so lines only wrap if they measure wider
        // than mWidth.
        mStaticLayout = new StaticLayout(content, textPaint, (int)Math.ceil(mWidth), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        // mMinHeight can make the box taller than the text. textDraw then grows the background to
        // mHeight while the text keeps its own height.
        mHeight = Math.max(mStaticLayout.getHeight(), mMinHeight);
    }

    public void textDraw(Canvas canvas, boolean active, double ratio) {
        canvas.save();
        if (mRotateCenter != null) {
            canvas.translate(mRotateCenter.x, mRotateCenter.y);
            canvas.rotate(mAngle);
            // The label is placed on the rotated axis at the distance from the rotation center to
            // mPtLock. The sign comes from which side of the center mPtLock lies in x; equal x
            // values count as the left side.
            canvas.translate((float)(Math.sqrt(Math.pow(mPtLock.x - mRotateCenter.x, 2.0D) + Math.pow(mPtLock.y - mRotateCenter.y, 2.0D)) * (mPtLock.x > mRotateCenter.x ? 1.0D : -1.0D)) + mPtOffset.x, mPtOffset.y);
        } else {
            canvas.translate(mPtLock.x + mPtOffset.x, mPtLock.y + mPtOffset.y);
        }

        // Scaling by 1/ratio keeps the label the same on-screen size at any zoom. The label is
        // then centered on the anchor.
        canvas.scale((float)(1.0D / ratio), (float)(1.0D / ratio));
        canvas.translate(-mWidth / 2.0F, -mHeight / 2.0F);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(38, 38, 38));
        paint.setStyle(Paint.Style.FILL);
        if (mStaticLayout != null) {
            // The background is centered on the text's vertical middle. Example: layout height 60
            // and mHeight 100 give a rectangle from y = -20 to 80 around text drawn from 0 to 60.
            canvas.drawRect(0.0F, (mStaticLayout.getHeight() - mHeight) / 2.0F, mWidth, (mStaticLayout.getHeight() + mHeight) / 2.0F, paint);
            mStaticLayout.draw(canvas);
        }

        if (active) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            Path path = new Path();
            paint.setStrokeWidth(3.0F);
            // The selection outline alternates 3 units on and 3 off, in label units, so after the
            // 1/ratio scale it looks the same at any zoom.
            DashPathEffect pathEffect = new DashPathEffect(new float[]{3.0F, 3.0F, 3.0F, 3.0F}, 1.0F);
            // The outline sits 5 units outside the box on each side.
            path.addRect(-5.0F, -5.0F, mWidth + 5.0F, mHeight + 5.0F, Path.Direction.CW);
            paint.setPathEffect(pathEffect);
            canvas.drawPath(path, paint);
        }

        canvas.restore();
    }

    /**
     * This hit test ignores rotation and ratio scaling and uses the unscaled width and height.
     */
    public boolean contains(float x, float y) {
        float dx = x - mPtLock.x - mPtOffset.x;
        float dy = y - mPtLock.y - mPtOffset.y;
        return StrictMath.abs(dx) <= mWidth / 2.0F && StrictMath.abs(dy) <= mHeight / 2.0F;
    }

    public void move(float dx, float dy) {
        // Each axis is clamped so the anchor stays half a box from the edges. Example: left 0,
        // width 400, anchor moved to x = 150 is pulled back to 200.
        mPtLock.offset(dx, dy);
        if (mBounds) {
            if (mPtLock.x < mBoundLeft + mWidth / 2.0F) {
                mPtLock.x = mBoundLeft + mWidth / 2.0F;
            } else if (mPtLock.x > mBoundRight - mWidth / 2.0F) {
                mPtLock.x = mBoundRight - mWidth / 2.0F;
            }

            if (mPtLock.y < mBoundTop + mHeight / 2.0F) {
                mPtLock.y = mBoundTop + mHeight / 2.0F;
            } else if (mPtLock.y > mBoundBottom - mHeight / 2.0F) {
                mPtLock.y = mBoundBottom - mHeight / 2.0F;
            }
        }

    }

    public void rotate(float angle) {
        mAngle = angle;
    }

    public void setLockPos(PointF pos) {
        // Keeps the caller's object itself, so move and invert write into it; setLocation stores a
        // copy instead.
        mPtLock = pos;
    }

    public void setRotateCenter(PointF center) {
        mRotateCenter = center;
    }

    public void setOffset(PointF offset) {
        mPtOffset = offset;
    }

    public void setMinWidth(int minWidth) {
        mMinWidth = minWidth;
    }

    public void setMinHeight(int minHeight) {
        mMinHeight = minHeight;
    }

    public PointF getOffset() {
        return mPtOffset;
    }

    public PointF getLocation() {
        return mPtLock;
    }

    public void setLocation(PointF pos) {
        mPtLock = new PointF(pos.x, pos.y);
    }

    public void setBounds(boolean bBounds) {
        mBounds = bBounds;
    }

    public void setBoundRect(float left, float right, float top, float bottom) {
        mBoundLeft = left;
        mBoundRight = right;
        mBoundTop = top;
        mBoundBottom = bottom;
    }

    /**
     * Maps the lock point through the given matrix in place. The offset and rotation center are
     * left as they are.
     */
    public void invert(Matrix invMatrix) {
        float[] pts = new float[]{this.mPtLock.x, this.mPtLock.y};
        invMatrix.mapPoints(pts);
        this.mPtLock.x = pts[0];
        this.mPtLock.y = pts[1];
    }
}
