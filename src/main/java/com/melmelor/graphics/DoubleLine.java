/*
 * Models a measuring shape made of two solid lines joined by a dashed line, with six KeyButton
 * handles kept in mKeyPtVec in a fixed order: 0 and 4 end the first line, 5 and 1 the second, 2
 * and 3 start and end the dashed line. The constructor and updatePath derive mDist from the dashed
 * length through calDistance and refresh the label via updateInfo. localDraw paints the lines, the
 * handles and the label. Touch drags arrive in move, which shifts the label, drags one active
 * handle through testIsInregion (realigning the other points and accepting or refusing the result
 * against the bounds), or translates the whole shape.
 */
package com.melmelor.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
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
import java.util.Vector;

public class DoubleLine extends BaseShape {
    /**
     * Distance shown in the label, recomputed from the dashed ends' Euclidean length in the
     * constructor, updatePath and testIsInregion; updateInfo divides it by mScale for non-zero
     * units.
     */
    private double mDist = 0;

    /**
     * _pt4 and _pt5 are the dashed ends; _pt0, _pt1, _pt2, _pt3 become handles 0, 5, 1 and 4, so
     * the first line runs _pt0 to _pt3 and the second _pt1 to _pt2. copy depends on this mapping.
     */
    public DoubleLine(PointF _pt0, PointF _pt1, PointF _pt2, PointF _pt3, PointF _pt4, PointF _pt5, float zoom) {
        super(zoom);
        this.mType = TpConst.SHAPE_TYPE.TYPE_DOUBLELINE;

        double dist = Math.hypot(_pt4.x - _pt5.x, _pt4.y - _pt5.y);
        this.mDist = this.calDistance(dist);

        // sin and cos are the x and y of the unit vector from _pt4 to _pt5. Example: _pt4
        // (200,100) and _pt5 (200,200) give dist 100, sin 0 and cos 1, so (cos, -sin) is (1, 0):
        // solid-line handles slide across the dashed line, and the dashed start slides along (0,
        // 1).
        float sin = (_pt5.x - _pt4.x) / (float) dist;
        float cos = (_pt5.y - _pt4.y) / (float) dist;

        KeyButton button0 = new KeyButton(_pt0).setLimited(new PointF(cos, -sin));
        KeyButton button1 = new KeyButton(_pt2).setLimited(new PointF(cos, -sin));
        KeyButton button2 = new KeyButton(_pt4).setLimited(new PointF(sin, cos));
        // The dashed end is the one handle left without a limit; dragging it rotates the shape in
        // testIsInregion.
        KeyButton button3 = new KeyButton(_pt5);
        KeyButton button4 = new KeyButton(_pt3).setLimited(new PointF(cos, -sin));
        KeyButton button5 = new KeyButton(_pt1).setLimited(new PointF(cos, -sin));

        this.mKeyPtVec.add(button0);
        this.mKeyPtVec.add(button1);
        this.mKeyPtVec.add(button2);
        this.mKeyPtVec.add(button3);
        this.mKeyPtVec.add(button4);
        this.mKeyPtVec.add(button5);

        // The key points must be stored first, because the label's reference location averages
        // handles 0 and 1; updatePath then builds the hit region and the label text.
        this.mLabelRect = new LabelRect(getLabelReferLoc());
        this.updatePath();
    }

    @Override
    public DoubleLine copy() {
        PointF pt0 = new PointF();
        PointF pt1 = new PointF();
        PointF pt2 = new PointF();
        PointF pt3 = new PointF();
        PointF pt4 = new PointF();
        PointF pt5 = new PointF();
        pt0.set(this.mKeyPtVec.get(0).getPt());
        pt2.set(this.mKeyPtVec.get(1).getPt());
        pt4.set(this.mKeyPtVec.get(2).getPt());
        pt5.set(this.mKeyPtVec.get(3).getPt());
        pt3.set(this.mKeyPtVec.get(4).getPt());
        pt1.set(this.mKeyPtVec.get(5).getPt());

        DoubleLine copy = new DoubleLine(pt0, pt1, pt2, pt3, pt4, pt5, this.mZoom);
        copy.setInfoVisible(this.mInfoVisible);
        PointF ptPos = this.mLabelRect.getLocation();
        copy.setLabelPos(new PointF(ptPos.x, ptPos.y));
        copy.mColor = this.mColor;
        copy.mThickness = this.mThickness;

        return copy;
    }

