/*
 * Models an axis-aligned measuring rectangle defined by two opposite corner handles. updatePath
 * normalizes the corners into left, top, right and bottom, rebuilds the outline and hit region,
 * derives width and height through calDistance, and refreshes the label. localDraw paints the
 * frame, the handles when active, the label when info is visible, and a fixed caption above the
 * frame when isSpecial reports true.
 */
package com.melmelor.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;

import com.melmelor.graphics.component.KeyButton;
import com.melmelor.graphics.component.LabelRect;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.TpConst;

import java.util.Locale;

public class Rectangle extends BaseShape {

	private double mHeight = 0;
	private double mWidth = 0;

	public Rectangle(PointF startPoint, PointF endPoint, float zoom) {
		super(zoom);
		mType = TpConst.SHAPE_TYPE.TYPE_RECTANGLE;

		KeyButton point1 = new KeyButton(startPoint);
		KeyButton point2 = new KeyButton(endPoint);

		// Only two key buttons exist, and either may be any corner; every method sorts them with
		// min and max, so dragging in any direction works.
		mKeyPtVec.add(point1);
		mKeyPtVec.add(point2);

		// The label starts at the center of the diagonal between the two corners.
		mLabelRect = new LabelRect(
				new PointF((startPoint.x + endPoint.x) / 2f, (startPoint.y + endPoint.y) / 2f));

		updatePath();
	}

	@Override
	public Rectangle copy() {

		PointF point1 = new PointF();
		PointF point2 = new PointF();

		point1.set(mKeyPtVec.get(0).getPt());
		point2.set(mKeyPtVec.get(1).getPt());

		Rectangle copy = new Rectangle(point1, point2, mZoom);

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

		PointF keyPoint1 = mKeyPtVec.get(0).getPt();
		PointF keyPoint2 = mKeyPtVec.get(1).getPt();

		// Normalizing here lets the frame draw correctly even after a handle has been dragged past
		// the other one.
		float left = Math.min(keyPoint1.x, keyPoint2.x);
		float right = Math.max(keyPoint1.x, keyPoint2.x);
		float top = Math.min(keyPoint1.y, keyPoint2.y);
		float bottom = Math.max(keyPoint1.y, keyPoint2.y);

		canvas.drawRect(left, top, right, bottom, paint);
		if (mIsActive) {
			for (int i = 0; i < mKeyPtVec.size(); i++) {
				mKeyPtVec.get(i).draw(canvas);
			}
		}

		if (mInfoVisible) {
			mLabelRect.textDraw(canvas, mIsActive, mZoom);
		}

		if (isSpecial()) {
			TextPaint tPaint = new TextPaint();
			tPaint.setColor(GraphicFactory.LINECOLOR_3);
			tPaint.setAntiAlias(true);
			tPaint.setTextSize(30);
			tPaint.setTextAlign(Paint.Align.LEFT);

			Rect targetRect = new Rect();
			String text = GraphicFactory.mStrWhiteBalance;
			tPaint.getTextBounds(text, 0, text.length(), targetRect);
			// The caption is inset 25 units from the left edge and raised half its text height
			// above the top. Its baseline is clamped at 0 so it cannot be drawn above the canvas.
			canvas.drawText(text, left + 25,
					Math.max(0, top - targetRect.height() / 2f), tPaint);
		}
	}

	@Override
	public void updatePath() {
		mPath = new Path();

		PointF pt1 = mKeyPtVec.get(0).getPt();
		PointF pt2 = mKeyPtVec.get(1).getPt();

		float left = Math.min(pt1.x, pt2.x);
		float right = Math.max(pt1.x, pt2.x);
		float top = Math.min(pt1.y, pt2.y);
		float bottom = Math.max(pt1.y, pt2.y);

		mPath.addRect(left, top, right, bottom, Path.Direction.CW);
		// The region's clip matches the rectangle exactly, so the body region covers the whole
		// filled rectangle, interior included.
		mBodyRegion.setPath(mPath, new Region((int) left, (int) top,
				(int) right, (int) bottom));

		mWidth = calDistance(right - left);
		mHeight = calDistance(bottom - top);
		updateInfo();
	}

	@Override
	public void updateInfo() {
		SpannableString spanString;

		if (mUnit == 0) {
			// With unit index 0, perimeter and area are built from the already-rounded sides. For
			// sides 12.4 by 7.6 that gives 12 and 8, a perimeter of 40 and an area of 96, not the
			// 95.2 the raw values would multiply to.
			int width = (int) Math.round(mWidth);
			int height = (int) Math.round(mHeight);

			String strWidth = GraphicFactory.mStrWidth + " " + width + " "
					+ GraphicLayer.mUnit[mUnit] + "\n";
			String strHeight = GraphicFactory.mStrHeight + " " + height + " "
					+ GraphicLayer.mUnit[mUnit] + "\n";
			String strPer = GraphicFactory.mStrPerimeter + " "
					+ (width + height) * 2 + " " + GraphicLayer.mUnit[mUnit]
					+ '\n';
			String strArea = GraphicFactory.mStrArea + " " + width * height
					+ " " + GraphicLayer.mUnit[mUnit];
			spanString = new SpannableString(strWidth + strHeight + strPer
					+ strArea);
		} else {
			String strWidth = GraphicFactory.mStrWidth
					+ " "
					+ String.format(Locale.getDefault(), "%.2f", mWidth / mScale)
					+ " " + GraphicLayer.mUnit[mUnit] + "\n";
			String strHeight = GraphicFactory.mStrHeight
					+ " "
					+ String.format(Locale.getDefault(), "%.2f", mHeight
							/ mScale) + " " + GraphicLayer.mUnit[mUnit] + "\n";
			String strPer = GraphicFactory.mStrPerimeter
					+ " "
					+ String.format(Locale.getDefault(), "%.2f", (mHeight + mWidth)
							* 2 / mScale) + " " + GraphicLayer.mUnit[mUnit]
					+ '\n';
			String strArea = GraphicFactory.mStrArea + " "
					+ String.format(Locale.getDefault(),"%.2f", mHeight * mWidth
							/ (mScale * mScale)) + " "
					+ GraphicLayer.mUnit[mUnit];

			String result = strWidth + strHeight + strPer + strArea;

			spanString = new SpannableString(result + "2");

			// 设置面积的平方单位为上标,
			spanString.setSpan(
					new TopAlignSuperscriptSpan(0.2f),
					// 设置最后字符的角标显示比例
					result.length(), result.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		mLabelRect.setText(spanString);
	}

	@Override
	protected void moveInfoRect(float deltaX, float deltaY) {
		mLabelRect.move(deltaX / 2f, deltaY / 2f);
	}

}
