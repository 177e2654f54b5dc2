/*
 * Editable shapes drawn on an Android canvas share this base: each keeps key points that can be
 * dragged, extra plain points, an outline path with a hit-test region built from it, and an
 * optional label rectangle. A touch sequence calls isBodyContains or IsInfoContains on press to
 * record the touch position, then move for each drag step, then touchUp to release the key points
 * and notify a listener. During a drag, move either sets the active key point, drags the whole
 * shape clamped to the bound rectangle, or drags only the label. Subclasses rebuild the path and
 * region in updatePath, and the style setters map enum choices to stroke widths and color values.
 */
package com.melmelor.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint.FontMetrics;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

import com.melmelor.graphics.component.KeyButton;
import com.melmelor.graphics.component.LabelRect;
import com.melmelor.toupview.TpConst;

import java.util.Vector;

public abstract class BaseShape {
	public final static int INFO_TEXT_SIZE = 30;
	protected TpConst.SHAPE_TYPE mType = TpConst.SHAPE_TYPE.TYPE_NONE;
	protected Path mPath = new Path();
	protected Region mBodyRegion = new Region();
	/**
	 * Key points in the order subclasses expect; Calibration reads indexes 0 and 1 directly.
	 */
	protected Vector<KeyButton> mKeyPtVec = new Vector<KeyButton>();
	protected boolean mIsActive;
	protected boolean mInfoVisible = true;
	protected LabelRect mLabelRect = null;
	/**
	 * Default width 3 matches THICKNESS_M in getThickness.
	 */
	protected int mThickness = 3;
	protected int mColor = GraphicFactory.LINECOLOR_1;
	protected float mZoom = 1.0f;
	private boolean mSpecial = false;
	private boolean mIsMoving = false;
	private boolean mIsClicked = false;
	private boolean mShapeVisible = true;

	public double mScale = 1.0;
	public int mUnit = 0;
	
	/**
	 * Until setBoundRect is called all four bounds are 0, so move rejects every point except
	 * (0,0).
	 */
	float mBoundLeft = 0;
	float mBoundRight = 0;
	float mBoundTop = 0;
	float mBoundBottom = 0;
	
	String mStrText = "";

	Vector<PointF> mNormalPtVec = new Vector<PointF>();
	
	/**
	 * Holds the previous position of the key point being dragged, written just before it is moved.
	 */
	PointF mPtRecord = new PointF();
	/**
	 * Last accepted touch position; move takes its drag delta from this point.
	 */
	PointF mPtPos = new PointF(0,0);
	PointF mPtLastPos = new PointF(0,0);
	
	/**
	 * When true and the label is visible, move drags only the label.
	 */
	boolean mIsOnInfo = false;

	public interface OnTouchUpListener {
		public void touchUp(BaseShape shape);
	};

	private OnTouchUpListener m_touchUpListener = null;

	BaseShape(float zoom) {
		mZoom = zoom;
		setActive(true);
	}
	
	public void setBoundRect(float left, float right, float top, float bottom) {
		mBoundLeft = left;
		mBoundRight = right;
		mBoundTop = top;
		mBoundBottom = bottom;
		if (mLabelRect != null) {
		   mLabelRect.setBoundRect(left, right, top, bottom);
		}
	}
	
	/**
	 * Averages all key points, for example (0,0) and (10,4) give (5,2); returns null when there
	 * are none, which avoids dividing by zero.
	 */
	public PointF getLabelReferLoc() {
		if(mKeyPtVec.isEmpty())
			return null;
		
		float x=0,y=0;
		for (int i=0;i<mKeyPtVec.size();i++) {
			x += mKeyPtVec.get(i).getPt().x;
			y += mKeyPtVec.get(i).getPt().y;
		}
		
		float xx = x/mKeyPtVec.size();
		float yy = y/mKeyPtVec.size();
		
		return new PointF(xx,yy);
	}
		
