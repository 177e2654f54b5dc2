/*
 * Draws a measured arrow as a BaseShape: a shaft between two key points and two 30-unit head
 * strokes at the second point. updatePath rebuilds everything derived from the points (the head
 * points, a 50-wide hit rectangle and the length label), so it has to run after the points change;
 * the constructor calls it once.
 */
package com.melmelor.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.SpannableString;

import com.melmelor.graphics.component.KeyButton;
import com.melmelor.graphics.component.LabelRect;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.TpConst;

import java.util.Locale;

public class ArrowLine extends BaseShape {

    private static final double mHeadLength = 30.0;
    private static final float HALF_SQRT2 = (float)(Math.sqrt(2.0)/2.0);
    /**
     * Result of calDistance on the raw pixel distance; updateInfo prints it.
     */
    private double mLength = 0.0;

    public ArrowLine(PointF p1, PointF p2, float zoom) {
        super(zoom);
        mType = TpConst.SHAPE_TYPE.TYPE_ARROWLINE;
        mKeyPtVec.add(new KeyButton(p1));
        mKeyPtVec.add(new KeyButton(p2));
        // The label starts 25 units above the shaft's midpoint.
        mLabelRect = new LabelRect(new PointF((p1.x + p2.x)/2, (p1.y + p2.y)/2 - 25.0f));
        updatePath();
    }

    @Override
    public ArrowLine copy() {
        // Fresh PointF copies keep the clone from sharing endpoint objects with this shape.
        PointF p1 = new PointF();
        PointF p2 = new PointF();
        p1.set(mKeyPtVec.get(0).getPt());
        p2.set(mKeyPtVec.get(1).getPt());
        ArrowLine cp = new ArrowLine(p1, p2, mZoom);
        cp.setInfoVisible(mInfoVisible);
        PointF location = mLabelRect.getLocation();
        PointF pt = new PointF(location.x, location.y);
        cp.setLabelPos(pt);
        cp.mColor = mColor;
        cp.mThickness = mThickness;
        return cp;
    }

    @Override
    public void localDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(mThickness);
        paint.setColor(mColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        PointF p1 = mKeyPtVec.get(0).getPt();
        PointF p2 = mKeyPtVec.get(1).getPt();
        PointF norPt1 = mNormalPtVec.get(0);
        PointF norPt2 = mNormalPtVec.get(1);
        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
        canvas.drawLine(norPt1.x, norPt1.y, p2.x, p2.y, paint);
        canvas.drawLine(norPt2.x, norPt2.y, p2.x, p2.y, paint);
        if(mIsActive) {
            for (int i = 0; i < mKeyPtVec.size(); i++) {
                mKeyPtVec.get(i).draw(canvas);
            }
        }
        if(mInfoVisible) {
            mLabelRect.textDraw(canvas, mIsActive, mZoom);
        }
    }

    @Override
    public void updatePath() {
        mPath = new Path();
        PointF p1 = mKeyPtVec.get(0).getPt();
        PointF p2 = mKeyPtVec.get(1).getPt();

        double length = Math.hypot(p1.x - p2.x, p1.y - p2.y);
        mLength = calDistance(length);

        // Unit vector pointing from the tip back toward the tail, so deltaLength is 1 up to
        // rounding.
        float deltaX = (p1.x - p2.x) / (float)length;
        float deltaY = (p1.y - p2.y) / (float)length;
        double deltaLength = Math.hypot(deltaX, deltaY);
        // Turns that vector by 45° and scales it to 30; normalPt2 uses (rdeltaY, -rdeltaX), the
        // turn the other way. For p1 (0,0) and p2 (100,0), rdelta is (-21.2, -21.2), so the head
        // points are (78.8, -21.2) and (78.8, 21.2).
        float rdeltaX = (float)((deltaX - deltaY) * HALF_SQRT2 / deltaLength * mHeadLength);
        float rdeltaY = (float)(HALF_SQRT2 * (deltaX + deltaY) / deltaLength * mHeadLength);
        PointF normalPt1 = new PointF(p2.x + rdeltaX, p2.y + rdeltaY);
        PointF normalPt2 = new PointF(p2.x + rdeltaY, p2.y - rdeltaX);
        mNormalPtVec.clear();
        mNormalPtVec.add(normalPt1);
        mNormalPtVec.add(normalPt2);

        // selection region around the line
        float offsetX = 25.0f * deltaY;
        // Offsets of 25 along the perpendicular give a 50-wide rectangle; in the example above its
        // corners sit at y = -25 and y = 25 at both ends.
        float offsetY = 25.0f * deltaX;
        PointF p11 = new PointF(p1.x - offsetX, p1.y + offsetY);
        PointF p12 = new PointF(p1.x + offsetX, p1.y - offsetY);
        PointF p21 = new PointF(p2.x + offsetX, p2.y - offsetY);
        PointF p22 = new PointF(p2.x - offsetX, p2.y + offsetY);
        mPath.moveTo(p12.x, p12.y);
        mPath.lineTo(p11.x, p11.y);
        mPath.lineTo(p22.x, p22.y);
        mPath.lineTo(p21.x, p21.y);
        mPath.lineTo(p12.x, p12.y);

        RectF rcf = new RectF();
        mPath.computeBounds(rcf, true);
        Region rgn = new Region((int)rcf.left, (int)rcf.top, (int)rcf.right, (int)rcf.bottom);
        mBodyRegion.setPath(mPath, rgn);

        updateInfo();
    }

    @Override
    protected void moveInfoRect(float dx, float dy) {
        // Half the offset keeps the label in step with the midpoint, which moves half as far as
        // one dragged end.
        mLabelRect.move(dx/2, dy/2);
    }

    @Override
    public void updateInfo() {
        SpannableString str = null;
        // Unit 0 shows the length rounded to a whole number; any other unit divides it by mScale
        // and shows two decimals in the default locale.
        if(mUnit == 0)
            str = new SpannableString(GraphicFactory.mStrLength + " " + String.valueOf(Math.round(mLength)) + " " + GraphicLayer.mUnit[mUnit]);
        else
            str = new SpannableString(GraphicFactory.mStrLength + " " + String.format(Locale.getDefault(),"%.2f", (float)(mLength/mScale)) + " " + GraphicLayer.mUnit[mUnit]);
        mLabelRect.setText(str);
    }
}
