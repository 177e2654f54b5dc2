/*
 * Measures a circle defined by two key points: index 0 is the center and index 1 lies on the rim,
 * so the radius is their distance. Every geometry change goes through updatePath, which rebuilds
 * the hit-test path and region and then calls updateInfo to refresh the label with diameter,
 * perimeter and area. move handles a drag in one of three modes: it moves the label, moves one key
 * point, or translates the whole circle. In the last two modes it rejects or clamps any drag that
 * would push the circle's bounding box past the mBound limits.
 */
package com.melmelor.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.Spannable;
import android.text.SpannableString;

import com.melmelor.graphics.component.KeyButton;
import com.melmelor.graphics.component.LabelRect;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.TpConst;

import java.util.Locale;

public class Circle extends BaseShape {
    /**
     * Radius after calDistance conversion, cached by updatePath and read by updateInfo; the pixel
     * radius is recomputed from the key points wherever drawing or hit testing needs it.
     */
    private double mRadius;

    public Circle(PointF center, PointF second, float zoom) {
        super(zoom);
        mType = TpConst.SHAPE_TYPE.TYPE_CIRCLE;
        // Order matters: index 0 is the center and index 1 the rim point, and every other method
        // reads them by these indices.
        mKeyPtVec.add(new KeyButton(center));
        mKeyPtVec.add(new KeyButton(second));
        // The key points must be added before this, since getLabelReferLoc reads index 0 to anchor
        // the label at the center.
        mLabelRect = new LabelRect(getLabelReferLoc());
        updatePath();
    }

    @Override
    public Circle copy() {
        // The clone is built from new PointF objects holding the same coordinates; info
        // visibility, label position, color and thickness are copied over after construction.
        PointF pt0 = new PointF();
        PointF pt1 = new PointF();
        pt0.set(mKeyPtVec.get(0).getPt());
        pt1.set(mKeyPtVec.get(1).getPt());
        Circle newCircle = new Circle(pt0, pt1, mZoom);
        newCircle.setInfoVisible(mInfoVisible);
        PointF labelPos = mLabelRect.getLocation();
        newCircle.setLabelPos(new PointF(labelPos.x, labelPos.y));
        newCircle.mColor = mColor;
        newCircle.mThickness = mThickness;
        return newCircle;
    }

    @Override
    public PointF getLabelReferLoc() {
        if (mKeyPtVec.isEmpty()) {
            return null;
        }
        float x = mKeyPtVec.get(0).getPt().x;
        float y = mKeyPtVec.get(0).getPt().y;
        return new PointF(x, y);
    }

    @Override
    public void localDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(mThickness);
        paint.setColor(mColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        PointF pt0 = mKeyPtVec.get(0).getPt();
        PointF pt1 = mKeyPtVec.get(1).getPt();
        // Radius is recomputed on each draw from the two points, e.g. center (0,0) and rim (3,4)
        // give 5.
        float radius = (float) Math.hypot(pt0.x - pt1.x, pt0.y - pt1.y);
        canvas.drawCircle(pt0.x, pt0.y, radius, paint);

        if (mIsActive) {
            for (int i = 0; i < mKeyPtVec.size(); i++) {
                mKeyPtVec.get(i).draw(canvas);
            }
        }
        if (mInfoVisible) {
            mLabelRect.textDraw(canvas, mIsActive, mZoom);
        }
    }

