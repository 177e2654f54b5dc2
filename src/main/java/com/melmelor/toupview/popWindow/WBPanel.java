/*
 * Builds a white-balance pop-up panel with temperature and tint sliders plus auto and default
 * buttons, and keeps them in step with the parameter values in the inherited mLib. onCreateView
 * binds the views, init loads ranges and enables controls, setHandler installs a Handler that
 * applies both user moves and incoming notifications, and setListener wires the buttons. Slider
 * moves reach the handler as messages 1384 and 1385 while mBTouched is set. Showing the panel
 * reruns init and setHandler, and hiding it clears mNotifyHandler.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.melmelor.MainActivity;
import com.melmelor.toupview.R;

public class WBPanel extends PopPanel{
	
	private ImageButton btnAuto=null;
	private ImageButton btnDefault=null;
	
	private PanelSeekbar sbTemp=null;
	private PanelSeekbar sbTint=null;
	
	private Handler mHandler=null;
	
	public WBPanel(){}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Views must be looked up before init runs, because init dereferences them.
		View view=inflater.inflate(R.layout.panel_wb, container, false);
		
		btnAuto=view.findViewById(R.id.auto_wb);
		btnDefault=view.findViewById(R.id.default_wb);
		sbTemp=view.findViewById(R.id.sb_wbtemp);
		sbTint=view.findViewById(R.id.sb_wbtint);
		
		this.init();
		
		this.setHandler();
		
		this.setListener();
		
		return view;
	}
	
	@Override
	public void init(){
		sbTemp.attach(this);
		sbTemp.setKey(TOUPNAM_PARA_TEMP);
		sbTint.attach(this);
		sbTint.setKey(TOUPNAM_PARA_TINT);
		
		// Controls are enabled from bisAble as it stands before the refresh below. Only a
		// parameter marked able is re-read from mLib, and its range and value are copied into its
		// slider. The auto button follows tint's ability.
		if(this.isPlaying()){
			sbTemp.setEnabled(mTempParam.bisAble);
			sbTint.setEnabled(mTintParam.bisAble);
			
			if(mTempParam.bisAble==true){
				mTempParam=mLib.getParam(TOUPNAM_PARA_TEMP);
				mTempParam.icurPos=calcuPos(mTempParam);
				sbTemp.setMaxValue(mTempParam.imax);
				sbTemp.setMinValue(mTempParam.imin);
				sbTemp.setValue(mTempParam.icurValue);
			}
			
			if(mTintParam.bisAble==true){
				mTintParam=mLib.getParam(TOUPNAM_PARA_TINT);
				mTintParam.icurPos=calcuPos(mTintParam);
				sbTint.setMaxValue(mTintParam.imax);
				sbTint.setMinValue(mTintParam.imin);
				sbTint.setValue(mTintParam.icurValue);
			}
			btnAuto.setEnabled(mTintParam.bisAble);
			btnDefault.setEnabled(true);
		}else{
			sbTemp.setEnabled(false);
			sbTint.setEnabled(false);
			btnAuto.setEnabled(false);
			btnDefault.setEnabled(false);
		}
	}
	
	/**
	 * Replaces mHandler with a fresh Handler and publishes it as mNotifyHandler, so each call
	 * drops the previous instance.
	 */
	private void setHandler(){
		mHandler=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// For messages sent with sendEmptyMessage, getData returns an empty Bundle, so
				// NOTIFY reads false and nothing changes unless mBTouched is set.
				Bundle stateBundle=msg.getData();
				
				switch (msg.what){
					// temperature update
					case 1384:
					{
						// While touched, the value already stored by onSeekbarChange is written to
						// mLib and is not replaced by notified data.
						if(mBTouched==true) {
							mLib.SetValue(TOUPNAM_PARA_TEMP, mTempParam.icurValue);
						}else{
							if(stateBundle.getBoolean("NOTIFY")==true){
								mTempParam.icurValue=stateBundle.getInt("DATA");
								
								// Notified data is clamped into imin..imax. For example, with a
								// range of 2000..15000, a DATA of 16000 becomes 15000 before the
								// position and slider are updated.
								if(mTempParam.icurValue>mTempParam.imax) {
									mTempParam.icurValue=
											mTempParam.imax;
								}
								if(mTempParam.icurValue<mTempParam.imin){
									mTempParam.icurValue=
											mTempParam.imin;
								}
								mTempParam.icurPos=calcuPos(mTempParam);
								sbTemp.setValue(mTempParam.icurValue);
							}
						}
						break;
					}
					// tint update
					case 1385:{
						if(mBTouched==true) {
							mLib.SetValue(TOUPNAM_PARA_TINT, mTintParam.icurValue);
						}else{
							if(stateBundle.getBoolean("NOTIFY")==true){
								mTintParam.icurValue=stateBundle.getInt("DATA");
								
								if(mTintParam.icurValue>mTintParam.imax) {
									mTintParam.icurValue=
											mTintParam.imax;
								}
								if(mTintParam.icurValue<mTintParam.imin){
									mTintParam.icurValue=
											mTintParam.imin;
								}
								mTintParam.icurPos=calcuPos(mTintParam);
								sbTint.setValue(mTintParam.icurValue);
							}
						}
						break;
					}
				}
				// After handling any message during a touch, setResume is called, whatever the
				// message code.
				if(mBTouched==true){
					setResume();
				}
			}
		};
		mNotifyHandler=mHandler;
	}
	
	private void setListener(){
		btnAuto.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so the click listener still fires.
				// Pause on press and resume on release or cancel bracket the click.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					setPause();
				}
				if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					setResume();
				}
				return false;
			}
		});
		
		btnAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes 1 to the auto white balance parameter. The sliders are not updated here.
				mLib.SetValue(TOUPNAM_PARA_AWB,1);
			}
		});
		
		btnDefault.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					setPause();
				}
				if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					setResume();
				}
				return false;
			}
		});
		
		btnDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On confirmation, only sliders that are currently enabled are reset to their
				// idefault, both in mLib and on screen. Rejecting does nothing.
				MainActivity.OnWarnCallback warn_close=new MainActivity.OnWarnCallback() {
					@Override
					public void onAccept() {
						if(sbTemp.isEnabled()){
							mLib.SetValue(TOUPNAM_PARA_TEMP,mTempParam.idefault);
							sbTemp.setValue(mTempParam.idefault);
						}
						if(sbTint.isEnabled()){
							mLib.SetValue(TOUPNAM_PARA_TINT,mTintParam.idefault);
							sbTint.setValue(mTintParam.idefault);
						}
					}
					
					@Override
					public void onReject() {
					}
				};
				MainActivity.Alert2(v.getContext(),
						getResources().getString(R.string.str_warn),
						v.getResources().getString(R.string.str_alert_reset),
						v.getResources().getString(R.string.str_btn_confirm),
						null,warn_close);
			}
		});
	}
	
	@Override
	public void onSeekbarChange(int key, int value) {
		super.onSeekbarChange(key, value);
		// Values are taken only while mBTouched is set and a handler exists. The stored value
		// reaches mLib later, when the handler processes 1384 or 1385, and only if mBTouched is
		// still set then.
		if(PopPanel.mBTouched==true && mHandler!=null) {
			switch (key){
				case TOUPNAM_PARA_TEMP:{
					mTempParam.icurValue =value;
					mTempParam.icurPos=calcuPos(mTempParam);
					
					mHandler.sendEmptyMessage(1384);
					break;
				}
				case TOUPNAM_PARA_TINT:{
					mTintParam.icurValue=value;
					mTintParam.icurPos = calcuPos(mTintParam);
					mHandler.sendEmptyMessage(1385);
					break;
				}
			}
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing the panel again reloads the parameters and installs a new handler. Hiding it
		// clears mNotifyHandler but keeps mHandler, so slider messages can still be posted.
		if(hidden==false){
			this.init();
			this.setHandler();
		}else{
			mNotifyHandler=null;
		}
	}
	
	@Override
	public void onLanguageChanges() {
		super.onLanguageChanges();
		sbTemp.onLanguageChanges();
		sbTint.onLanguageChanges();
	}
}
