/*
 * Lays out, draws and hit-tests the keys of SoftKeyboard as a grid of 3 columns by 4 rows.
 * getRegion and getClickIndex derive the cell size from the view size and the divider width with
 * the same formulas, so the drawn cells and the touch indexes line up. onDraw paints the
 * background and dividers, then the pressed-key highlight taken from mClickIndex. It then draws
 * the eleven labels and the delete label in the last cell. A label that does not fit at the
 * configured size is shrunk with calcTextSize.
 */
package com.melmelor.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.melmelor.toupview.R;

public class NumberSoftKeyBoard extends SoftKeyboard
{
	Paint mPaint = new Paint();
	TextPaint mTextPaint = new TextPaint();
	Rect mTextRect = new Rect();

	public NumberSoftKeyBoard(Context context)
	{
		this(context, null);
	}

	public NumberSoftKeyBoard(Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public NumberSoftKeyBoard(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}

	public NumberSoftKeyBoard(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int vw = getWidth();
		int vh = getHeight();
		// Two vertical and three horizontal dividers share the space. With a width of 300 and a
		// divider of 6, each cell is (300-12)/3 = 96 wide.
		int bcw = (vw - mDividerSize * 2) / 3;
		int bch = (vh - mDividerSize * 3) / 4;

		canvas.drawColor(mBackgroundColor);

		mPaint.setColor(mDividerColor);
		mPaint.setStrokeWidth(mDividerSize);

		for (int i = 0; i < 2; ++i)
		{
			// Each vertical line is drawn just after a cell. In the example above they sit at x =
			// 96 and x = 198.
			float cx = i * (bcw + mDividerSize) + bcw;
			canvas.drawLine(cx, 0, cx, vh, mPaint);
		}

		for (int i = 0; i < 3; ++i)
		{
			float cy = i * (bch + mDividerSize) + bch;
			canvas.drawLine(0, cy, vw, cy, mPaint);
		}

		if (mClickIndex != -1)
		{
			Rect rcPressed = getRegion(mClickIndex);
			if (rcPressed != null)
			{
				mPaint.setColor(mPressColor);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(rcPressed, mPaint);
			}
		}

		mTextPaint.setColor(mTextColor);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(mKeyboardTextSize);

		int padding = getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);

		for (int i = 0; i < NUMBER_COUNT; ++i)
		{
			Rect rcButton = getRegion(i);
			String txtButton = KEYBOARD_NUMBER[i];
			mTextPaint.getTextBounds(txtButton, 0, txtButton.length(), mTextRect);
			// The size is reduced only when a label overflows its cell. It then stays reduced for
			// the following labels, because mTextPaint is reset only before the delete label.
			if (mTextRect.width() > rcButton.width() || mTextRect.height() > rcButton.height())
			{
				float size = calcTextSize(txtButton, rcButton.width(), rcButton.height(), padding);
				mTextPaint.setTextSize(size);
				mTextPaint.getTextBounds(txtButton, 0, txtButton.length(), mTextRect);
			}
			float x = rcButton.centerX();
			// The baseline leaves equal space above and below the text bounds. For a cell 100 high
			// and text 40 high, y = bottom - 30.
			float y = rcButton.bottom - (rcButton.height() - mTextRect.height()) / 2f;
			canvas.drawText(txtButton, x, y, mTextPaint);
		}

		// Index 11 is the delete cell; cell 10 holds "0".
		Rect rcButton = getRegion(KEYBOARD_COUNT - 1);
		String txtButton = getResources().getString(R.string.str_file_delete);
		mTextPaint.setTextSize(mKeyboardTextSize);
		mTextPaint.getTextBounds(txtButton, 0, txtButton.length(), mTextRect);
		if (mTextRect.width() > rcButton.width() || mTextRect.height() > rcButton.height())
		{
			float size = calcTextSize(txtButton, rcButton.width(), rcButton.height(), padding);
			mTextPaint.setTextSize(size);
			mTextPaint.getTextBounds(txtButton, 0, txtButton.length(), mTextRect);
		}
		float x = rcButton.centerX();
		float y = rcButton.bottom - (rcButton.height() - mTextRect.height()) / 2f;
		canvas.drawText(txtButton, x, y, mTextPaint);

	}

	private void shrinkRect(Rect rcInner, Rect rcOuter)
	{
		float rv1 = (float) rcInner.width() / (float) rcInner.height();
		float rv2 = (float) rcOuter.width() / (float) rcOuter.height();
		float kx;
		float ky;
		if (rv1 > rv2)
		{
			kx = 1f;
			ky = rv2 / rv1;
		}
		else
		{
			kx = rv1 / rv2;
			ky = 1f;
		}

		int tw = (int)(kx * rcOuter.width()) / 2;
		int th = (int)(ky * rcOuter.height()) / 2;
		rcInner.set(rcOuter.centerX() - tw, rcOuter.centerY() - th, rcOuter.centerX() + tw, rcOuter.centerY() + th);
	}

	@Override
	protected int getClickIndex(float x, float y)
	{
		// Outside the view the result is -1. Inside, the column and row come from dividing by the
		// cell pitch, so a touch on a divider counts as the cell before it. With a pitch of 102, x
		// = 150 gives column 1.
		if (!(x < 0 || x > getWidth() || y < 0 || y > getHeight()))
		{
			int width = getWidth();
			int height = getHeight();
			int bcw = (width - mDividerSize * 2) / 3;
			int bch = (height - mDividerSize * 3) / 4;
			int ix = (int) (x / (bcw + mDividerSize));
			int iy = (int) (y / (bch + mDividerSize));
			return iy * 3 + ix;
		}
		else
		{
			return -1;
		}
	}

	@Override
	protected Rect getRegion(int idx)
	{
		// Returns null for an index outside the 12 keys, which onDraw checks before highlighting.
		if (idx < 0 || idx >= KEYBOARD_COUNT)
		{
			return null;
		}
		Point ptStart = new Point();
		Point ptEnd = new Point();
		int width = getWidth();
		int height = getHeight();
		int bcw = (width - mDividerSize * 2) / 3;
		int bch = (height - mDividerSize * 3) / 4;

		// Keys run row by row: index 11 is row 3, column 2.
		int iy = idx / 3;
		int ix = idx % 3;
		ptStart.x = ix * (bcw + mDividerSize);
		ptStart.y = iy * (bch + mDividerSize);

		ptEnd.x = ptStart.x + bcw;
		ptEnd.y = ptStart.y + bch;

		return new Rect(ptStart.x, ptStart.y, ptEnd.x, ptEnd.y);
	}
}
