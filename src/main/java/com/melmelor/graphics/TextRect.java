/*
 * Builds a text box shape from two corner key points and draws its text wrapped to the box width,
 * starting at the top-left corner. updatePath puts the corners in order, enforces a minimum size
 * of 50 by 50, and rebuilds the hit path and region. localDraw grows the box downward when the
 * wrapped text is taller than the box. Edit opens an input dialog; OK sends an EditTextCmd through
 * the shared command manager, and closing the dialog notifies the optional handler and hides the
 * soft keyboard.
 */
package com.melmelor.graphics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.melmelor.graphics.command.EditTextCmd;
import com.melmelor.graphics.component.KeyButton;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpConst;

import java.util.Vector;

public class TextRect extends BaseShape {

	private Handler m_handler;

	/**
	 * The initial text comes from the static GraphicFactory.mStrInput, so every new box starts
	 * with whatever that value holds at the time.
	 */
	public TextRect(PointF f, PointF s, float zoom) {
		super(zoom);
		mType = TpConst.SHAPE_TYPE.TYPE_TEXT;
		mKeyPtVec.add(new KeyButton(f));
		mKeyPtVec.add(new KeyButton(s));
		setText(GraphicFactory.mStrInput);
		updatePath();
	}

	@Override
	public TextRect copy() {
		PointF s = new PointF();
		PointF e = new PointF();
		s.set(mKeyPtVec.get(0).getPt());
		e.set(mKeyPtVec.get(1).getPt());
		TextRect copy = new TextRect(s, e, mZoom);
		// Replaces the factory default text that the constructor set with this box's own text.
		copy.mStrText = mStrText;
		copy.setInfoVisible(mInfoVisible);
		copy.setLabelPos(getLabelReferLoc());
		copy.mColor = mColor;
		copy.mThickness = mThickness;
		return copy;
	}

	@Override
	public void setText(String text) {
		mStrText = text;
	}

	public void setHandler(Handler handler) {
		m_handler = handler;
	}

	@Override
	public void localDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(3);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		Vector<KeyButton> keyPtVec = mKeyPtVec;
		PointF s = keyPtVec.get(0).getPt();
		PointF e = keyPtVec.get(1).getPt();

		TextPaint textPaint = new TextPaint();
		textPaint.setColor(mColor);
		// The font size grows with the square root of mThickness and shrinks with zoom. For
		// example, mThickness 4 at zoom 1 gives 20 * 2 = 40.
		textPaint.setTextSize((float) (20 * Math.sqrt(mThickness) / mZoom));
		textPaint.setAntiAlias(true);
		// Wraps the text at the box width; updatePath keeps this width at least 50.
		StaticLayout layout = new StaticLayout(mStrText, textPaint,
				(int) (e.x - s.x),
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

		// 文字超出矩形高度时，向下扩展矩形
		if (layout.getHeight() > e.y - s.y) {
			// When the text is taller than the box, the bottom edge is set to the text height, and
			// that rectangle is added to mPath and the body region so the hit area covers the
			// text.
			e.y = layout.getHeight() + s.y;
			mPath.addRect(s.x, s.y, e.x, e.y, Path.Direction.CW);
			mBodyRegion.setPath(mPath, new Region((int) s.x, (int) s.y,
					(int) e.x, (int) e.y));
		}

		canvas.save();
		// Moves the canvas so the layout, which draws from its own origin, starts at the top-left
		// corner.
		canvas.translate(s.x, s.y);
		layout.draw(canvas);
		canvas.restore();

		if (mIsActive) {
			Path path = new Path();
			DashPathEffect dashPath = new DashPathEffect(new float[] { 3, 3, 3,
					3 }, 1.0f);
			path.addRect(s.x, s.y, e.x, e.y, Path.Direction.CW);
			paint.setPathEffect(dashPath);
			canvas.drawPath(path, paint);

			for (int i = 0; i < mKeyPtVec.size(); i++) {
				mKeyPtVec.get(i).draw(canvas);
			}
		}

	}

	@Override
	public void updatePath() {
		mPath = new Path();
		PointF startPoint = mKeyPtVec.get(0).getPt();
		PointF endPoint = mKeyPtVec.get(1).getPt();

		// Swaps the corners when either axis is reversed, so point 0 becomes the top-left and
		// point 1 the bottom-right.
		if (startPoint.x > endPoint.x || startPoint.y > endPoint.y) {
			RectF rectF = new RectF(Math.min(startPoint.x, endPoint.x),
					Math.min(startPoint.y, endPoint.y), Math.max(
							startPoint.x, endPoint.x),
					Math.max(startPoint.y, endPoint.y));
			startPoint.set(rectF.left, rectF.top);
			endPoint.set(rectF.right, rectF.bottom);
		}

		// Enforces a minimum width of 50 by moving whichever corner is being dragged. For example,
		// start.x 100 and end.x 120 with point 0 active give start.x 70; otherwise end.x becomes
		// 150.
		if (startPoint.x + 50 > endPoint.x) {
			if (mKeyPtVec.get(0).isButtonActive()) {
				startPoint.x = endPoint.x - 50;
			} else {
				endPoint.x = startPoint.x + 50;
			}
		}

		if (startPoint.y + 50 > endPoint.y) {
			if (mKeyPtVec.get(0).isButtonActive()) {
				startPoint.y = endPoint.y - 50;
			} else {
				endPoint.y = startPoint.y + 50;
			}
		}
		
		mPath.addRect(startPoint.x, startPoint.y, endPoint.x, endPoint.y,
				Path.Direction.CW);
		// 矩形区域 原点、右下角
		mBodyRegion.setPath(mPath, new Region((int) startPoint.x,
				(int) startPoint.y, (int) endPoint.x, (int) endPoint.y));
	}

	public void Edit(Context context) {
		View view = View.inflate(context, R.layout.panel_edit, null);

		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(view);

		final EditText inputText;
		inputText = view.findViewById(R.id.edt_input);
		// The current text appears only as a hint, so an empty field means no change.
		inputText.setHint(mStrText);
		inputText.setSelectAllOnFocus(true);
		inputText.setVisibility(View.VISIBLE);

		Button btnOk = view.findViewById(R.id.btn_ok);
		Button btnCanel = view.findViewById(R.id.btn_cancel);

		final InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A non-empty entry changes the text through the command manager instead of
				// calling setText directly.
				if (inputText.getText().length() != 0) {
					EditTextCmd editTextCmd = new EditTextCmd(TextRect.this,
							inputText.getText().toString());
					GraphicLayer.mCommandManager.executeCommand(editTextCmd);
				}

				dialog.dismiss();
			}
		});

		btnCanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
		// The window attributes are changed after show(); the dialog is made five icon sizes wide.
		WindowManager.LayoutParams localLayoutParams = dialog.getWindow()
				.getAttributes();
		localLayoutParams.width = (context.getResources()
				.getDimensionPixelSize(R.dimen.icon_size) * 5);
		dialog.getWindow().setAttributes(localLayoutParams);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// Both buttons call dismiss, so this listener runs on OK and on Cancel. It sends message 0
		// to the handler when one is set, then hides the keyboard.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				if (m_handler != null) {
					m_handler.sendEmptyMessage(0);
				}

				imm.hideSoftInputFromWindow(inputText.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

			}
		});

		// Focuses the field and asks for the soft keyboard so typing can start right away.
		inputText.requestFocus();
		imm.showSoftInput(inputText, 0);
	}
}
