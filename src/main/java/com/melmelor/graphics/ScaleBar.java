/*
 * Builds and draws a scale bar: a horizontal line with end ticks and a centred text label, placed
 * around one key point. setThickness turns the thickness preset into a base length and passes it
 * to setLength, which builds the label text and the on-screen length (divided by mZoom) and then
 * calls updatePath. updatePath rebuilds the hit rectangle and, when bounds are set, moves the key
 * point so the rectangle stays inside them; localDraw then draws around that moved point.
 * updateInfo reapplies the current preset, which refreshes the length and label.
 */
package com.melmelor.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.melmelor.graphics.component.KeyButton;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.TpConst.GRAPHIC_THICKNESS;

public class ScaleBar extends BaseShape {
	// 标尺粗细
	private GRAPHIC_THICKNESS mEScale = GRAPHIC_THICKNESS.THICKNESS_M; // 如果要指定标尺尺寸，一定要明确指定mEScale，以免混乱
	/**
	 * Length in screen units, so it already includes the division by mZoom done in setLength.
	 */
	private int mLength = 100;// 标尺长度，不含两个标尺线两端的突出的距离
	/**
	 * Padding added around the bar, once in localDraw and twice in updatePath for the hit
	 * rectangle.
	 */
	private int mEdge = 10;// 标尺突出的距离

	public ScaleBar(PointF startPoint, float zoom) {
		super(zoom);
		mType = TpConst.SHAPE_TYPE.TYPE_SCALEBAR;
		mKeyPtVec.add(new KeyButton(startPoint));
		// The default length 100 is the same base length that THICKNESS_M gives, and the default
		// mEScale is THICKNESS_M.
		setLength(mLength);
		updatePath();
	}
	

	public void setLength(int length) {
		// Scales the requested length by mScale and rounds it down to a value of at most one
		// significant digit plus trailing zeros. For length 100 and mScale 1: value = 100, mag = 1,
		// value = 10, the label shows "100" and mLength becomes 100 / mZoom.
		double value = length / mScale;
		int mag = 0;
		if(value < 10){
			mag = 0;
			value = (int)value;
		} else if(value < Integer.MAX_VALUE){
			mag = 1;
			value = (int)value / 10;
		} else {
			// The log step keeps nine leading digits, so the cast to int cannot overflow.
			mag = (int)Math.log10(value) - 8;
			value = (int)(value / Math.pow(10, mag));
		}
		
		if (mag == 0) {
			mStrText = String.format("%d " + GraphicLayer.mUnit[mUnit], (int)value);
		} else {
			String format = "";
			// Appends one literal "0" per magnitude, so the label matches ratio * value computed
			// below.
			for (int i = 0; i < mag; ++i) {
				format += "0";
			}
			mStrText = String.format("%d" + format + " " + GraphicLayer.mUnit[mUnit], (int)value);
		}
		
		double ratio = Math.pow(10, mag);
		// The bar length comes from the rounded number shown in the label, not from the requested
		// length, so what is drawn matches the text.
		mLength = (int)(ratio * value * mScale / mZoom);
		updatePath();
	}

	public int getLength() {
		return mLength;
	}

	@Override
	public ScaleBar copy() {
		PointF startPt = new PointF();
		startPt.set(mKeyPtVec.get(0).getPt());
		ScaleBar newScaleBar = new ScaleBar(startPt, mZoom);
		newScaleBar.setInfoVisible(mInfoVisible);
		newScaleBar.setLabelPos(getLabelReferLoc());
		newScaleBar.mColor = mColor;
		newScaleBar.setThickness(mEScale);
		return newScaleBar;
	}

	@Override
	public GRAPHIC_THICKNESS getThickness() {
		return mEScale;
	}

	@Override
	public void setThickness(GRAPHIC_THICKNESS thickness) {
		mEScale = thickness;
		int orgLength = 50;
		switch (mEScale) {
		case THICKNESS_S:
			orgLength = 50;
			break;
		case THICKNESS_M:
			orgLength = 100;
			break;
		case THICKNESS_L:
			orgLength = 200;
			break;
		case THICKNESS_XL:
			orgLength = 500;
			break;
		case THICKNESS_XXL:
			orgLength = 1000;
			break;
		default:
			// Any other preset keeps the new mEScale but leaves the length and label unchanged.
			return;
		}
		setLength(orgLength);
	}

