/*
 * Measures the angle at a vertex between two arms. The constructor's pt0 is the vertex and is
 * stored at index 1, with pt1 at index 0 and pt2 at index 2; copy, localDraw and updatePath all
 * undo this mapping the same way. updatePath rebuilds a closed triangle used as the hit region,
 * derives the arc start angle and signed sweep from the two arm vectors, and then refreshes the
 * label. localDraw reuses those angles to draw the arms and a fixed-radius arc at the vertex.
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
import com.melmelor.toupview.TpConst;

import java.util.Locale;

public class Corner extends BaseShape {


    /**
     * Both angles are in degrees, measured the way Canvas arcs are, clockwise from the positive x
     * axis on a y-down screen; updatePath sets them and localDraw reads them.
     */
    private float mStartAngle = 0;
    private float mSweepAngle = 0;

    public Corner(PointF pt0, PointF pt1, PointF pt2, float zoom) {
        super(zoom);
        mType = TpConst.SHAPE_TYPE.TYPE_CORNER;
        // Storage order differs from parameter order: the vertex pt0 goes to index 1.
        mKeyPtVec.add(new KeyButton(pt1));
        mKeyPtVec.add(new KeyButton(pt0));
        mKeyPtVec.add(new KeyButton(pt2));
        mLabelRect = new LabelRect(getLabelReferLoc());
        updatePath();
    }

    @Override
    public Corner copy() {
        PointF pt0 = new PointF();
        PointF pt1 = new PointF();
        PointF pt2 = new PointF();
        // Maps indices back to constructor parameters so the clone gets the same vertex and arms.
        pt0.set(mKeyPtVec.get(1).getPt());
        pt1.set(mKeyPtVec.get(0).getPt());
        pt2.set(mKeyPtVec.get(2).getPt());
        Corner newCorner = new Corner(pt0, pt1, pt2, mZoom);
        newCorner.setInfoVisible(mInfoVisible);
        PointF labelPos = mLabelRect.getLocation();
        newCorner.setLabelPos(new PointF(labelPos.x, labelPos.y));
        newCorner.mColor = mColor;
        newCorner.mThickness = mThickness;
        return newCorner;
    }

    @Override
    public PointF getLabelReferLoc() {
        if (mKeyPtVec.isEmpty()) {
            return null;
        }
        // The label reference is the centroid of the three points, e.g. (0,0), (30,0) and (0,30)
        // give (10,10).
        float x = 0;
        float y = 0;
        for (int i = 0; i < mKeyPtVec.size(); i++) {
            x += mKeyPtVec.get(i).getPt().x;
            y += mKeyPtVec.get(i).getPt().y;
        }
        x = x / mKeyPtVec.size();
        y = y / mKeyPtVec.size();
        return new PointF(x, y);
    }

    @Override
    public void localDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(mThickness);
        paint.setColor(mColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        PointF pt0 = mKeyPtVec.get(1).getPt();
        PointF pt1 = mKeyPtVec.get(0).getPt();
        PointF pt2 = mKeyPtVec.get(2).getPt();
        Path path = new Path();
        // The arc radius is a fixed 25 canvas units, whatever the arm lengths or zoom.
        float arcRadius = 25;
        path.moveTo(pt1.x, pt1.y);
        path.lineTo(pt0.x, pt0.y);
        path.lineTo(pt2.x, pt2.y);
        RectF circle = new RectF(pt0.x - arcRadius, pt0.y - arcRadius, pt0.x + arcRadius, pt0.y + arcRadius);
        path.addArc(circle, mStartAngle, mSweepAngle);
        canvas.drawPath(path, paint);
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
    public void updatePath() {
        mPath = new Path();
        PointF pt0 = mKeyPtVec.get(1).getPt();
        PointF pt1 = mKeyPtVec.get(0).getPt();
        PointF pt2 = mKeyPtVec.get(2).getPt();
        mPath.moveTo(pt1.x, pt1.y);
        mPath.lineTo(pt0.x, pt0.y);
        mPath.lineTo(pt2.x, pt2.y);
        // Closing back to the first arm end forms a triangle, so the hit region covers the area
        // between the arms, not just the two lines.
        mPath.lineTo(pt1.x, pt1.y);
        PointF vec0 = new PointF(pt1.x - pt0.x, pt1.y - pt0.y);
        PointF vec1 = new PointF(pt2.x - pt0.x, pt2.y - pt0.y);
        // computeAngle returns 0 to 180 degrees, so the sign comes from vec0.y: vec0 (0,10) points
        // down on screen and keeps +90, while (0,-10) becomes -90.
        mStartAngle = computeAngle(vec0, new PointF(1f, 0));
        if (vec0.y > 0) {
            mStartAngle = mStartAngle;
        } else {
            mStartAngle = -mStartAngle;
        }
        mSweepAngle = computeAngle(vec0, vec1);
        // The cross product's sign orients the sweep: vec0 (10,0) with vec1 (0,10) gives 100, a
        // +90 sweep clockwise on screen, and swapping them gives -90.
        if (vec0.x * vec1.y - vec1.x * vec0.y < 0) {
            mSweepAngle = -mSweepAngle;
        }
        RectF rectF = new RectF();
        mPath.computeBounds(rectF, true);
        mBodyRegion.setPath(mPath, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
        updateInfo();
    }

    @Override
    public void updateInfo() {
        // The label shows the unsigned sweep to two decimals.
        String stringAngle = GraphicFactory.mStrAngle + " " + String.format(Locale.getDefault(),"%.2f", StrictMath.abs(mSweepAngle));
        // trailing "o" is shown as a superscript degree sign
        SpannableString stringLabel = new SpannableString(stringAngle + "o");
        stringLabel.setSpan(new TopAlignSuperscriptSpan(0.2f), stringAngle.length(), stringAngle.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mLabelRect.setText(stringLabel);
    }

    private float computeAngle(PointF vec0, PointF vec1) {
        double angle = 0;
        double dotProduct = vec0.x * vec1.x + vec0.y * vec1.y;
        double modulus0 = StrictMath.hypot(vec0.x, vec0.y);
        double modulus1 = StrictMath.hypot(vec1.x, vec1.y);
        // A zero-length arm, where two points coincide, yields 0 instead of dividing by zero.
        if (modulus0 == 0 || modulus1 == 0) {
            return 0;
        }
        double modulus = modulus0 * modulus1;
        // Rounding can push the cosine slightly past ±1, where acos would return NaN, so it is
        // clamped first.
        if (dotProduct / modulus > 1) {
            angle = 1;
        } else if (dotProduct / modulus < -1) {
            angle = -1;
        }else {
            angle = dotProduct / modulus;
        }
        // Converts radians to degrees: cosine 0 gives 90 and cosine -1 gives 180.
        return (float) (StrictMath.acos(angle)/StrictMath.PI*180);
    }

}