	/**
	 * Clears every key point's active flag, then asks each key point in turn to claim the touch
	 * and stops at the first that does. If none claims it, the int-truncated point is tested
	 * against the body region. A hit records the touch as the drag origin, so the first delta in
	 * move is relative to it; a miss clears the clicked flag.
	 */
	public boolean isBodyContains(float x, float y) {
		boolean bContains = false;
		for (KeyButton btn : mKeyPtVec) {
			btn.setButtonActive(false);
		}

		for (int i = 0; i < mKeyPtVec.size(); i++) {
			if (mKeyPtVec.get(i).click(x, y)) {
				bContains = true;
				break;
			}
		}
		
		if (!bContains) {
			bContains = mBodyRegion.contains((int)x,(int)y);
		}
		
		if(bContains) {
			mPtPos = new PointF(x,y);
			// Both fields share one PointF; move always assigns a new object to mPtPos, so later
			// updates do not change mPtLastPos through it.
			mPtLastPos = mPtPos;
		}else {
			mIsClicked = false;
		}
		
		return bContains;
	}
	
	public void setOnInfoRegion(boolean isOnInfo) {
		mIsOnInfo = isOnInfo;
	}

	/**
	 * Only a visible label can be hit; on a hit the touch becomes the drag origin, as in
	 * isBodyContains.
	 */
	public boolean IsInfoContains(float x, float y) {
		if (mLabelRect == null)
			return false;
		
		if(mInfoVisible){
		    if(mLabelRect.contains(x, y)){
		    	mPtPos = new PointF(x,y);
		    	mPtLastPos = mPtPos;
		    	return true;
		    }
		}
		return false;
	}

	public boolean isActive() {
		return mIsActive;
	}
	
	public boolean isInfoVisible()
	{
		return mInfoVisible;
	}
	
	public boolean isClicked() {
		return mIsClicked;
	}

	public boolean isMoving() {
		return mIsMoving;
	}

	public void setMovingState(boolean isMoving) {
		mIsMoving = isMoving;
	}

	public void click(boolean clicked) {
		mIsClicked = clicked;
	}

	/**
	 * Releases at most one key point, the first whose up() returns true, before the listener sees
	 * the shape.
	 */
	public void touchUp() {
		setMovingState(false);
		
		for (KeyButton key : mKeyPtVec) {
			if (key.up()) {
				break;
			}
		}

		if (this.m_touchUpListener != null) {
			this.m_touchUpListener.touchUp(this);
		}
	}

	public void setTouchUpListener(OnTouchUpListener listener) {
		this.m_touchUpListener = listener;
	}

	/**
	 * Reverse of setColor; any value not matched falls back to COLOR_LINE1.
	 */
	public TpConst.GRAPHIC_LINECOLOR getLineColor()
	{
		if(mColor==GraphicFactory.LINECOLOR_6)
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE6;
		else if(mColor==GraphicFactory.LINECOLOR_5)
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE5;
		else if(mColor==GraphicFactory.LINECOLOR_4)
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE4;
		else if(mColor==GraphicFactory.LINECOLOR_3)
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE3;
		else if(mColor==GraphicFactory.LINECOLOR_2)
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE2;
		else if(mColor==GraphicFactory.LINECOLOR_7)
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE7;
		else 
			return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE1;
	}

	public Vector<KeyButton> getKeyPoint() {
		return mKeyPtVec;
	}
	
	public Vector<PointF> getNormalPoint() {
		return mNormalPtVec;
	}

	public int getKeyPointSize() {
		return mKeyPtVec.size();
	}

	/**
	 * Each incoming button is passed to a new KeyButton, so the stored elements are new objects
	 * rather than the caller's.
	 */
	public void setKeyPoint(Vector<KeyButton> pointVec) {
		mKeyPtVec.clear();
		for (int i = 0; i < pointVec.size(); i++) {
			mKeyPtVec.add(new KeyButton(pointVec.get(i)));
		}
	}
	
	/**
	 * Scales a pixel distance by the zoom, for example 100 at zoom 0.5 gives 50.
	 */
	double calDistance(double realDistance)
	{
		return realDistance*mZoom;
	}

	public PointF getLabelPos()
	{
		if(mLabelRect!=null)
			return mLabelRect.getLocation();
		return null;
	}
	
	public void setLabelPos(PointF lp)
	{
		if(mLabelRect!=null){
		   mLabelRect.setLocation(lp);
		}
	}

