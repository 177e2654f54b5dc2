/*
 * A pair of round add and subtract buttons attached to a KeyButton: they sit 50 units to its left,
 * one above and one below, and the constructor takes over the key's move callback so they follow
 * it. Clicking either one toggles a single shared state between that mode and normal, so at most
 * one mode is selected at a time. The selected button is drawn over a red disc, the other over
 * black. Hiding the subtract button also drops a subtract selection.
 */
package com.melmelor.graphics.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.melmelor.toupview.TpConst;

public class PlusMinus {
    private KeyButton mBtnAdd;
    private KeyButton mBtnSub;
    /**
     * Starts in add mode, while reset returns to normal, not to add.
     */
    private TpConst.POINT_STATE mState = TpConst.POINT_STATE.STATE_ADD;
    private boolean mIsSubVisible = true;

    public PlusMinus(KeyButton kb) {
        // The centers are 62.5 units apart vertically, 2.5 button radii, which leaves a 12.5-unit
        // gap between the two 25-radius circles.
        this.mBtnAdd = new KeyButton(new PointF(kb.getPt().x - 50.0F, kb.getPt().y - 31.25F));
        this.mBtnSub = new KeyButton(new PointF(kb.getPt().x - 50.0F, kb.getPt().y + 31.25F));
        Path path = new Path();
        // The icons are drawn around the origin, because KeyButton.draw translates to each
        // button's point; the lines span the full diameter.
        path.addCircle(0.0F, 0.0F, KeyButton.OUTR, Path.Direction.CW);
        path.moveTo(0.0F, -25.0F);
        path.lineTo(0.0F, 25.0F);
        path.moveTo(-25.0F, 0.0F);
        path.lineTo(25.0F, 0.0F);
        this.mBtnAdd.setPath(path);
        Path pathSub = new Path();
        pathSub.addCircle(0.0F, 0.0F, KeyButton.OUTR, Path.Direction.CW);
        pathSub.moveTo(-25.0F, 0.0F);
        pathSub.lineTo(25.0F, 0.0F);
        this.mBtnSub.setPath(pathSub);
        this.mBtnAdd.setOnClickCallback(new KeyButton.OnClickCallback() {
            public void onClick(KeyButton keyButton) {
                PlusMinus.this.changeAddState();
            }
        });
        this.mBtnSub.setOnClickCallback(new KeyButton.OnClickCallback() {
            public void onClick(KeyButton keyButton) {
                PlusMinus.this.changeSubState();
            }
        });
        // This replaces any move callback already set on the key button. New PointF objects are
        // passed, so the buttons never share the key's point.
        kb.setOnMoveCallback(new KeyButton.OnMoveCallback() {
            public void onMove(float x, float y) {
                PlusMinus.this.mBtnAdd.setPt(new PointF(x - 50.0F, y - 31.25F));
                PlusMinus.this.mBtnSub.setPt(new PointF(x - 50.0F, y + 31.25F));
            }
        });
    }

    public void setSubVisible(boolean visible) {
        // Hiding the subtract button while it is selected falls back to normal, so a hidden button
        // is never the active mode.
        if (!visible && this.mState == TpConst.POINT_STATE.STATE_SUB) {
            this.mState = TpConst.POINT_STATE.STATE_NORMAL;
        }

        this.mIsSubVisible = visible;
    }

    private void changeAddState() {
        // Toggle: add goes to normal, while normal or subtract goes to add.
        if (this.mState == TpConst.POINT_STATE.STATE_ADD) {
            this.mState = TpConst.POINT_STATE.STATE_NORMAL;
        } else {
            this.mState = TpConst.POINT_STATE.STATE_ADD;
        }

    }

    private void changeSubState() {
        if (this.mState == TpConst.POINT_STATE.STATE_SUB) {
            this.mState = TpConst.POINT_STATE.STATE_NORMAL;
        } else {
            this.mState = TpConst.POINT_STATE.STATE_SUB;
        }

    }

    public void draw(Canvas canvas) {
        Paint btnPaint = new Paint();
        btnPaint.setAntiAlias(true);
        btnPaint.setStyle(Paint.Style.FILL);
        // Each button's disc is drawn before its outline so the white icon stays on top. The
        // subtract color is chosen before mBtnAdd.draw, which uses its own Paint.
        int color = this.mState == TpConst.POINT_STATE.STATE_ADD ? Color.RED : Color.BLACK;
        btnPaint.setColor(color);
        canvas.drawCircle(this.mBtnAdd.getPt().x, this.mBtnAdd.getPt().y, KeyButton.OUTR, btnPaint);
        color = this.mState == TpConst.POINT_STATE.STATE_SUB ? Color.RED : Color.BLACK;
        btnPaint.setColor(color);
        this.mBtnAdd.draw(canvas);
        if (this.mIsSubVisible) {
            canvas.drawCircle(this.mBtnSub.getPt().x, this.mBtnSub.getPt().y, KeyButton.OUTR, btnPaint);
            this.mBtnSub.draw(canvas);
        }

    }

    /**
     * Short-circuiting skips the subtract test on an add hit, so mBtnSub keeps its old active
     * flag. A hidden subtract button cannot be clicked.
     */
    public boolean click(float x, float y) {
        return this.mBtnAdd.click(x, y) || (this.mIsSubVisible && this.mBtnSub.click(x, y));
    }

    public TpConst.POINT_STATE getState() {
        return this.mState;
    }

    public void reset() {
        // Clears both buttons' active flags so no stale hit carries over.
        this.mBtnAdd.setButtonActive(false);
        this.mBtnSub.setButtonActive(false);
        this.mState = TpConst.POINT_STATE.STATE_NORMAL;
    }

    public boolean contains(float x, float y) {
        // True when the point lies within 25 units of either button center.
        return this.mBtnAdd.contains(x, y) || this.mBtnSub.contains(x, y);
    }
}