    @Override
    public PointF getLabelReferLoc() {
        if (this.mKeyPtVec.isEmpty()) {
            return null;
        }

        float sumX = 0;
        float sumY = 0;

        for (int i = 0; i < 2; i++) {
            sumX += this.mKeyPtVec.get(i).getPt().x;
            sumY += this.mKeyPtVec.get(i).getPt().y;
        }

        return new PointF(sumX / 2, sumY / 2);
    }

    @Override
    public void localDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(this.mThickness);
        paint.setColor(this.mColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        // Local names differ from updatePath: here pt2 and pt3 are handles 4 and 5, and pt4 and
        // pt5 are the dashed ends.
        Vector<KeyButton> vec = this.mKeyPtVec;

        PointF pt0 = vec.get(0).getPt();
        PointF pt1 = vec.get(1).getPt();

        PointF pt2 = vec.get(4).getPt();
        PointF pt3 = vec.get(5).getPt();

        PointF pt4 = vec.get(2).getPt();
        PointF pt5 = vec.get(3).getPt();

        canvas.drawLine(pt0.x, pt0.y, pt2.x, pt2.y, paint);
        canvas.drawLine(pt3.x, pt3.y, pt1.x, pt1.y, paint);

        // Dash and gap of 3 px each with phase 1; the effect stays set on paint, so the handle arc
        // drawn below is dashed too.
        paint.setPathEffect(new DashPathEffect(new float[]{3, 3, 3, 3}, 1));
        Path path = new Path();
        path.moveTo(pt4.x, pt4.y);
        path.lineTo(pt5.x, pt5.y);

        /*
         * If the end of the dashed line lies outside the second line,
         * extend the dashed line to the farther end of that line
         */
        float value = (pt1.x - pt5.x) * (pt5.x - pt3.x) + (pt1.y - pt5.y) * (pt5.y - pt3.y);
        // value is minus the dot product of (pt1 - pt5) and (pt3 - pt5), negative when both
        // second-line ends lie on the same side of the dashed end. Example: pt3 (0,100), pt1
        // (200,100), pt5 (250,100) give -50 * 250 = -12500, so the path is extended.
        if (value < 0) {
            // calcDistance is a Manhattan distance, used only to compare: in the example dist1 is
            // 250 and dist2 is 50, so the path runs on to pt3.
            float dist1 = calcDistance(pt3,pt5);
            float dist2 = calcDistance(pt1,pt5);
            if (dist2 > dist1) {
                path.lineTo(pt1.x, pt1.y);
            } else {
                path.lineTo(pt3.x, pt3.y);
            }
        }

        canvas.drawPath(path, paint);

        // When selected, the handles are drawn and the dashed end gets a white three-quarter arc
        // of radius 12.5 around it.
        if (this.mIsActive) {
            for (int i = 0; i < this.mKeyPtVec.size(); i++) {
                KeyButton button = this.mKeyPtVec.get(i);
                button.draw(canvas);
            }

            paint.setColor(Color.WHITE); //White
            paint.setStrokeWidth(KeyButton.KEYPOINTTHICKNESS);
            canvas.drawArc(pt5.x - 12.5f, pt5.y - 12.5f, pt5.x + 12.5f, pt5.y + 12.5f, 0f, 270f, false, paint);
        }

        if (this.mInfoVisible) {
            this.mLabelRect.textDraw(canvas, this.mIsActive, this.mZoom);
        }
    }

    @Override
    public void updatePath() {
        // The body outline is the quadrilateral through handles 0, 4, 1 and 5, joining both solid
        // lines at their ends; its bounding box, truncated to ints, clips the Region that move
        // uses for hit tests.
        this.mPath = new Path();
        KeyButton keyLeft1 = this.mKeyPtVec.get(0);
        KeyButton keyRight1 = this.mKeyPtVec.get(1);
        KeyButton keyLeft2 = this.mKeyPtVec.get(2);
        KeyButton keyRight2 = this.mKeyPtVec.get(3);
        KeyButton keyLeft3 = this.mKeyPtVec.get(4);
        KeyButton keyRight3 = this.mKeyPtVec.get(5);

        PointF pt0 = keyLeft1.getPt();
        PointF pt1 = keyRight1.getPt();
        PointF pt2 = keyLeft3.getPt();
        PointF pt3 = keyRight3.getPt();
        PointF pt4 = keyLeft2.getPt();
        PointF pt5 = keyRight2.getPt();

        this.mPath.moveTo(pt0.x, pt0.y);
        this.mPath.lineTo(pt2.x, pt2.y);
        this.mPath.lineTo(pt1.x, pt1.y);
        this.mPath.lineTo(pt3.x, pt3.y);
        this.mPath.lineTo(pt0.x, pt0.y);

        RectF rect = new RectF();
        this.mPath.computeBounds(rect, true);
        this.mBodyRegion.setPath(this.mPath, new Region((int) rect.left, (int) rect.top,
                (int) rect.right, (int) rect.bottom));

        // Keeps mDist and the label text in step with the dashed length after every rebuild.
        double dist = Math.hypot(pt4.x - pt5.x, pt4.y - pt5.y);
        this.mDist = this.calDistance(dist);

        this.updateInfo();
    }