	/**
	 * Returns null for any width other than 1, 3, 5, 7 or 9.
	 */
	public TpConst.GRAPHIC_THICKNESS getThickness() {
		switch (mThickness) {
		case 1:
			return TpConst.GRAPHIC_THICKNESS.THICKNESS_S;
		case 3:
			return TpConst.GRAPHIC_THICKNESS.THICKNESS_M;
		case 5:
			return TpConst.GRAPHIC_THICKNESS.THICKNESS_L;
		case 7:
			return TpConst.GRAPHIC_THICKNESS.THICKNESS_XL;
		case 9:
			return TpConst.GRAPHIC_THICKNESS.THICKNESS_XXL;
		default:
			return null;
		}
	}

	public TpConst.SHAPE_TYPE getType() {
		return mType;
	}

	/**
	 * An unmatched value leaves mColor unchanged, but every key point still receives the current
	 * color.
	 */
	public void setColor(TpConst.GRAPHIC_LINECOLOR color) {
		switch (color) {
		case COLOR_LINE1:
			mColor = GraphicFactory.LINECOLOR_1;
			break;
		case COLOR_LINE2:
			mColor = GraphicFactory.LINECOLOR_2;
			break;
		case COLOR_LINE3:
			mColor = GraphicFactory.LINECOLOR_3;
			break;
		case COLOR_LINE4:
			mColor = GraphicFactory.LINECOLOR_4;
			break;
		case COLOR_LINE5:
			mColor = GraphicFactory.LINECOLOR_5;
			break;
		case COLOR_LINE6:
			mColor = GraphicFactory.LINECOLOR_6;
			break;
		case COLOR_LINE7:
			mColor = GraphicFactory.LINECOLOR_7;
			break;
		default:
			break;
		}

		for (KeyButton key : mKeyPtVec) {
			key.setColor(mColor);
		}
	}

	/**
	 * Deactivating also drops key point activity and the on-label flag, so the next move cannot
	 * continue an old drag.
	 */
	public void setActive(boolean active) {
		mIsActive = active;

		if (!mIsActive) {
			for (int i = 0; i < mKeyPtVec.size(); i++) {
				mKeyPtVec.get(i).setButtonActive(false);
			}
			setOnInfoRegion(false);
		}
	}