	@Override
	public void localDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.STROKE);

		// The bar is centred on the key point; for an odd length the extra unit falls on the
		// right.
		int remain = mLength / 2;
		PointF pt = mKeyPtVec.get(0).getPt();
		float left = pt.x - remain - mEdge;
		float up = pt.y - 25 - mEdge;
		float right = pt.x + (mLength - remain) + mEdge;

		paint.setStrokeWidth(3);
		paint.setStyle(Style.FILL);
		paint.setColor(mColor);
		// 画线
		canvas.drawLine(left + mEdge, up + 50, left + mEdge + mLength, up + 50, paint);
		canvas.drawLine(left + mEdge, up + 37.5f, left + mEdge, up + 62.5f, paint);
		canvas.drawLine(left + mEdge + mLength, up + 37.5f, left + mEdge + mLength, up + 62.5f, paint);

		// 画文字
		paint.setTextSize(30f / mZoom);
		paint.setStrokeWidth(3);
		paint.setTextAlign(Align.CENTER);
		canvas.drawText(mStrText, (left + right) / 2, up + 25, paint);

		if (mIsActive) {
			paint.setStyle(Style.STROKE);
			paint.setPathEffect(new DashPathEffect(new float[] { 2, 2, 2, 2 }, 1.0f));
			canvas.drawPath(mPath, paint);
		}
	}

	@Override
	public void updatePath() {
		mPath = new Path();
		PointF startPt = new PointF();
		startPt.set(mKeyPtVec.get(0).getPt());

		int remain = mLength / 2;
		// The hit rectangle reaches 2 * mEdge past the ends and 25 + 2 * mEdge above and below the
		// key point.
		float left = startPt.x - remain - mEdge * 2;
		float up = startPt.y - 25 - mEdge * 2;
		float right = startPt.x + (mLength - remain) + mEdge * 2;
		float down = startPt.y + 25 + mEdge * 2;
		RectF rectF = new RectF(left, up, right, down);

		// Clamping only runs when both the right and bottom bounds are non-zero. The right check
		// comes after the left one, so if the rectangle is wider than the bounds, its right edge
		// ends up on the bound.
		if((mBoundBottom != 0) && (mBoundRight != 0)) {
			float offX = 0;
			float offY = 0;
			if(rectF.left < mBoundLeft) {
				offX = mBoundLeft - rectF.left;
				rectF.offset(offX, 0);
				startPt.offset(offX, 0);
			}
			
			if(rectF.right > mBoundRight) {
				offX = mBoundRight - rectF.right;
				rectF.offset(offX, 0);
				startPt.offset(offX, 0);
			}
			
			if(rectF.top < mBoundTop) {
				offY = mBoundTop - rectF.top;
				rectF.offset(0, offY);
				startPt.offset(0, offY);
			}
			
			if(rectF.bottom > mBoundBottom) {
				offY = mBoundBottom - rectF.bottom;
				rectF.offset(0, offY);
				startPt.offset(0, offY);
			}
			// Writes the clamped point back so that the next localDraw uses the shifted position.
			mKeyPtVec.get(0).setPt(startPt);
		}
		
		mPath.addRect(rectF, Path.Direction.CW);

		// 矩形区域 原点、右下角
		mBodyRegion.setPath(mPath,
				new Region((int) rectF.left, (int) rectF.top,
						(int) rectF.right, (int) rectF.bottom));
	}

	@Override
	public void updateInfo() {
		setThickness(mEScale);
	}
	
	private String getUnit() {
		String unitString = "";
		// Only the small preset uses the short names for unit indices 0 and 6; every other case
		// reads from GraphicLayer.mUnit.
		if (mEScale == GRAPHIC_THICKNESS.THICKNESS_S) {
			if(mUnit == 0) {
				unitString = "px";
			} else if(mUnit == 6) {
				unitString = "in";
			} else {
				unitString = GraphicLayer.mUnit[mUnit];
			}
		} else {
			unitString = GraphicLayer.mUnit[mUnit];
		}
		
		return unitString;
	}
}
