/*
 * Calibration draws a segment between two key points with perpendicular end ticks and labels it
 * with the zoom-scaled length, rounded, in pixels. The constructor and updatePath recompute that
 * length and the label angle from the two points, and updatePath also builds a quadrilateral
 * through the tick ends as the hit region. localDraw draws the line, ticks, key handles and a
 * label rotated about the first point. Label-only dragging never happens because setOnInfoRegion
 * always clears the flag, so move always drags a handle or the whole shape.
 */
package com.melmelor.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.SpannableString;

import com.melmelor.graphics.component.KeyButton;
import com.melmelor.graphics.component.LabelRect;
import com.melmelor.toupview.TpConst;

public class Calibration extends BaseShape {

    /**
     * Label rotation in degrees, set by updatePath.
     */
    private float mAngle;
    private double mLength=0;
    
	public Calibration(PointF a, PointF b, float zoom) {
		super(zoom);
		mType = TpConst.SHAPE_TYPE.TYPE_CALIBRATION;
		
		// For a=(0,0), b=(30,40) the distance is 50, and at zoom 2 mLength is 100.
		double dis = Math.hypot(a.x - b.x, a.y - b.y);

		mLength = calDistance(dis);
		mKeyPtVec.add(new KeyButton(a));
		mKeyPtVec.add(new KeyButton(b));

		// The label starts at the midpoint of the two points.
		mLabelRect = new LabelRect(new PointF((a.x + b.x) / 2, (a.y + b.y) / 2));
		mLabelRect.setMinWidth(200);
		mLabelRect.setBounds(false);
		updatePath();
	}

	/**
	 * Builds the copy from fresh PointF copies of both key points, so the two shapes share no
	 * point objects, then copies label position, color and thickness.
	 */
	public Calibration copy() {
		PointF k1 = new PointF(), k2 = new PointF();
		k1.set(mKeyPtVec.get(0).getPt());
		k2.set(mKeyPtVec.get(1).getPt());

		Calibration copy = new Calibration(k1, k2, mZoom);
		copy.setInfoVisible(mInfoVisible);

		PointF lp = mLabelRect.getLocation();
		copy.setLabelPos(new PointF(lp.x, lp.y));

		copy.mColor = mColor;
		copy.mThickness = mThickness;
		return copy;
	}

	
	@Override
	public void localDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(2f);
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		PointF pt1 = mKeyPtVec.get(0).getPt();
		PointF pt2 = mKeyPtVec.get(1).getPt();
		
		canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);
		// Ticks extend 25 pixels each side; for pt1=(0,0), pt2=(100,0), cos is -1 and sin 0, so
		// the tick at pt1 runs from (0,-25) to (0,25).
		float dis = 25.0f;
		double l = Math.hypot(pt1.x - pt2.x, pt1.y - pt2.y);
		
		float cos = (pt1.x-pt2.x)/(float)l;
		float sin = (pt1.y-pt2.y)/(float)l;
		
		float dx = dis*sin;
		float dy = dis*cos;
		canvas.drawLine(pt1.x-dx,pt1.y+dy,pt1.x+dx,pt1.y-dy, paint);
		canvas.drawLine(pt2.x-dx,pt2.y+dy,pt2.x+dx,pt2.y-dy, paint);
		for (int i = 0; i < mKeyPtVec.size(); i++) {
			KeyButton key = mKeyPtVec.get(i);
			key.draw(canvas);
		}

		// Save and restore keep the label rotation from affecting later drawing on the canvas.
		canvas.save();
		mLabelRect.setRotateCenter(new PointF(pt1.x, pt1.y));
		mLabelRect.rotate(mAngle);
		mLabelRect.setOffset(new PointF(0.0f, -30.0f));
		mLabelRect.textDraw(canvas, false, mZoom);
		canvas.restore();

	}

	
	@Override
	public void updatePath() {
		mPath = new Path();
		PointF pt1 = mKeyPtVec.get(0).getPt();
		PointF pt2 = mKeyPtVec.get(1).getPt();
		
		float cos, sin;
		double l = Math.hypot(pt1.x - pt2.x, pt1.y - pt2.y);
		mLength = calDistance(l);
		cos = (pt1.x-pt2.x)/(float)l;
		sin = (pt1.y-pt2.y)/(float)l;
		// Degrees of acos(cos), negated when sin is negative, then reduced by 180 when cos is
		// negative; pt1=(0,0), pt2=(100,0) gives 180 then 0, so the label stays horizontal.
		mAngle = (float)(Math.acos(cos)/Math.PI*180.0f);
		if(sin<0.0f)
			mAngle =-mAngle;
		if(cos<0.0f)
			mAngle -=180.0f;
		float dist = 25.0f;
		float dx = dist*sin;
		float dy = dist*cos;
		
		PointF p1 = new PointF(pt1.x-dx,pt1.y+dy);
		PointF p2 = new PointF(pt1.x+dx,pt1.y-dy);
		PointF p3 = new PointF(pt2.x-dx,pt2.y+dy);
		PointF p4 = new PointF(pt2.x+dx,pt2.y-dy);

		// The closed path joins the four tick ends, giving a rectangle around the segment for hit
		// tests.
		mPath.moveTo(p2.x, p2.y);
		mPath.lineTo(p1.x, p1.y);
		mPath.lineTo(p3.x, p3.y);
		mPath.lineTo(p4.x, p4.y);
		mPath.lineTo(p2.x, p2.y);

		RectF rect = new RectF();
		mPath.computeBounds(rect, true);
		mBodyRegion.setPath(mPath, new Region((int) rect.left,
				(int) rect.top, (int) rect.right, (int) rect.bottom));

		updateInfo();
	}

	public double getLength() {
		return mLength;
	}
	
	@Override
	public void updateInfo() {	
		// For example, a length of 99.6 shows as "100 pixels".
		SpannableString ss = new SpannableString(String.valueOf(Math.round(mLength)) + " pixels");
		mLabelRect.setText(ss);
	}
	
	@Override
	protected void moveInfoRect(float rdx, float rdy) {
		// Ignores the deltas and pins the label to the midpoint of the two key points after a
		// handle drag.
		mLabelRect.setLockPos(new PointF((mKeyPtVec.get(0).getPt().x+mKeyPtVec.get(1).getPt().x)/2,(mKeyPtVec.get(0).getPt().y+mKeyPtVec.get(1).getPt().y)/2));
	}
	
	@Override
	public void setOnInfoRegion(boolean isOnInfo) {
		// The argument is ignored; the flag is always cleared.
		mIsOnInfo = false;
	}
	
}