    @Override
    public void updateInfo() {
        // Unit 0 shows mDist rounded to a whole number without scaling; other units divide by
        // mScale and show two decimals in the default locale, e.g. mDist 150 with mScale 100 reads
        // 1.50. The suffix comes from GraphicLayer.mUnit at the same index.
        SpannableString str = null;
        if (this.mUnit == 0) {
            str = new SpannableString(GraphicFactory.mStrDist + " "
                    + Math.round(this.mDist) + " "
                    + GraphicLayer.mUnit[this.mUnit]);
        } else {
            str = new SpannableString(GraphicFactory.mStrDist + " "
                    + String.format(Locale.getDefault(), "%.2f", this.mDist / mScale) + " "
                    + GraphicLayer.mUnit[this.mUnit]);
        }

        this.mLabelRect.setText(str);
    }

    @Override
    protected void moveInfoRect(float dx, float dy) {
        // Only drags of a dashed handle move the label, and by half the drag: moving the dashed
        // start by d carries handle 0 by d while handle 1 stays, so the midpoint the label is
        // based on moves d / 2.
        KeyButton keyUp = this.mKeyPtVec.get(2);
        KeyButton keyDown = this.mKeyPtVec.get(3);

        if (keyUp.isButtonActive() || keyDown.isButtonActive()) {
            this.mLabelRect.move(dx / 2.0f, dy / 2.0f);
        }
    }

    @Override
    public void move(float x, float y) {
        if (x < this.mBoundLeft || x > this.mBoundRight || y < this.mBoundTop || y > this.mBoundBottom) {
            return;
        }

        float dx = x - this.mPtPos.x;
        float dy = y - this.mPtPos.y;

        if (this.mInfoVisible && this.mIsOnInfo) {
            if (this.mLabelRect != null) {
                this.mLabelRect.move(dx, dy);
            }
        } else {
            boolean isKeyPtChanged = false;
            // Only the first active handle moves; it is placed exactly at the touch point, and
            // mPtRecord keeps its old position both for testIsInregion and for restoring it when
            // the new geometry is refused.
            for (int i = 0; i < this.mKeyPtVec.size(); i++) {
                KeyButton button = this.mKeyPtVec.get(i);
                if (button.isButtonActive()) {
                    this.mPtRecord.set(button.getPt().x, button.getPt().y);
                    button.setPt(new PointF(x, y));

                    /*if true,the point is in the region to update the regionobject,
                     * or the point back to the original*/
                    if (this.testIsInregion()) {
                        this.updatePath();
                        // moveInfoRect gets the raw touch delta, not the distance the handle
                        // actually moved.
                        this.moveInfoRect(dx, dy);
                    } else {
                        button.setPt(this.mPtRecord);
                    }

                    isKeyPtChanged = true;
                    break;
                }
            }

            if (!isKeyPtChanged) {
                // With no handle active, a touch inside the body region drags the whole shape.
                if (this.mBodyRegion.contains((int) x, (int) y)) {
                    RectF rect = new RectF();
                    this.mPath.computeBounds(rect, true);
                    rect.offset(dx, dy);

                    // dx and dy are corrected so the moved bounding box stays inside the bounds;
                    // e.g. a box whose left edge would land at -5 with mBoundLeft 0 gets 5 added
                    // to dx.
                    if (rect.left < this.mBoundLeft) {
                        dx += this.mBoundLeft - rect.left;
                    } else if (rect.right > this.mBoundRight) {
                        dx += this.mBoundRight - rect.right;
                    }

                    if (rect.top < this.mBoundTop) {
                        dy += this.mBoundTop - rect.top;
                    } else if (rect.bottom > this.mBoundBottom) {
                        dy += this.mBoundBottom - rect.bottom;
                    }

                    for (int i =0; i< this.mKeyPtVec.size(); i++ ) {
                        KeyButton button = this.mKeyPtVec.get(i);
                        button.offSet(dx, dy);
                    }

                    for(int i =0; i< this.mNormalPtVec.size(); i++ ) {
                        PointF pt = this.mNormalPtVec.get(i);
                        pt.offset(dx, dy);
                    }

                    if (this.mLabelRect != null) {
                        this.mLabelRect.move(dx, dy);
                    }

                    // The path is offset instead of rebuilt, so mDist and the label text stay as
                    // they are; translation does not change the dashed length.
                    this.mPath.offset(dx, dy);
                    rect = new RectF();
                    this.mPath.computeBounds(rect, true);
                    this.mBodyRegion.setPath(this.mPath,
                            new Region((int) rect.left, (int) rect.top,
                                    (int) rect.right, (int) rect.bottom));
                }
            }
        }

        this.mPtLastPos = this.mPtPos;
        this.mPtPos = new PointF(x, y);
    }

