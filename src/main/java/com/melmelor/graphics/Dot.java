/*
 * Marks a set of points and counts them, drawing each as a small cross and showing the count in a
 * label placed to the right of the first point. The first key point anchors both the label and a
 * PlusMinus control. While the shape is active, isBodyContains routes taps to that control.
 * changePointNum then adds or deletes points, depending on the control's state, through undoable
 * commands on GraphicLayer's command manager. move either drags one active point or shifts all
 * points, the path and the label together within the mBound limits; updatePath rebuilds the
 * small-disk hit region and the count after point changes.
 */
package com.melmelor.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.SpannableString;

import com.melmelor.graphics.command.AddKeyBtnCmd;
import com.melmelor.graphics.command.DeleteKeyBtnCmd;
import com.melmelor.graphics.component.KeyButton;
import com.melmelor.graphics.component.LabelRect;
import com.melmelor.graphics.component.PlusMinus;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.TpConst;

public class Dot extends BaseShape {
    /**
     * Attached to the first key button; its state decides whether a tap adds points, removes them,
     * or does neither.
     */
    private PlusMinus mPlusMinus = null;

    public Dot(PointF pt, float zoom) {
        super(zoom);
        mType = TpConst.SHAPE_TYPE.TYPE_DOT;
        // Labels are visible from creation, and localDraw draws the label without checking
        // mInfoVisible.
        mInfoVisible = true;
        KeyButton button0 = new KeyButton(pt);
        mKeyPtVec.add(button0);
        mPlusMinus = new PlusMinus(button0);
        // The label starts 100 units to the right of the point, not at getLabelReferLoc.
        mLabelRect = new LabelRect(new PointF(pt.x + 100, pt.y));
        // With a single point there is nothing to delete, so the minus part is hidden.
        mPlusMinus.setSubVisible(false);
        mLabelRect.setMinWidth(150);
        mLabelRect.setMinHeight(50);
        mLabelRect.setBounds(false);
        updatePath();
    }

    /**
     * Array form used by copy. pt must be non-empty, since pt[0] and the PlusMinus built at index
     * 0 are used below; this form sets a minimum label width of 100, where the single-point form
     * uses 150.
     */
    public Dot(PointF[] pt, float zoom) {
        super(zoom);
        mType = TpConst.SHAPE_TYPE.TYPE_DOT;
        mInfoVisible = true;
        for (int i = 0; i < pt.length; i++) {
            KeyButton button = new KeyButton(pt[i]);
            mKeyPtVec.add(button);
            if (i == 0) {
                mPlusMinus = new PlusMinus(button);
            }
        }
        if (pt.length == 1) {
            mPlusMinus.setSubVisible(false);
        }
        mLabelRect = new LabelRect(new PointF(pt[0].x + 100, pt[0].y));
        mLabelRect.setMinWidth(100);
        mLabelRect.setMinHeight(50);
        mLabelRect.setBounds(false);
        updatePath();
    }