	public void setThickness(TpConst.GRAPHIC_THICKNESS thickness) {
		switch (thickness) {
		case THICKNESS_S:
			mThickness = 1;
			break;
		case THICKNESS_M:
			mThickness = 3;
			break;
		case THICKNESS_L:
			mThickness = 5;
			break;
		case THICKNESS_XL:
			mThickness = 7;
			break;
		case THICKNESS_XXL:
			mThickness = 9;
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds through updatePath so subclasses can refresh outline and label.
	 */
	public void setInfoVisible(boolean visible) {
		mInfoVisible = visible;
		updatePath();
	}

	public void move(float x, float y) {
		// Points outside the bounds are ignored without updating mPtPos, so the next accepted
		// delta spans from the last accepted point.
		if ((x < mBoundLeft) || (x > mBoundRight) || (y < mBoundTop) || (y > mBoundBottom)) {
			return;
		}
		
		float dx = x - mPtPos.x;
		float dy = y -mPtPos.y;
			 
		// With the label hidden or not touched, a key point or the shape moves; otherwise only the
		// label does.
		if(!mInfoVisible||!mIsOnInfo) {
			boolean keyMoved = false;
			for (int i = 0; i < mKeyPtVec.size(); i++) {
				KeyButton key = mKeyPtVec.get(i);
				if (key.isButtonActive()) {
					// The active key point jumps to the touch point itself, not by the delta.
					mPtRecord.set(key.getPt().x, key.getPt().y);
					key.setPt(new PointF(x, y));
					updatePath();
					moveInfoRect(dx,dy);
					keyMoved = true;
					break;//处理了活动关键点后则跳出循环
				}
			}
			
			// the whole shape is dragged only when no key point is being moved
			if (!keyMoved && ((mBodyRegion.contains((int) x, (int) y)) || (this instanceof Line) || (this instanceof ArrowLine)
					|| (this instanceof Calibration))) {
				// Clamps the delta so the moved path bounds stay inside the limits, one side per
				// axis: with left bound 0, rect.left 5 and dx -8, the offset left is -3, so rdx
				// becomes -5 and the left edge lands on 0.
				float rdx = dx;
				float rdy = dy;
				RectF rect = new RectF();
				mPath.computeBounds(rect, true);
				rect.offset(rdx, rdy);
				
                if (rect.left < mBoundLeft) {
					rdx += (mBoundLeft - rect.left);					
				}else if (rect.right > mBoundRight) {
					rdx += (mBoundRight - rect.right);							
				}

				if (rect.top < mBoundTop) {
					rdy += (mBoundTop - rect.top);
				}else if (rect.bottom > mBoundBottom) {
					rdy += (mBoundBottom - rect.bottom);
				}
				
				for (int i=0;i<mKeyPtVec.size();i++) {
					KeyButton key = mKeyPtVec.get(i);
					key.offSet(rdx, rdy);
				}
				for(int i=0;i<mNormalPtVec.size();i++){
					mNormalPtVec.get(i).offset(rdx, rdy);
				}
				
				if (mLabelRect != null) {
					mLabelRect.move(rdx, rdy);
				}

				mPath.offset(rdx, rdy);

				// The region is rebuilt from the moved path, clipped to its new bounds, so later
				// hit tests follow the shape.
				rect = new RectF();
				mPath.computeBounds(rect, true);
				mBodyRegion.setPath(mPath, new Region((int) rect.left,
						(int) rect.top, (int) rect.right,
						(int) rect.bottom));
			}
		}
		else if(mLabelRect!=null) {
			    	
			   // The label moves by the raw delta; no bound clamping is applied here.
			   mLabelRect.move(dx, dy);
			   

			
	    }
		mPtLastPos = mPtPos;
		mPtPos = new PointF(x,y);

	}

	/**
	 * Hook run after a key point is dragged; does nothing unless overridden.
	 */
	protected void moveInfoRect(float rdx, float rdy) {
	
	}
	
	public void setShapeVisible(boolean visible) {
		mShapeVisible = visible;
	}

	public void draw(Canvas canvas) {
		if (mShapeVisible) {
			localDraw(canvas);
		}
	}

	abstract public void localDraw(Canvas canvas);

	abstract public BaseShape copy();

	abstract public void updatePath();

	public void updateInfo() {
	
	}
	
	
	//对象文字说明
	public void setText(String text) {
		mStrText = text;
	}
	
	public String getText() {
		return mStrText;
	}
	
	/**
	 * Maps each key point through the matrix in place, then the label, then rebuilds the path from
	 * the new points.
	 */
	public void invertKeyPoint(Matrix matrix) {		
		float[] src=new float[2];
		for(KeyButton kb:mKeyPtVec){
			PointF pt=kb.getPt();
			src[0]=pt.x;src[1]=pt.y;
			matrix.mapPoints(src);
			pt.x=src[0];pt.y=src[1];
			kb.setPt(pt);
		}
		
		if(mLabelRect!=null)
			mLabelRect.invert(matrix);
		
		updatePath();
	}
	
	/**
	 * Superscript drawn at half size with its top raised toward the top of the normal text;
	 * shiftPercentage is kept only inside (0, 1), otherwise it stays 0.
	 */
	protected static class TopAlignSuperscriptSpan extends SuperscriptSpan {
		float shiftPercentage = 0;

		TopAlignSuperscriptSpan(float shiftPercentage) {
			if ((shiftPercentage > 0) && (shiftPercentage < 1)) {
				this.shiftPercentage = shiftPercentage;
			}
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			float ascent = paint.ascent();
			paint.setTextSize(paint.getTextSize() / 2);
			FontMetrics fontMetric = paint.getFontMetrics();
			float curAscent = fontMetric.ascent;
			// Equals (ascent - curAscent) * (1 - shift); ascents are negative, so full ascent -40
			// and half-size ascent -20 with shift 0 give -20, raising the baseline 20 pixels, and
			// shift 0.5 gives -10.
			float deltaY = ascent - ascent * shiftPercentage - (curAscent
					- shiftPercentage * curAscent);
			paint.baselineShift = (int) (paint.baselineShift + deltaY);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			// Measuring applies the same size and shift, so layout matches what is drawn.
			updateDrawState(paint);
		}
	}
	
	public boolean isSpecial() {
		return mSpecial;
	}

	public void setSpecial(boolean special) {
		mSpecial = special;
	}
}
