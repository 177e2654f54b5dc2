/*
 * A popup lets the user type an IPv4 address on the on-screen number keyboard, with an optional
 * "/24" or "/32" suffix, and hands it to TpLib. Key presses edit a shared StringBuffer that
 * updateTextView copies into the address TextView. The Cancel title button dismisses the popup,
 * and the Add title button runs the checks in handleIpInput. Once TpLib accepts the address, a
 * camera callback Handler sets mSuccess when message 1411 arrives. A one-shot Timer reads that
 * flag five seconds later and either closes the popup or shows a not-found tip. Every tip is shown
 * through MainActivity, so the context must be a MainActivity.
 */
package com.melmelor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelor.MainActivity;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpLib;

import java.util.Timer;
import java.util.TimerTask;

public class AddCamPopWindow extends PopupWindow
{
	/**
	 * The typed text; handleIpInput reads it back through the TextView, which always mirrors it
	 * after each edit.
	 */
	private final StringBuffer mTextBuffer = new StringBuffer();
	private final Context mContext;
	private final View mView;

	private SoftKeyboard mKeyboard;
	private Button mBtnCancel;
	private Button mBtnAdd;
	private TpLib mLib;
	private ProgressBar mProgressbar;
	/**
	 * Written by the callback Handler and read on the Timer thread, hence volatile.
	 */
	private volatile boolean mSuccess = false;
	private TextView mTvIP = null;

	/**
	 * True right after a dot key press, so a second dot in a row turns the "." into "/".
	 */
	private boolean mIsDotDoubleClicked = false;

	public AddCamPopWindow(Context context, int width, int height)
	{
		mContext = context;
		mView = LayoutInflater.from(mContext).inflate(R.layout.lyt_addcamera, null, false);

		this.setContentView(mView);
		this.setHeight(height);
		this.setWidth(width);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new BitmapDrawable());

