/*
 * Abstract base for an on-screen number keyboard view. It reads colours, text size and divider
 * size from XML attributes, with resource defaults. It tracks the pressed key through touch events
 * and turns a release on the same key into a listener call. Subclasses supply the key layout
 * through getRegion and getClickIndex and draw with the protected fields, and calcTextSize helps
 * them fit labels. Indexes 0–8 and 10 send their label, 9 sends DOT and 11 sends delete.
 */
package com.melmelor.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.melmelor.toupview.R;

public abstract class SoftKeyboard extends View
{
	/**
	 * Labels exist only for the first 11 indexes, so the delete key at index 11 has none in
	 * KEYBOARD_NUMBER.
	 */
	protected static final int DOT_INDEX = 9;
	protected static final int DELETE_INDEX = 11;
	protected static final int NUMBER_COUNT = 11;
	protected static final int KEYBOARD_COUNT = 12;
	protected static final String[] KEYBOARD_NUMBER = {
			"1",
			"2",
			"3",
			"4",
			"5",
			"6",
			"7",
			"8",
			"9",
			"./",
			"0",
	};
	/**
	 * The dot key reports this token instead of its "./" label, so the listener can decide between
	 * "." and "/".
	 */
	public static final String DOT = "DOT";

	protected int mBackgroundColor;
	protected int mPressColor;
	protected int mDividerColor;
	protected float mKeyboardTextSize;
	protected int mTextColor;
	protected int mDividerSize;

	/**
	 * -1 means no key is pressed.
	 */
	protected int mClickIndex = -1;
	protected OnKeyboardClickListener mListener = null;

	public SoftKeyboard(Context context)
	{
		this(context, null);
	}

	public SoftKeyboard(Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SoftKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}

	public SoftKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		// Each attribute falls back to a resource value when it is not set in XML. recycle must
		// come after the last read.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SoftKeyboard);
		mDividerSize = ta.getDimensionPixelSize(R.styleable.SoftKeyboard_keyDividerSize, getResources().getDimensionPixelSize(R.dimen.icon_gap));
		mKeyboardTextSize = ta.getDimension(R.styleable.SoftKeyboard_keyTextSize, getResources().getDimension(R.dimen.popWindow_textSizeSmall));
		mBackgroundColor = ta.getColor(R.styleable.SoftKeyboard_keyBackgroundColor, getResources().getColor(R.color.btn_background));
		mPressColor = ta.getColor(R.styleable.SoftKeyboard_keyPressedColor, getResources().getColor(R.color.btn_pressed));
		mDividerColor = ta.getColor(R.styleable.SoftKeyboard_keyDividerColor, getResources().getColor(R.color.transparent));
		mTextColor = ta.getColor(R.styleable.SoftKeyboard_keyTextColor, getResources().getColor(R.color.text));
		ta.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_MOVE:
			{
				// Moving onto another key or off the view cancels the press, so lifting there
				// clicks nothing. Moving within the same key keeps it pressed.
				int idx = getClickIndex(event.getX(), event.getY());
				if (idx != mClickIndex)
				{
					mClickIndex = -1;
					invalidate();
				}
				break;
			}
			case MotionEvent.ACTION_DOWN:
			{
				mClickIndex = getClickIndex(event.getX(), event.getY());
				invalidate();
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if (mClickIndex != -1)
				{
					performClick(mClickIndex);
				}
				// falls through to clear the pressed key
			}
			default:
			{
				mClickIndex = -1;
				invalidate();
			}
		}
		// Returning true claims every event, so this view receives the rest of the gesture.
		return true;
	}

	protected abstract Rect getRegion(int idx);

	protected abstract int getClickIndex(float x, float y);

	/**
	 * Finds a text size at which the label fits the area less padding on each side, within about 5
	 * pixels. The trial size doubles from 1 until the text is both wider and taller than the area.
	 * Bisection then narrows between 2 and that size. Example: a 96-wide cell with padding 10
	 * leaves 76. Returns 0 when the padding leaves no room.
	 */
	protected static float calcTextSize(String text, int width, int height, int padding)
	{
		width = width - padding * 2;
		height = height - padding * 2;
		if (width > 0 && height > 0)
		{
			TextPaint textPaint = new TextPaint();
			Rect rtText = new Rect();
			float kRegion = 2f;
			float kLeft;
			float kRight = 1;
			float kMiddle;

			while (true)
			{
				textPaint.setTextSize(kRight);
				textPaint.getTextBounds(text, 0, text.length(), rtText);
				if (rtText.width() > width && rtText.height() > height)
				{
					kLeft = kRegion;
					kMiddle = (kLeft + kRight) / 2f;
				}
				else
				{
					kRight = kRight * kRegion;
					continue;
				}
				while (true)
				{
					textPaint.setTextSize(kMiddle);
					textPaint.getTextBounds(text, 0, text.length(), rtText);
					// A size is accepted when the text is no wider than the area, no more than 5
					// taller, and not more than 5 short of both width and height at once.
					if (rtText.width() > width || rtText.height() > (height + 5))
					{
						kRight = kMiddle;
						kMiddle = (kRight + kLeft) / 2f;
					}
					else if (rtText.width() < (width - 5) && rtText.height() < (height - 5))
					{
						kLeft = kMiddle;
						kMiddle = (kRight + kLeft) / 2f;
					}
					else
					{
						break;
					}
				}
				break;
			}
			return kMiddle;
		}
		else
		{
			return 0f;
		}
	}

	public interface OnKeyboardClickListener
	{
		void onNumberClick(String value);

		void onDeleteClick();
	}

	public void setKeyboardClickListener(OnKeyboardClickListener listener)
	{
		mListener = listener;
	}

	protected void performClick(int idx)
	{
		if (mListener != null && idx >= 0 && idx < KEYBOARD_COUNT + 2)
		{
			// The dot key is tested first, because its index 9 also falls below NUMBER_COUNT.
			if (idx == DOT_INDEX)
			{
				mListener.onNumberClick(DOT);
			}
			else if (idx < NUMBER_COUNT)
			{
				mListener.onNumberClick(KEYBOARD_NUMBER[idx]);
			}
			else if (idx == DELETE_INDEX)
			{
				mListener.onDeleteClick();
			}
		}
	}
}
