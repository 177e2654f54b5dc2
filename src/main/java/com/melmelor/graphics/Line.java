/*
 * Models a measured straight segment between two draggable end points. The constructor stores both
 * end points as key buttons and places a label above their midpoint. updatePath then rebuilds the
 * hit-test band around the segment, recomputes the length and refreshes the label text through
 * updateInfo. localDraw paints the segment; the active flag adds the end-point handles and the
 * info-visible flag adds the label.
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

public class Line extends BaseShape {

	private double mLength = 0;

	public Line(PointF p1, PointF p2, float zoom) {
		super(zoom);
		mType = TpConst.SHAPE_TYPE.TYPE_LINE;

		int distance = 25;

		// The label starts 25 units above the midpoint; for end points (0,0) and (100,0) it sits
		// at (50,-25).
		mLabelRect = new LabelRect(new PointF((p1.x + p2.x) / 2f,
				(p1.y + p2.y) / 2f - distance));

		mLabelRect.setBoundRect(mBoundLeft, mBoundRight, mBoundTop, mBoundBottom);

		KeyButton endPoint1 = new KeyButton(p1);
		KeyButton endPoint2 = new KeyButton(p2);

		// Order matters: copy, localDraw and updatePath read index 0 and index 1 as the two end
		// points.
		mKeyPtVec.add(endPoint1);
		mKeyPtVec.add(endPoint2);

		updatePath();
	}

	@Override
	public Line copy() {
		PointF p1 = new PointF();
		PointF p2 = new PointF();

		p1.set(mKeyPtVec.get(0).getPt());
		p2.set(mKeyPtVec.get(1).getPt());

		// Fresh PointF objects are passed, so the copy's end points are separate objects from this
		// line's.
		Line copy = new Line(p1, p2, mZoom);

		copy.setInfoVisible(mInfoVisible);

		PointF pos = mLabelRect.getLocation();

		copy.setLabelPos(new PointF(pos.x, pos.y));

		copy.mColor = mColor;
		copy.mThickness = mThickness;

		return copy;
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

		canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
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

		PointF point1 = mKeyPtVec.get(0).getPt();
		PointF point2 = mKeyPtVec.get(1).getPt();

		// Two coincident end points give length 0, which makes cosx and sinx NaN below.
		double length = Math.hypot(point1.x - point2.x, point1.y - point2.y);

		mLength = calDistance(length);

		// Points 3 to 6 are offset perpendicular to the segment by halfWidth on each side, so the
		// body region is a band 50 units wide. For (0,0) to (100,0), cosx is 0 and sinx is -1,
		// giving corners (0,25), (0,-25), (100,-25) and (100,25).
		float halfWidth = 25;

		float cosx = (point1.y - point2.y) / (float) length;
		float sinx = (point1.x - point2.x) / (float) length;

		float vcx = cosx * halfWidth;
		float vsx = sinx * halfWidth;

		PointF point3 = new PointF(point1.x - vcx, point1.y + vsx);
		PointF point4 = new PointF(point1.x + vcx, point1.y - vsx);
		PointF point5 = new PointF(point2.x + vcx, point2.y - vsx);
		PointF point6 = new PointF(point2.x - vcx, point2.y + vsx);

		mPath.moveTo(point4.x, point4.y);
		mPath.lineTo(point3.x, point3.y);
		mPath.lineTo(point6.x, point6.y);
		mPath.lineTo(point5.x, point5.y);
		mPath.lineTo(point4.x, point4.y);

		RectF rectPath = new RectF();
		mPath.computeBounds(rectPath, true);
		// The clip region is the band's own bounding box truncated to ints, so the body region is
		// essentially the band itself.
		mBodyRegion.setPath(mPath, new Region((int) rectPath.left,
				(int) rectPath.top, (int) rectPath.right,
				(int) rectPath.bottom));

		updateInfo();

	}

	@Override
	public void updateInfo() {
		String info;

		// Unit index 0 shows the length rounded to a whole number; any other unit divides by
		// mScale and shows two decimals.
		if (mUnit == 0) {
			info = GraphicFactory.mStrLength + " "
					+ String.valueOf(Math.round(mLength)) + " "
					+ GraphicLayer.mUnit[mUnit];
		} else {
			info = GraphicFactory.mStrLength
					+ " "
					+ String.format(Locale.getDefault(), "%.2f", mLength
							/ mScale) + " " + GraphicLayer.mUnit[mUnit];
		}

		SpannableString spanString = new SpannableString(info);
		mLabelRect.setText(spanString);
	}

	@Override
	protected void moveInfoRect(float deltaX, float deltaY) {
		// The label moves by half the delta, matching how the midpoint it was placed from shifts
		// when a single end point moves by the full delta.
		mLabelRect.move(deltaX / 2f, deltaY / 2f);
	}

}
