/*
 * A draggable round handle drawn on a canvas. Touch input goes through click, which hit-tests a
 * 25-unit radius and sets the active flag. setPt then moves the point, optionally only along a
 * fixed direction, and marks the button as moving while it is active. up fires the release
 * callback only for an active button. Each move, by setPt or offSet, reports the new coordinates
 * to the move callback, which lets other components follow the handle, and draw renders either
 * concentric rings or a custom path at the point.
 */
package com.melmelor.graphics.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

public class KeyButton {
    /**
     * Opaque black ARGB, used only for the two thin rings; a custom path is always stroked white.
     */
    private int mColor = 0xff000000;
    private Path mPath = null;
    private PointF mPt = new PointF();
    private boolean mIsLimited = false;
    private KeyButton.OnClickCallback mClickCallBack = null;
    private KeyButton.OnMoveCallback mMoveCallBack = null;
    private KeyButton.OnUpCallback mUpCallBack = null;
    /**
     * Direction vector for limited motion: only the ratio of its components and which of them are
     * zero matter, not its length.
     */
    private PointF mPtLimited = new PointF(0.0F, 0.0F);
    private boolean mIsButtonActive = false;
    private boolean mVisible = true;
    /**
     * Set by setPt while the button is active; nothing in this class clears it except an explicit
     * setButtonMoving(false).
     */
    private boolean mIsButtonMoving = false;
    public static final float KEYPOINTTHICKNESS = 3.5F;
    public static final int OUTR = 25;
    public static final int INR = 2;

    public KeyButton() {
    }

    public KeyButton(PointF pt) {
        // Keeps the caller's PointF itself, so offSet and limited setPt write into that object
        // until an unlimited setPt replaces it.
        this.mPt = pt;
    }

    public KeyButton(KeyButton other) {
        this.mIsLimited = other.mIsLimited;
        this.mIsButtonActive = other.mIsButtonActive;
        this.mVisible = other.mVisible;
        this.mPtLimited = new PointF(other.mPtLimited.x, other.mPtLimited.y);
        this.mClickCallBack = other.mClickCallBack;
        this.mMoveCallBack = other.mMoveCallBack;
        this.mUpCallBack = other.mUpCallBack;
        this.mPath = other.mPath;
        this.mColor = other.mColor;
        // The point is copied as it is, not through setPt, whose limit would move the copy off the
        // original's position.
        this.mPt = new PointF(other.mPt.x, other.mPt.y);
    }

    public void setPt(PointF pt) {
        if (this.mIsLimited) {
            // Movement is constrained to the direction given by mPtLimited
            if (this.mPtLimited.x == 0.0F && this.mPtLimited.y == 0.0F) {
                // A zero direction freezes the button: it returns before the moving flag and the
                // move callback, so listeners hear nothing.
                return;
            }

            if (this.mPtLimited.x == 0.0F) {
                this.mPt.y = pt.y;
            } else if (this.mPtLimited.y == 0.0F) {
                this.mPt.x = pt.x;
            } else if (StrictMath.abs(this.mPtLimited.x) < StrictMath.abs(this.mPtLimited.y)) {
                // The larger component drives the motion to avoid dividing by a small one.
                // Example: direction (1,2), point (10,10), target (0,30) gives k = 0.5, x = 10 +
                // 0.5*20 = 20, y = 30, so the point slides along the (1,2) line.
                float k = this.mPtLimited.x / this.mPtLimited.y;
                this.mPt.x += k * (pt.y - this.mPt.y);
                this.mPt.y = pt.y;
            } else {
                float k = this.mPtLimited.y / this.mPtLimited.x;
                this.mPt.y += k * (pt.x - this.mPt.x);
                this.mPt.x = pt.x;
            }
        } else {
            // Unlimited moves store the argument object, not a copy.
            this.mPt = pt;
        }

        if (this.isButtonActive()) {
            this.setButtonMoving(true);
        }

        if (this.mMoveCallBack != null) {
            this.mMoveCallBack.onMove(this.mPt.x, this.mPt.y);
        }

    }

    public void offSet(float dx, float dy) {
        // Shifts in place, ignores any limit and leaves the moving flag untouched.
        this.mPt.offset(dx, dy);
        if (this.mMoveCallBack != null) {
            this.mMoveCallBack.onMove(this.mPt.x, this.mPt.y);
        }

    }