    /**
     * Adjusts the dependent points after a key point moved and applies them
     * when all of them stay inside the bounds.
     */
    private boolean testIsInregion() {
        KeyButton keyleft1 = this.mKeyPtVec.get(0);
        KeyButton keyRight1 = this.mKeyPtVec.get(1);
        KeyButton keyLeft2 = this.mKeyPtVec.get(2);
        KeyButton keyRight2 = this.mKeyPtVec.get(3);
        KeyButton keyLeft3 = this.mKeyPtVec.get(4);
        KeyButton keyRight3 = this.mKeyPtVec.get(5);

        boolean ret = false;
        // Works on copies, so a refused move changes no handle here; names follow updatePath, with
        // pt2 and pt3 as handles 4 and 5 and pt4 and pt5 as the dashed ends.
        PointF pt0 = new PointF(keyleft1.getPt().x, keyleft1.getPt().y);
        PointF pt1 = new PointF(keyRight1.getPt().x, keyRight1.getPt().y);
        PointF pt2 = new PointF(keyLeft3.getPt().x, keyLeft3.getPt().y);
        PointF pt3 = new PointF(keyRight3.getPt().x, keyRight3.getPt().y);
        PointF pt4 = new PointF(keyLeft2.getPt().x, keyLeft2.getPt().y);
        PointF pt5 = new PointF(keyRight2.getPt().x, keyRight2.getPt().y);

        double dist = Math.hypot(pt5.x - pt4.x, pt5.y - pt4.y);
        // Dashed ends on one spot give no direction, so that move is refused.
        if (dist == 0) {
            return ret;
        }

        // Direction of the dashed line after the drag, in the constructor's sin/cos convention; on
        // success it sets the new limit directions.
        float sin = (pt5.x - pt4.x) / (float) dist;
        float cos = (pt5.y - pt4.y) / (float) dist;

        this.mDist = this.calDistance(dist);

        /*if an end of the first line moved, the dashed line is moved
         * to the middle of the first line*/
        if (keyleft1.isButtonActive()) {
            // Example: first line (100,100) to (300,100) with its start dragged to (60,100) has
            // midpoint (180,100); with the dashed start at (200,100) both dashed ends shift by
            // (-20,0).
            PointF ptOffset = new PointF((pt2.x + pt0.x) / 2 - pt4.x, (pt2.y + pt0.y) / 2 - pt4.y);
            pt4.offset(ptOffset.x,ptOffset.y);
            pt5.offset(ptOffset.x,ptOffset.y);
        } else if (keyLeft2.isButtonActive()) { // start of the dashed line moved
            // mPtRecord holds the dashed start's old position, so the first line follows by the
            // same offset while the second line and the dashed end stay, changing the measured
            // distance.
            PointF ptOffset = new PointF(pt4.x-mPtRecord.x, pt4.y-mPtRecord.y);
            pt0.offset(ptOffset.x,ptOffset.y);
            pt2.offset(ptOffset.x,ptOffset.y);
        } else if (keyRight2.isButtonActive()) { // end of the dashed line moved
            // The first line is rebuilt through the dashed start, perpendicular to the new
            // direction, keeping each end's distance from it. Example: ends (100,100) and
            // (300,100), dashed start (200,100), dashed end dragged to (300,100) give sin 1 and
            // cos 0, so pt0 becomes (200,200) and pt2 (200,0).
            float length10_40 = (float) Math.hypot(pt0.x - pt4.x, pt0.y - pt4.y);
            float length20_40 = (float) Math.hypot(pt2.x - pt4.x, pt2.y - pt4.y);
            pt0 = new PointF(pt4.x - length10_40 * cos, pt4.y + length10_40 * sin);
            pt2 = new PointF(pt4.x + length20_40 * cos, pt4.y - length20_40 * sin);

            // The second line is rebuilt through the new dashed end with lengths taken from the
            // old one; the dot-product signs keep each end on its first-line partner's side, e.g.
            // coff1 > 0 gives sign -1, placing handle 5 along the same offset as pt0.
            float length20_50 = (float) Math.hypot(pt3.x - mPtRecord.x, pt3.y - mPtRecord.y);
            float length10_50 = (float) Math.hypot(pt1.x - mPtRecord.x, pt1.y - mPtRecord.y);
            float coff1 = (pt0.x - pt4.x) * (pt3.x - mPtRecord.x) + (pt0.y - pt4.y) * (pt3.y - mPtRecord.y);
            int sign = coff1 > 0 ? -1 : 1;
            pt3.set(pt5.x + sign * length20_50 * cos, pt5.y - sign * length20_50 * sin);

            float coff2 = (pt2.x - pt4.x) * (pt1.x - mPtRecord.x) + (pt2.y - pt4.y) * (pt1.y - mPtRecord.y);
            sign = coff2 > 0 ? 1 : -1;
            pt1.set(pt5.x + sign * length10_50 * cos, pt5.y - sign * length10_50 * sin);
        } else if (keyLeft3.isButtonActive()) //other end of the first line moved
            //the dashed line is moved to the middle of the first line
        {
            PointF ptOffset = new PointF((pt2.x + pt0.x) / 2 - pt4.x, (pt2.y + pt0.y) / 2 - pt4.y);
            pt4.offset(ptOffset.x,ptOffset.y);
            pt5.offset(ptOffset.x,ptOffset.y);
        }

        // If a second-line end was dragged, no branch above applies and only this bounds check
        // decides.
        boolean condition1 = this.isInRegion(pt0);
        boolean condition2 = this.isInRegion(pt3);
        boolean condition3 = this.isInRegion(pt1);
        boolean condition4 = this.isInRegion(pt2);
        boolean condition5 = this.isInRegion(pt5);

        /*if true,the point is in the region to update the regionobject,
         * or the point back to the original*/
        if (condition1 && condition2 && condition3 && condition4 && condition5) {
            ret = true;
        }

        if (ret) {
            // On success every handle but the dashed end gets a limit from this drag's direction,
            // solid-line ends across the dashed line and the dashed start along it; limits are
            // lifted before the new points are written.
            keyleft1.unLimited();
            keyRight3.unLimited();
            keyRight1.unLimited();
            keyLeft3.unLimited();
            keyLeft2.unLimited();

            keyleft1.setPt(pt0);
            keyRight3.setPt(pt3);
            keyRight1.setPt(pt1);
            keyLeft3.setPt(pt2);
            keyLeft2.setPt(pt4);
            keyRight2.setPt(pt5);

            keyleft1.setLimited(new PointF(cos, -sin));
            keyRight3.setLimited(new PointF(cos, -sin));
            keyRight1.setLimited(new PointF(cos, -sin));
            keyLeft3.setLimited(new PointF(cos, -sin));
            keyLeft2.setLimited(new PointF(sin, cos));
        }

        return ret;
    }

    /**
     * judge point whether  is in the region
     */
    private boolean isInRegion(PointF point) {
        // Inclusive on all four edges, so a point exactly on a bound passes.
        return point.x >= this.mBoundLeft &&
                point.x <= this.mBoundRight &&
                point.y >= this.mBoundTop &&
                point.y <= this.mBoundBottom;
    }

    /**
     * calculate two point distant
     */
    private float calcDistance(PointF pt1, PointF pt2) {
        // Sum of the absolute x and y differences, e.g. (0,0) to (3,4) gives 7 rather than 5;
        // localDraw only compares two such values.
        return Math.abs(pt1.x - pt2.x) + Math.abs(pt1.y - pt2.y);
    }
}
