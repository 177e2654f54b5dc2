/*
 * Models a closed, editable polygon measured for perimeter and area. Its corners are key buttons
 * kept in boundary order in mKeyPtVec. Each button's release callback can insert a midpoint after
 * it or delete it, depending on the PlusMinus mode, and both edits go through the shared command
 * manager. updatePath recomputes the outline, perimeter, area and hit region after any change,
 * then refreshes the label. Area is withheld whenever the outline crosses itself.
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

import com.melmelor.graphics.command.AddKeyBtnCmd;
import com.melmelor.graphics.command.DeleteKeyBtnCmd;
import com.melmelor.graphics.component.KeyButton;
import com.melmelor.graphics.component.LabelRect;
import com.melmelor.graphics.component.PlusMinus;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.TpConst;

import java.util.Locale;
import java.util.Vector;

public class Polygon extends BaseShape {

	private double mLength = 0;
	private double mArea = 0;

	private PlusMinus mPlusMinus = null;

	public Polygon(PointF center, float width, float height, float zoom) {
		super(zoom);
		mType = TpConst.SHAPE_TYPE.TYPE_POLYGON;

		PointF pt1 = new PointF(center.x - width / 2f, center.y - height / 2f);
		PointF pt2 = new PointF(center.x + width / 2f, center.y - height / 2f);
		PointF pt3 = new PointF(center.x - width / 2f, center.y + height / 2f);
		PointF pt4 = new PointF(center.x + width / 2f, center.y + height / 2f);

		KeyButton keyPt1 = new KeyButton(pt1);
		KeyButton keyPt2 = new KeyButton(pt2);
		KeyButton keyPt3 = new KeyButton(pt3);
		KeyButton keyPt4 = new KeyButton(pt4);

		keyPt1.setOnUpCallback(keyBtnUpCallBack);
		keyPt2.setOnUpCallback(keyBtnUpCallBack);
		keyPt3.setOnUpCallback(keyBtnUpCallBack);
		keyPt4.setOnUpCallback(keyBtnUpCallBack);

		// The corners are stored as top-left, bottom-left, bottom-right, top-right so consecutive
		// entries trace the boundary without crossing. For center (100,100), width 40 and height
		// 20, that is (80,90), (80,110), (120,110), (120,90).
		mKeyPtVec.add(keyPt1);
		mKeyPtVec.add(keyPt3);
		mKeyPtVec.add(keyPt4);
		mKeyPtVec.add(keyPt2);

		// PlusMinus is tied to the button at index 0, which the delete branch of the callback
		// never removes.
		mPlusMinus = new PlusMinus(keyPt1);

		mLabelRect = new LabelRect(center);

		updatePath();
	}

	public Polygon(Vector<PointF> points, float zoom) {
		super(zoom);
		mType = TpConst.SHAPE_TYPE.TYPE_POLYGON;

		float xCenter = 0.0f;
		float yCenter = 0.0f;

		for (PointF point : points) {

			xCenter += point.x;
			yCenter += point.y;

			KeyButton keyPoint = new KeyButton(point);

			keyPoint.setOnUpCallback(keyBtnUpCallBack);

			mKeyPtVec.add(keyPoint);
		}

		// The label center is the plain average of the points, not the area centroid. The list
		// must hold at least one point, or mKeyPtVec.get(0) below throws.
		xCenter = xCenter / points.size();
		yCenter = yCenter / points.size();

		mPlusMinus = new PlusMinus(mKeyPtVec.get(0));
		mLabelRect = new LabelRect(new PointF(xCenter, yCenter));

		updatePath();
	}

	@Override
	public Polygon copy() {
		Vector<PointF> points = new Vector<>();

		for (KeyButton keyButton : mKeyPtVec) {
			PointF p = keyButton.getPt();
			points.add(new PointF(p.x, p.y));
		}

		Polygon copy = new Polygon(points, mZoom);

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
		paint.setAntiAlias(true);
		paint.setStrokeWidth(mThickness);
		paint.setColor(mColor);
		paint.setStyle(Paint.Style.STROKE);

		Path path = new Path();
		path.moveTo(mKeyPtVec.get(0).getPt().x, mKeyPtVec.get(0).getPt().y);
		// The modulo makes the last iteration draw back to the first point, closing the outline.
		for (int i = 0; i < mKeyPtVec.size(); i++) {
			PointF nextPoint = mKeyPtVec.get((i + 1) % mKeyPtVec.size())
					.getPt();
			path.lineTo(nextPoint.x, nextPoint.y);
		}

		canvas.drawPath(path, paint);
		// 画按钮
		if (mIsActive) {
			for (int i = 0; i < mKeyPtVec.size(); i++) {
				mKeyPtVec.get(i).draw(canvas);
			}
			mPlusMinus.draw(canvas);
		}

		// 画测量信息
		if (mInfoVisible) {
			mLabelRect.textDraw(canvas, mIsActive, mZoom);
		}

	}

	private final KeyButton.OnUpCallback keyBtnUpCallBack = new KeyButton.OnUpCallback() {
		@Override
		public void onUp(KeyButton btn) {

			// A release that ends a drag only clears the moving flag; it does not add or delete a
			// point.
			if (btn.isButtonMoving()) {
				btn.setButtonMoving(false);
				return;
			}

			if (mPlusMinus.getState() == TpConst.POINT_STATE.STATE_ADD
					&& btn.isButtonActive()) {
				int index = mKeyPtVec.indexOf(btn);
				if (index >= mKeyPtVec.size())
					return;

				float newX, newY;
				// The new point is the midpoint between this button and the next one, wrapping at
				// the end: with four points, releasing index 3 inserts the midpoint of points 3
				// and 0 at index 4.
				newX = (mKeyPtVec.get((index + 1) % mKeyPtVec.size()).getPt().x + btn
						.getPt().x) / 2f;
				newY = (mKeyPtVec.get((index + 1) % mKeyPtVec.size()).getPt().y + btn
						.getPt().y) / 2f;

				KeyButton keyButton = new KeyButton(new PointF(newX, newY));

				keyButton.setOnUpCallback(keyBtnUpCallBack);

				AddKeyBtnCmd addCmd = new AddKeyBtnCmd(Polygon.this, index + 1,
						keyButton);

				GraphicLayer.mCommandManager.executeCommand(addCmd);

				// The minus control is shown only while more than three points remain, so removal
				// can never go below a triangle.
				if (mKeyPtVec.size() <= 3) {
					mPlusMinus.setSubVisible(false);
				} else {
					mPlusMinus.setSubVisible(true);
				}

				GraphicLayer.mCommandManager.clearRedo();
			}

			if (mPlusMinus.getState() == TpConst.POINT_STATE.STATE_SUB
					&& btn.isButtonActive()) {
				int index = mKeyPtVec.indexOf(btn);
				// Index 0 is skipped because it carries PlusMinus, and deletion is refused at
				// three points.
				if (index != 0) {
					if (mKeyPtVec.size() > 3) {
						DeleteKeyBtnCmd deleteCmd = new DeleteKeyBtnCmd(
								Polygon.this, index, mKeyPtVec.get(index));
						GraphicLayer.mCommandManager.executeCommand(deleteCmd);
						mPlusMinus.setSubVisible(mKeyPtVec.size() > 3);
					}
				}
			}
		}
	};

	@Override
	public void updatePath() {
		mPath = new Path();
		PointF startPoint = mKeyPtVec.get(0).getPt();
		mPath.moveTo(startPoint.x, startPoint.y);
		mLength = 0;
		// Every edge, including the closing edge back to point 0, is measured through calDistance
		// and added to the perimeter.
		for (int i = 0; i < mKeyPtVec.size(); i++) {
			PointF nextPoint = mKeyPtVec.get((i + 1) % mKeyPtVec.size())
					.getPt();
			mPath.lineTo(nextPoint.x, nextPoint.y);

			double distance = Math.hypot(startPoint.x - nextPoint.x,
					startPoint.y - nextPoint.y);
			mLength += calDistance(distance);

			startPoint = nextPoint;
		}

		// 计算面积
		int pointSize = mKeyPtVec.size();
		if (pointSize < 3) {
			// An area of -1 marks a result too unreliable to show; updateInfo prints area only
			// when mArea is positive.
			mArea = -1;
		} else if (IsSelfIntersection()) {
			mArea = -1;
		} else {
			float sum = 0;
			// This is the shoelace formula written as the sum of y_i times (x_{i-1} minus
			// x_{i+1}), with index 0 handled outside the loop for the wrap. For the square
			// (0,0),(0,10),(10,10),(10,0), the terms are 0, -100, -100 and 0, so the area is 200/2
			// = 100.
			sum += mKeyPtVec.get(0).getPt().y
					* (mKeyPtVec.get(pointSize - 1).getPt().x - mKeyPtVec
							.get(1).getPt().x);
			for (int i = 1; i < pointSize; i++) {
				sum += mKeyPtVec.get(i).getPt().y
						* (mKeyPtVec.get(i - 1).getPt().x - mKeyPtVec
								.get((i + 1) % pointSize).getPt().x);
			}
			mArea = Math.abs(sum) / 2f;
			mArea = mZoom * mZoom * mArea;// 还原实际面积原始值
		}

		RectF rectPath = new RectF();
		mPath.computeBounds(rectPath, true);
		mBodyRegion.setPath(mPath, new Region((int) rectPath.left,
				(int) rectPath.top, (int) rectPath.right,
				(int) rectPath.bottom));

		updateInfo();

	}

	@Override
	public void updateInfo() {
		SpannableString spanString;

		if (mUnit == 0) {
			String info1 = GraphicFactory.mStrPerimeter + " "
					+ String.valueOf(Math.round(mLength)) + " "
					+ GraphicLayer.mUnit[mUnit];
			if (mArea > 0) {
				info1 += "\n"
						+ GraphicFactory.mStrArea
						+ " "
						+ String.valueOf(Math.round(mArea)) + " "
						+ GraphicLayer.mUnit[mUnit];
			}
			spanString = new SpannableString(info1);

		} else {
			String info1 = GraphicFactory.mStrPerimeter
					+ " "
					+ String.format(Locale.getDefault(), "%.2f", mLength
							/ mScale) + " " + GraphicLayer.mUnit[mUnit];
			if (mArea > 0) {
				info1 += "\n"
						+ GraphicFactory.mStrArea
						+ " "
						+ String.format(Locale.getDefault(), "%.2f", mArea
								/ (mScale * mScale)) + " "
						+ GraphicLayer.mUnit[mUnit] + "2";
			}
			spanString = new SpannableString(info1);
			if (mArea > 0) {
				// Show the trailing "2" of the area unit as a superscript
				spanString.setSpan(
						new TopAlignSuperscriptSpan(0.2f),
						info1.length() - 1, info1.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		mLabelRect.setText(spanString);
	}

	@Override
	public boolean isBodyContains(float x, float y) {

		// A click on PlusMinus while active is claimed as a hit and deactivates every key button.
		if (mIsActive && mPlusMinus.click(x, y)) {

			for (int i = 0; i < mKeyPtVec.size(); i++) {
				mKeyPtVec.get(i).setButtonActive(false);
			}

			return true;
		} else {
			return super.isBodyContains(x, y);
		}
	}

	@Override
	public void setActive(boolean active) {
		// Leaving the active state resets the PlusMinus mode so editing does not resume in add or
		// delete mode on the next activation.
		if (!active)
			mPlusMinus.reset();

		super.setActive(active);
	}

	public boolean IsSelfIntersection() {
		int count = getKeyPointSize();
		// Edge i runs from point i to point i+1. Starting j at i+2 skips the adjacent edge, and
		// the (0, count-1) pair is skipped because the closing edge shares point 0 with edge 0.
		// For four points only the pairs (0,2) and (1,3) are tested, which catches a bowtie.
		for (int i = 0; i < count - 1; i++) {
			for (int j = i + 2; j < count; j++) {
				if (i == 0 && j == count - 1) {
					continue;
				}
				if (IsIntersection(mKeyPtVec.get(i).getPt(), mKeyPtVec
						.get(i + 1).getPt(), mKeyPtVec.get(j).getPt(),
						mKeyPtVec.get((j + 1) == count ? 0 : j + 1).getPt())) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean IsIntersection(PointF a, PointF b, PointF c, PointF d) {
		// The first four tests reject segments whose bounding boxes do not overlap.
		if ((Math.max(a.x, b.x) < Math.min(c.x, d.x))) {
			return false;
		}
		if ((Math.max(a.y, b.y) < Math.min(c.y, d.y))) {
			return false;
		}
		if ((Math.max(c.x, d.x) < Math.min(a.x, b.x))) {
			return false;
		}
		if ((Math.max(c.y, d.y) < Math.min(a.y, b.y))) {
			return false;
		}
		// A positive product means a and b lie strictly on the same side of line cd, so the
		// segments cannot cross. The next test does the same for c and d against ab. A zero
		// product counts as touching and therefore as an intersection.
		if ((((a.x - c.x) * (d.y - c.y) - (a.y - c.y) * (d.x - c.x)) * ((b.x - c.x)
				* (d.y - c.y) - (b.y - c.y) * (d.x - c.x)) > 0)) {
			return false;
		}
		if ((((c.x - a.x) * (b.y - a.y) - (c.y - a.y) * (b.x - a.x)) * ((d.x - a.x)
				* (b.y - a.y) - (d.y - a.y) * (b.x - a.x)) > 0)) {
			return false;
		}
		return true;
	}
}
