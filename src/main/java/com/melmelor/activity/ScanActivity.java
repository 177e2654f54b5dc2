/*
 * Scans QR codes with the camera and returns Wi-Fi credentials to the caller. When the preview
 * surface is created, a QR-only ZxingDecoder is built if needed. The camera is then opened with a
 * rotation from getOrientation, and one frame is requested for decoding. Failed decodes request
 * the next frame, and a WifiParsedResult finishes the activity with RESULT_OK and the SSID and
 * password extras. The back button finishes it with RESULT_CANCELED. The decoder is released when
 * the surface is destroyed, and onDestroy also releases it.
 */
package com.melmelor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.melmelor.toupview.R;

public class ScanActivity extends Activity
{
	/**
	 * Keys under which the result Intent carries the scanned network name and password.
	 */
	public static final String EXTRA_SSID = "SSID";
	public static final String EXTRA_PASSWORD = "Password";

	private ZxingDecoder mZXingDecoder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Clearing the translucent flag and letting the window draw the bar background lets the
		// status bar take the theme colour.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setStatusBarColor(getResources().getColor(R.color.theme_background));

		setContentView(R.layout.lyt_scan);

		findViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (mZXingDecoder != null)
		{
			mZXingDecoder.release();
		}
		super.onDestroy();
	}

	private void findViews()
	{
		SurfaceView surfaceView = findViewById(R.id.scan_view);
		surfaceView.getHolder().addCallback(cameraViewCallback);

		ImageButton btnBack = findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	private final SurfaceHolder.Callback cameraViewCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			// A decoder released with its surface has dropped its callback, so a new one is built.
			if (mZXingDecoder == null || !mZXingDecoder.isInit())
			{
				mZXingDecoder = new ZxingDecoder.Builder().setResultType()
						.setRegion(getResources().getDimensionPixelSize(R.dimen.qrcode_regionwidth))
						.setCallback(zxingDecodeCallback)
						.setBarcodeFormat(BarcodeFormat.QR_CODE)
						.build();
			}
			// The camera is opened on this surface's holder before the preview starts, and only
			// then is a single frame queued for decoding.
			mZXingDecoder.initCamera(holder, getOrientation(ScanActivity.this));
			mZXingDecoder.startPreview();
			mZXingDecoder.requestDecodeNextPreview();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Only an initialised decoder is stopped and released, so a surface destroyed before
			// setup does nothing here.
			if (mZXingDecoder != null && mZXingDecoder.isInit())
			{
				mZXingDecoder.stopPreview();
				mZXingDecoder.release();
			}
		}
	};

	private final ZxingDecoder.DecodeCallback zxingDecodeCallback = new ZxingDecoder.DecodeCallback()
	{
		@Override
		public void onSuccess(ParsedResult result)
		{
			// The Wi-Fi parser gives no result for other QR codes, so they come to onFailed, which
			// requests the next frame.
			if (result instanceof WifiParsedResult)
			{
				finishWithWifiData(((WifiParsedResult) result).getSsid(), ((WifiParsedResult) result).getPassword());
			}
		}

		@Override
		public void onFailed()
		{
			mZXingDecoder.requestDecodeNextPreview();
		}
	};

	private void finishWithWifiData(String ssid, String password)
	{
		Intent data = new Intent();
		data.putExtra(EXTRA_SSID, ssid);
		data.putExtra(EXTRA_PASSWORD, password);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	private int getOrientation(Context ctx)
	{
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int x_orientation;
		int y_orientation;
		int degrees;
		// Each display rotation is mapped to a camera rotation in degrees. y_orientation marks the
		// rotations that are 1 for ROTATION_0 and ROTATION_180, and 0 for the other two.
		switch (display.getRotation())
		{
			// Any unlisted rotation value is treated like ROTATION_0.
			default:
			case Surface.ROTATION_0:
				degrees = 90;
				y_orientation = 1;
				break;
			case Surface.ROTATION_90:
				degrees = 0;
				y_orientation = 0;
				break;
			case Surface.ROTATION_180:
				degrees = 270;
				y_orientation = 1;
				break;
			case Surface.ROTATION_270:
				degrees = 180;
				y_orientation = 0;
				break;
		}
		if (display.getHeight() > display.getWidth())
		{
			x_orientation = 0;
		}
		else
		{
			x_orientation = 1;
		}

		// When the display shape matches y_orientation, 270 degrees are added. Example: a display
		// wider than tall at ROTATION_0 gives (90 + 270) % 360 = 0 instead of 90.
		if (y_orientation == x_orientation)
		{
			degrees = degrees + 270;
			degrees = degrees % 360;
		}

		return degrees;
	}
}