    public PointF getPt() {
        return this.mPt;
    }

    public void setPath(Path path) {
        this.mPath = path;
    }

    public boolean click(float x, float y) {
        // Compares squared distances to avoid a square root: a touch 15 and 20 units away gives
        // 625 = 25*25, which still counts as a hit.
        float dis = (x - this.mPt.x) * (x - this.mPt.x) + (y - this.mPt.y) * (y - this.mPt.y);
        boolean contains = dis <= OUTR * OUTR;
        // A miss clears the active flag as well, so a later up() on this button does nothing.
        this.setButtonActive(contains);
        if (this.mClickCallBack != null && contains) {
            this.mClickCallBack.onClick(this);
        }

        return contains;
    }

    public boolean up() {
        // The active flag is not cleared here; callers reset it with setButtonActive.
        if (this.mUpCallBack != null && this.isButtonActive()) {
            this.mUpCallBack.onUp(this);
            return true;
        } else {
            return false;
        }
    }

    public boolean contains(float x, float y) {
        float rd = (x - this.mPt.x) * (x - this.mPt.x) + (y - this.mPt.y) * (y - this.mPt.y);
        return rd <= OUTR * OUTR;
    }

    public void setButtonActive(boolean active) {
        this.mIsButtonActive = active;
    }

    public boolean isButtonActive() {
        return this.mIsButtonActive;
    }

    public void setButtonMoving(boolean move) {
        this.mIsButtonMoving = move;
    }

    public boolean isButtonMoving() {
        return this.mIsButtonMoving;
    }

    public KeyButton setLimited(PointF ptLimited) {
        // The vector is stored, not copied; the method returns this so it can be chained after
        // construction.
        this.mPtLimited = ptLimited;
        this.mIsLimited = true;
        return this;
    }

    public boolean isLimited() {
        return this.mIsLimited;
    }

    public PointF getLimited() {
        return this.mPtLimited;
    }

    public void unLimited() {
        // Restores the zero vector so a later copy starts with a defined direction.
        this.mPtLimited = new PointF(0.0F, 0.0F);
        this.mIsLimited = false;
    }

    public void setOnClickCallback(KeyButton.OnClickCallback clickCallBack) {
        this.mClickCallBack = clickCallBack;
    }

    public void setOnMoveCallback(KeyButton.OnMoveCallback moveCallBack) {
        this.mMoveCallBack = moveCallBack;
    }

    public void setOnUpCallback(KeyButton.OnUpCallback upCallBack) {
        this.mUpCallBack = upCallBack;
    }

    public void setVisible(boolean visible) {
        this.mVisible = visible;
    }

    public void draw(Canvas canvas) {
        if (this.mVisible) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(KEYPOINTTHICKNESS);
            Paint paint_p = new Paint();
            paint_p.setAntiAlias(true);
            paint_p.setStyle(Paint.Style.STROKE);
            paint_p.setColor(this.mColor);
            paint_p.setStrokeWidth(KEYPOINTTHICKNESS / 3.0F);
            if (this.mPath == null) {
                canvas.drawCircle(this.mPt.x, this.mPt.y, INR, paint);
                canvas.drawCircle(this.mPt.x, this.mPt.y, OUTR, paint);
                // The thin rings have width 3.5/3 and radii 25 ∓ 3.5/3, so they cover 23.25 to
                // 24.42 and 25.58 to 26.75 and trace the inner and outer edges of the 3.5-wide
                // white ring.
                canvas.drawCircle(this.mPt.x, this.mPt.y, 23.833334F, paint_p);
                canvas.drawCircle(this.mPt.x, this.mPt.y, 26.166666F, paint_p);
            } else {
                // The path is in local coordinates around the origin; translating to the point and
                // restoring keeps the canvas matrix unchanged for later drawing.
                canvas.save();
                canvas.translate(this.mPt.x, this.mPt.y);
                canvas.drawPath(this.mPath, paint);
                canvas.restore();
            }
        }

    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public interface OnClickCallback {
        void onClick(KeyButton button);
    }

    public interface OnMoveCallback {
        void onMove(float x, float y);
    }

    public interface OnUpCallback {
        void onUp(KeyButton button);
    }
}