		findViews();
		setListeners();
	}

	private void findViews()
	{
		mLib = TpLib.getInstance();
		TextView titleCenter = mView.findViewById(R.id.Title_CenterText);
		titleCenter.setText(mContext.getResources().getString(R.string.str_addcamera));

		mBtnCancel = mView.findViewById(R.id.Title_LeftBtn);
		mBtnCancel.setText(mContext.getResources().getString(R.string.str_btn_cancel));

		mBtnAdd = mView.findViewById(R.id.Title_RightBtn);
		mBtnAdd.setText(mContext.getResources().getString(R.string.str_title_add));

		mTvIP = mView.findViewById(R.id.tv_ipaddress);
		mKeyboard = mView.findViewById(R.id.keyboard);
		mProgressbar = mView.findViewById(R.id.ProgressBar);

		updateTextView();
	}

	private void setListeners()
	{
		mKeyboard.setKeyboardClickListener(onKeyboardClickListener);
		mBtnCancel.setOnClickListener(onTitleClick);
		mBtnAdd.setOnClickListener(onTitleClick);
	}

	private final SoftKeyboard.OnKeyboardClickListener onKeyboardClickListener = new SoftKeyboard.OnKeyboardClickListener()
	{
		@Override
		public void onNumberClick(String value)
		{
			// Example: keys 1, DOT, DOT first give "1.", then drop the "." and append "/", giving
			// "1/". A third DOT starts over with ".".
			if (value.equals(SoftKeyboard.DOT))
			{
				if (mIsDotDoubleClicked)
				{
					if (mTextBuffer.length() > 0)
					{
						mTextBuffer.deleteCharAt(mTextBuffer.length() - 1);
					}
					mIsDotDoubleClicked = false;
					value = "/";
				}
				else
				{
					mIsDotDoubleClicked = true;
					value = ".";
				}
			}
			else
			{
				// Any other key resets the dot pairing, so "1.2." never becomes "/".
				mIsDotDoubleClicked = false;
			}
			mTextBuffer.append(value);
			updateTextView();
		}

		@Override
		public void onDeleteClick()
		{
			// On an empty buffer nothing changes, and the dot pairing is left as it was.
			if (mTextBuffer.length() != 0)
			{
				mIsDotDoubleClicked = false;
				mTextBuffer.deleteCharAt(mTextBuffer.length() - 1);
				updateTextView();
			}
		}
	};

	private final View.OnClickListener onTitleClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.Title_LeftBtn:
				AddCamPopWindow.this.dismiss();
				break;
			case R.id.Title_RightBtn:
				handleIpInput();
				break;
			default:
				break;
			}
		}
	};

	private void updateTextView()
	{
		mTvIP.setText(mTextBuffer.toString());
	}

	@SuppressLint("HandlerLeak")
	private void handleIpInput()
	{
		String strSegments;

		if (mTextBuffer.length() == 0)
		{
			MainActivity.Tip((MainActivity) mContext, R.string.str_error_format, null);
			return;
		}

		strSegments = mTvIP.getText().toString();
		String[] split = strSegments.split("/");

		if (split == null || split.length > 2)
		{
			MainActivity.Tip((MainActivity) mContext, R.string.str_error_format, null);
			return;
		}

		// Exactly four dot-separated parts are needed, so "192.168.1" fails here.
		String[] arrSegments = split[0].split("\\.");
		if (arrSegments.length != 4)
		{
			MainActivity.Tip((MainActivity) mContext, R.string.str_error_format, null);
			mProgressbar.setVisibility(View.GONE);
			return;
		}

		// Without a "/" part the prefix is 32, and only 32 and 24 pass the next check.
		int mask = 32;
		if (split.length == 2)
		{
			try
			{
				mask = Integer.parseInt(split[1]);
			}
			catch (java.lang.NumberFormatException e)
			{
				MainActivity.Tip((MainActivity) mContext, R.string.str_error_format, null);
				return;
			}
		}
		if (mask != 32 && mask != 24)
		{
			MainActivity.Tip((MainActivity) mContext, R.string.str_error_format, null);
			return;
		}

		// Each octet must parse and lie in 0–255. An empty part, as in "1..2.3", fails parseInt
		// and shows the same tip.
		for (String segment : arrSegments)
		{
			try
			{
				int value = Integer.parseInt(segment);
				if (value < 0 || value > 255)
				{
					MainActivity.Tip((MainActivity) mContext, R.string.str_error_format, null);
					return;
				}
			}
			catch (java.lang.NumberFormatException e)
			{
				MainActivity.Tip((MainActivity) mContext, R.string.str_error_format, null);
				return;
			}
		}

		String strIp = arrSegments[0];
		for (int i = 1; i < mask / 8; i++)
		{
			strIp += "." + arrSegments[i];
		}

		// The popup waits only when TpLib accepts the address; otherwise the not-found tip shows
		// at once.
		if (mLib.AddIp(strIp, mask))
		{
			// Add stays disabled until the result handler runs, so a second timer cannot start
			// meanwhile.
			mBtnAdd.setEnabled(false);
			mProgressbar.setVisibility(View.VISIBLE);

			// Replaces TpLib's camera callback for this attempt; only message 1411 marks success.
			mLib.setCamCallback(new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == 1411)
					{
						mSuccess = true;
					}
				}
			});
			// This Handler is created on the UI thread that ran the click, so its handleMessage
			// runs there and may touch the views.
			final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					mProgressbar.setVisibility(View.INVISIBLE);
					mBtnAdd.setEnabled(true);
					if (msg.what == 1)
					{
						AddCamPopWindow.this.dismiss();
					}
					else if (msg.what == 2)
					{
						MainActivity.Tip((MainActivity) mContext, R.string.str_error_notfound, null);
					}
				}
			};
			final Timer timer = new Timer();
			// Runs on the Timer thread after five seconds; message 1 closes the popup, 2 reports
			// not found. The timer's thread then ends.
			TimerTask task = new TimerTask()
			{
				@Override
				public void run()
				{
					Message message = new Message();
					message.what = mSuccess ? 1 : 2;
					handler.sendMessage(message);
					timer.cancel();
				}
			};
			// Cleared before scheduling, so a success flag left by an earlier attempt cannot
			// count.
			mSuccess = false;
			timer.schedule(task, 5000);
		}
		else
		{
			MainActivity.Tip((MainActivity) mContext, R.string.str_error_notfound, null);
		}
	}
}