    @Override
    public void move(float x, float y) {
        // A pointer outside the bounds is ignored entirely and mPtPos is left unchanged, so the
        // next delta is measured from the last accepted position.
        if (x < mBoundLeft || x > mBoundRight || y < mBoundTop || y > mBoundBottom) {
            return;
        }
        // Deltas rely on mPtPos holding the previous pointer position.
        float delX = x - mPtPos.x;
        float delY = y - mPtPos.y;
        PointF pt1 = new PointF();
        PointF pt2 = new PointF();
        pt1.set(mKeyPtVec.get(0).getPt());
        pt2.set(mKeyPtVec.get(1).getPt());
        float r = (float) Math.hypot(pt1.x - pt2.x, pt1.y - pt2.y);
        RectF newCircle = new RectF(pt1.x - r, pt1.y - r, pt1.x + r, pt1.y + r);

        // When the label is being dragged, only the label moves; the unchanged key points are
        // written back below.
        if (mInfoVisible && mIsOnInfo) {
            if (null != mLabelRect) {
                mLabelRect.move(delX, delY);
            }
        } else {
            // Resizing: the active key point jumps to the pointer, so dragging the center with the
            // rim fixed also changes the radius.
            if (mKeyPtVec.get(0).isButtonActive() || mKeyPtVec.get(1).isButtonActive()) {
                if (mKeyPtVec.get(0).isButtonActive()) {
                    pt1.set(x, y);
                } else {
                    pt2.set(x, y);
                }
                r = (float) Math.hypot(pt1.x - pt2.x, pt1.y - pt2.y);
                newCircle.set(pt1.x - r, pt1.y - r, pt1.x + r, pt1.y + r);
                // The whole resize is rejected if the new bounding box leaves the bounds; no
                // partial clamping is done here.
                if (newCircle.left < mBoundLeft || newCircle.top < mBoundTop || newCircle.right > mBoundRight || newCircle.bottom > mBoundBottom) {
                    return;
                }
            } else {
                // Translating the whole circle requires the pointer to be inside mBodyRegion,
                // which updatePath builds from the circle path.
                if (mBodyRegion.contains((int) x, (int) y)) {
                    newCircle.offset(delX, delY);
                    // Clamping shifts the delta. For example, with left bound 0, circle left at 10
                    // and delX -15, the offset left is -5, so delX becomes -15 + 0 - (-5) = -10
                    // and the circle stops at the bound.
                    if (newCircle.left < mBoundLeft) {
                        delX = delX + mBoundLeft - newCircle.left;
                    } else if (newCircle.right > mBoundRight) {
                        delX = delX + mBoundRight - newCircle.right;
                    }
                    if (newCircle.top < mBoundTop) {
                        delY = delY + mBoundTop - newCircle.top;
                    } else if (newCircle.bottom > mBoundBottom) {
                        delY = delY + mBoundBottom - newCircle.bottom;
                    }
                    pt1.offset(delX, delY);
                    pt2.offset(delX, delY);
                    // The label follows the translated circle by the same clamped delta.
                    if (null != mLabelRect) {
                        mLabelRect.move(delX, delY);
                    }
                } else {
                    return;
                }
            }
        }
        mKeyPtVec.get(0).setPt(pt1);
        mKeyPtVec.get(1).setPt(pt2);
        // Key points must be written back before updatePath, which reads them to rebuild the path,
        // region and label.
        updatePath();
        mPtLastPos = mPtPos;
        mPtPos = new PointF(x, y);
    }

    @Override
    public void updatePath() {
        // Called after any key point change; skipping it leaves the hit region and label values
        // stale.
        mPath = new Path();
        PointF pt0 = mKeyPtVec.get(0).getPt();
        PointF pt1 = mKeyPtVec.get(1).getPt();
        double radius = Math.hypot(pt0.x - pt1.x, pt0.y - pt1.y);
        // mRadius holds the converted radius; updateInfo doubles it for display.
        mRadius = calDistance(radius);
        mPath.addCircle(pt0.x, pt0.y, (float) radius, Path.Direction.CW);

        RectF rectF = new RectF();
        mPath.computeBounds(rectF, true);
        mBodyRegion.setPath(mPath, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
        updateInfo();
    }

    @Override
    public void updateInfo() {
        SpannableString stringLabel;
        int diameter;
        int round;
        // Unit 0 rounds the radius to a whole number first: mRadius 10.4 gives radius 10, diameter
        // 20, perimeter round(20π) = 63 and area round(100π) = 314.
        if (mUnit == 0) {
            round = (int) (StrictMath.round(mRadius));
            diameter = 2 * round;
            long perimeter = StrictMath.round(diameter * StrictMath.PI);
            long area = StrictMath.round(round * round * StrictMath.PI);
            String stringDia = GraphicFactory.mStrDiameter + " " + (diameter) + " " + GraphicLayer.mUnit[mUnit] + "\n";
            String stringPer = GraphicFactory.mStrPerimeter + " " + (perimeter) + " " + GraphicLayer.mUnit[mUnit] + "\n";
            String stringArea = GraphicFactory.mStrArea + " " + (area) + " " + GraphicLayer.mUnit[mUnit];

            stringLabel = new SpannableString(stringDia + stringPer + stringArea);
        } else {
            // Other units print two decimals, scaled by mScale (area by mScale squared): mRadius 5
            // and mScale 2 give diameter 5.00, perimeter 15.71 and area 19.63.
            String stringDia = GraphicFactory.mStrDiameter + " " + (String.format(Locale.getDefault(),"%.2f", mRadius * 2 / mScale)) + " " + GraphicLayer.mUnit[mUnit] + "\n";
            String stringPer = GraphicFactory.mStrPerimeter + " " + (String.format(Locale.getDefault(),"%.2f", mRadius * 2 * StrictMath.PI / mScale)) + " " + GraphicLayer.mUnit[mUnit] + "\n";
            String stringArea = GraphicFactory.mStrArea + " " + (String.format(Locale.getDefault(),"%.2f", mRadius * mRadius * StrictMath.PI / (mScale * mScale))) + " " + GraphicLayer.mUnit[mUnit];
            // trailing "2" is shown as a superscript for the squared area unit
            stringLabel = new SpannableString(stringDia + stringPer + stringArea + "2");
            // The span covers exactly the one appended character, starting at the length of the
            // text before it.
            stringLabel.setSpan(new TopAlignSuperscriptSpan(0.2f), (stringDia + stringPer + stringArea).length(), (stringDia + stringPer + stringArea).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mLabelRect.setText(stringLabel);
    }
}