    @Override
    public Dot copy() {
        // Copies every point's coordinates into new PointF objects, so the clone builds its own
        // buttons, count and PlusMinus.
        PointF pt[] = new PointF[mKeyPtVec.size()];
        for (int i = 0; i < pt.length; i++) {
            pt[i] = new PointF();
            pt[i].set(mKeyPtVec.get(i).getPt());
        }
        Dot newDot = new Dot(pt, mZoom);
        newDot.setInfoVisible(mInfoVisible);
        PointF labelPos = mLabelRect.getLocation();
        newDot.setLabelPos(new PointF(labelPos.x, labelPos.y));
        newDot.mColor = mColor;
        newDot.mThickness = mThickness;

        return newDot;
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
        paint.setAntiAlias(true);
        // Crosses are always one unit wide; mThickness only sets arm length, e.g. thickness 2
        // gives arms reaching 6 units each way.
        paint.setStrokeWidth(1);
        paint.setColor(mColor);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < mKeyPtVec.size(); i++) {
            PointF pt = mKeyPtVec.get(i).getPt();
            canvas.drawLine(pt.x - 3 * mThickness, pt.y, pt.x + 3 * mThickness, pt.y, paint);
            canvas.drawLine(pt.x, pt.y - 3 * mThickness, pt.x, pt.y + 3 * mThickness, paint);
        }
        // The label is drawn on every call and always with false as the active flag, unlike the
        // key buttons and control, which are drawn only while active.
        mLabelRect.textDraw(canvas, false, mZoom);
        if (mIsActive) {
            for (int i = 0; i < mKeyPtVec.size(); i++) {
                mKeyPtVec.get(i).draw(canvas);
            }
            mPlusMinus.draw(canvas);
        }
    }

    @Override
    public void move(float x, float y) {
        // Pointer positions outside the bounds are ignored and leave mPtPos unchanged.
        if (x < mBoundLeft || x > mBoundRight || y < mBoundTop || y > mBoundBottom) {
            return;
        }
        float delX = x - mPtPos.x;
        float delY = y - mPtPos.y;

        // Point mode: only the first active button found moves to the pointer, and moving index 0
        // also shifts the label by the same delta so it stays beside the anchor point.
        if (!mIsOnInfo) {
            for (int i = 0; i < mKeyPtVec.size(); i++) {
                KeyButton button = mKeyPtVec.get(i);
                if (button.isButtonActive()) {
                    button.setPt(new PointF(x, y));
                    if (i == 0) {
                        mLabelRect.move(delX, delY);
                    }
                    updatePath();
                    break;
                }
            }
        } else {
            // Whole-shape mode: the bounding box of all the hit disks is shifted and the delta
            // clamped. For example, with left bound 0, box left 4 and delX -10, the shifted left
            // is -6, so delX becomes -4.
            RectF rectF = new RectF();
            mPath.computeBounds(rectF, true);
            rectF.offset(delX, delY);
            if (rectF.left < mBoundLeft) {
                delX = delX + mBoundLeft - rectF.left;
            } else if (rectF.right > mBoundRight) {
                delX = delX + mBoundRight - rectF.right;
            }
            if (rectF.top < mBoundTop) {
                delY = delY + mBoundTop - rectF.top;
            } else if (rectF.bottom > mBoundBottom) {
                delY = delY + mBoundBottom - rectF.bottom;
            }
            // The pointer position is rebuilt from the clamped delta, so the next move measures
            // from where the shape actually went.
            x = mPtPos.x + delX;
            y = mPtPos.y + delY;
            if (null != mLabelRect) {
                mLabelRect.move(delX, delY);
            }
            for (int i = 0; i < mKeyPtVec.size(); i++) {
                mKeyPtVec.get(i).offSet(delX, delY);
            }
            // The path and region are offset in place instead of calling updatePath, because
            // translation leaves the point count, and so the label text, unchanged.
            mPath.offset(delX, delY);

            RectF rectBody = new RectF();
            mPath.computeBounds(rectBody, true);
            mBodyRegion.setPath(mPath, new Region((int) rectBody.left, (int) rectBody.top, (int) rectBody.right, (int) rectBody.bottom));
        }
        mPtLastPos = mPtPos;
        mPtPos = new PointF(x, y);
    }

    @Override
    public void updatePath() {
        mPath = new Path();
        for (int i = 0; i < mKeyPtVec.size(); i++) {
            // Each point contributes a circle of radius 2, so the body region is a set of small
            // disks around the points.
            mPath.addCircle(mKeyPtVec.get(i).getPt().x, mKeyPtVec.get(i).getPt().y, 2f, Path.Direction.CW);
        }
        RectF rectF = new RectF();
        mPath.computeBounds(rectF, true);
        mBodyRegion.setPath(mPath, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
        updateInfo();
    }

    @Override
    public void updateInfo() {
        int counts = mKeyPtVec.size();
        String stringCount = GraphicFactory.mStrNum + " " + counts;

        SpannableString stringLabel = new SpannableString(stringCount);
        mLabelRect.setText(stringLabel);
    }

    public boolean changePointNum(float x, float y) {
        boolean isChanged = false;
        // Taps on the label or on the plus-minus control itself never add or remove points.
        if (!mLabelRect.contains(x, y) && !mPlusMinus.contains(x, y)) {
            switch (mPlusMinus.getState()) {
                case STATE_ADD:
                    if (mIsActive) {
                        for (int i = 0; i < mKeyPtVec.size(); i++) {
                            // A tap on an existing point is not treated as a new point; returns
                            // false with nothing changed.
                            if (mKeyPtVec.get(i).contains(x, y)) {
                                return false;
                            }
                        }
                        KeyButton newButton = new KeyButton(new PointF(x, y));
                        newButton.setColor(mColor);
                        // Appended at the end through an undoable command, and the redo history is
                        // cleared after an addition.
                        AddKeyBtnCmd command = new AddKeyBtnCmd(this, mKeyPtVec.size(), newButton);
                        GraphicLayer.mCommandManager.executeCommand(command);
                        GraphicLayer.mCommandManager.clearRedo();
                    }
                    if (mKeyPtVec.size() > 1) {
                        mPlusMinus.setSubVisible(true);
                    } else {
                        mPlusMinus.setSubVisible(false);
                    }
                    // In add state this is reported as a change whenever the tap missed the
                    // existing points, even if the shape is inactive and nothing was added.
                    isChanged = true;
                    break;
                case STATE_SUB:
                    if (mIsActive) {
                        // Starts at 1, so the first point, which anchors the label and the
                        // control, can never be deleted; only the first matching point is removed.
                        for (int i = 1; i < mKeyPtVec.size(); i++) {
                            if (mKeyPtVec.get(i).contains(x, y)) {
                                DeleteKeyBtnCmd command = new DeleteKeyBtnCmd(this, i, mKeyPtVec.get(i));
                                GraphicLayer.mCommandManager.executeCommand(command);
                                isChanged = true;
                                if (mKeyPtVec.size() > 1) {
                                    mPlusMinus.setSubVisible(true);
                                } else {
                                    mPlusMinus.setSubVisible(false);
                                }
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        return isChanged;
    }

    @Override
    public boolean isBodyContains(float x, float y) {
        boolean click = false;
        if (mIsActive) {
            // A tap on the control consumes the click and deactivates every key button, so a
            // following drag in point mode moves no point.
            if (mPlusMinus.click(x, y)) {
                click = true;
                for (int i = 0; i < mKeyPtVec.size(); i++) {
                    mKeyPtVec.get(i).setButtonActive(false);
                }
            } else if (mPlusMinus.getState() == TpConst.POINT_STATE.STATE_NORMAL) {
                click = super.isBodyContains(x, y);
            } else {
                // While adding or removing points, any tap counts as a hit on the shape.
                click = true;
            }
        } else {
            // While inactive, the label is also a hit target for selecting the shape.
            click = super.isBodyContains(x, y) || mLabelRect.contains(x, y);
        }
        return click;
    }

    @Override
    public void setActive(boolean active) {
        // On deactivation the plus-minus control is reset before the base class takes the new
        // state.
        if (!active) {
            mPlusMinus.reset();
        }
        super.setActive(active);
    }
}
