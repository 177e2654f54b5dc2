/*
 * Runs the low-light exposure pop-up panel, keeping its auto-exposure, low-light compensation,
 * reset, exposure-time and gain controls in step with the values read and written through the
 * inherited mLib. A slider drag reaches onSeekbarChange, which stores the value in the shared
 * parameter object and posts a message to the panel's Handler. While mBTouched is set, the handler
 * writes that value to mLib. Otherwise it copies a value from the message bundle onto the slider,
 * clamped to range, but only when the bundle's NOTIFY flag is set. The handler is also published
 * as mNotifyHandler. Each time the panel is shown again, onHiddenChanged repeats init and
 * setHandler.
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

public class LLExpPanel extends PopPanel {
    /**
     * Root view inflated in onCreateView and returned to the fragment host; every control below is
     * looked up inside it.
     */
    private View panelLlex=null;

    private ImageButton btnDefault=null;
    private ImageButton btnAuto=null;
    private ImageButton btnCompensation=null;
    private PanelSeekbar sbExptime=null;
    private PanelSeekbar sbExpgain=null;

    /**
     * Created by setHandler and replaced each time the panel is shown; onSeekbarChange posts to it
     * only while it is non-null.
     */
    private Handler mHandler=null;

    //>创建界面
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        panelLlex=inflater.inflate(R.layout.panel_llexp,container,false);

        btnAuto=panelLlex.findViewById(R.id.auto_llex);
        btnDefault=panelLlex.findViewById(R.id.default_llex);
        btnCompensation=panelLlex.findViewById(R.id.conpensation_llex);
        sbExptime=panelLlex.findViewById(R.id.sb_llextime);
        sbExpgain=panelLlex.findViewById(R.id.sb_llexgain);

        // init needs the views found above; setHandler then creates the handler that
        // onSeekbarChange posts to and publishes it as mNotifyHandler.
        init();
        setHandler();
        setListenr();
        return panelLlex;
    }
    //>初始化
    @Override
    public void init(){
        // Each slider is attached to this panel and given the parameter key that onSeekbarChange
        // switches on to tell the two sliders apart.
        sbExpgain.attach(this);
        sbExpgain.setKey(TOUPNAM_PARA_AGAIN); //增益
        sbExptime.attach(this);
        sbExptime.setKey(TOUPNAM_PARA_EXPOTIME); //曝光时间
        sbExptime.showmode(PanelSeekbar.SHOW_TIME);
        if(isPlaying()){
            // Auto exposure counts as on only when mLib reports exactly 1. While it is on,
            // compensation can be toggled and both manual sliders are disabled; when it is off,
            // the reverse holds.
            mBAutoExp = (mLib.GetValue(TOUPNAM_PARA_AEXPO)==1); //自动曝光
            btnAuto.setActivated(mBAutoExp);
            btnAuto.setEnabled(true);
            btnDefault.setEnabled(true);
            btnCompensation.setEnabled(mBAutoExp);
            btnCompensation.setActivated(mBLowLight);
            sbExptime.setEnabled(!mBAutoExp);
            sbExpgain.setEnabled(!mBAutoExp);

            // Re-reads the range and current value from mLib so the slider limits match the
            // device, and derives icurPos from the new value with calcuPos.
            if(mExptimeParam.bisAble){
                mExptimeParam = mLib.getParam(TOUPNAM_PARA_EXPOTIME);
                mExptimeParam.icurPos = calcuPos(mExptimeParam);
                sbExptime.setMaxValue(mExptimeParam.imax);
                sbExptime.setMinValue(mExptimeParam.imin);
                sbExptime.setValue(mExptimeParam.icurValue);

            }
            if(mGainParam.bisAble) {
                mGainParam = mLib.getParam(TOUPNAM_PARA_AGAIN);
                mGainParam.icurPos = calcuPos(mGainParam);
                sbExpgain.setMaxValue(mGainParam.imax);
                sbExpgain.setMinValue(mGainParam.imin);
                sbExpgain.setValue(mGainParam.icurValue);
            }
        }
        else{
            // With nothing playing, every control is disabled and no values are read from mLib.
            btnAuto.setEnabled(false);
            btnDefault.setEnabled(false);
            btnCompensation.setEnabled(false);
            sbExpgain.setEnabled(false);
            sbExptime.setEnabled(false);
        }

    }
    private void setHandler(){
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data=msg.getData();
                switch(msg.what){
                    case 1387: //曝光时间变化
                        // mBTouched set means the user is dragging: send the value that
                        // onSeekbarChange already stored. Otherwise the message is a notification,
                        // and its DATA value is applied only if NOTIFY is true.
                        if(mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_EXPOTIME, mExptimeParam.icurValue);
                        }
                        else{
                            if(data.getBoolean("NOTIFY")){
                                mExptimeParam.icurValue = data.getInt("DATA");
                                // Clamps the notified value into range before showing it; for
                                // example, DATA 5000 with imin 10 and imax 2000 becomes 2000, and
                                // icurPos is then recomputed from 2000.
                                if(mExptimeParam.icurValue>mExptimeParam.imax)
                                    mExptimeParam.icurValue = mExptimeParam.imax;
                                if(mExptimeParam.icurValue<mExptimeParam.imin)
                                    mExptimeParam.icurValue = mExptimeParam.imin;
                                mExptimeParam.icurPos = calcuPos(mExptimeParam);
                                sbExptime.setValue(mExptimeParam.icurValue);
                            }
                        }
                        break;
                    case 1388: //增益变化
                        if(mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_AGAIN, mGainParam.icurValue);
                        }
                        else{
                            if(data.getBoolean("NOTIFY")){
                                mGainParam.icurValue = data.getInt("DATA");
                                if(mGainParam.icurValue>mGainParam.imax)
                                    mGainParam.icurValue = mGainParam.imax;
                                if(mGainParam.icurValue<mGainParam.imin)
                                    mGainParam.icurValue = mGainParam.imin;

                                mGainParam.icurPos = calcuPos(mGainParam);
                                sbExpgain.setValue(mGainParam.icurValue);
                            }
                        }
                        break;
                    case 1398: //自动曝光状态变化
                        // Only reflects mBAutoExp and mBLowLight as they already stand; this
                        // handler itself never changes either field.
                        if(data.getBoolean("NOTIFY")){
                            btnAuto.setActivated(mBAutoExp);
                            btnCompensation.setEnabled(mBAutoExp);
                            sbExpgain.setEnabled(!mBAutoExp);
                            sbExptime.setEnabled(!mBAutoExp);
                        }
                        break;
                    case 1404: //低照度补偿状态变化
                        if(data.getBoolean("NOTIFY")){
                            btnCompensation.setActivated(mBLowLight);
                        }
                        break;
                    case 1394: //曝光参数变化
                        // Refreshes both sliders from the stored parameter values without checking
                        // NOTIFY.
                        sbExptime.setValue(mExptimeParam.icurValue);
                        sbExpgain.setValue(mGainParam.icurValue);
                        break;
                    default:
                        break;

                }
                // After any message handled during a drag, setResume is called, pairing with the
                // setPause from the reset button's touch listener.
                if(mBTouched){
                    setResume();
                }
            }
        };
        mNotifyHandler=mHandler;
    }
    private void setListenr(){
        btnAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activated state is flipped first, and the new state decides what is written:
                // switching off to on writes 1 for TOUPNAM_PARA_AEXPO, enables compensation and
                // disables both sliders.
                btnAuto.setActivated(!btnAuto.isActivated());

                if(btnAuto.isActivated())
                    mLib.SetValue(TOUPNAM_PARA_AEXPO,1);
                else
                    mLib.SetValue(TOUPNAM_PARA_AEXPO,0);
                mBAutoExp = btnAuto.isActivated();

                btnCompensation.setEnabled(mBAutoExp);
                sbExptime.setEnabled(!mBAutoExp);
                sbExpgain.setEnabled(!mBAutoExp);
            }
        });

        btnCompensation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCompensation.setActivated(!btnCompensation.isActivated());
                // Writes 1 when the button ends up activated and 0 otherwise.
                mLib.SetValue(TOUPNAM_PARA_LOWLIGHTCOMPENSATION,btnCompensation.isActivated()?1:0);

            }
        });

        btnDefault.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Calls setPause on press and setResume on release or cancel; returning false
                // leaves the event unconsumed, so the click listener below still fires.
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
            public void onClick(View view) {
                // The reset takes effect only if the user accepts the warning dialog; rejecting
                // leaves every value unchanged.
                MainActivity.OnWarnCallback cb = new MainActivity.OnWarnCallback() {
                    @Override
                    public void onAccept() {
                        //恢复曝光时间、增益的初始值
                        mLib.SetValue(TOUPNAM_PARA_EXPOTIME, mExptimeParam.idefault);
                        mLib.SetValue(TOUPNAM_PARA_AGAIN, mGainParam.idefault);

                        // Moves the sliders to the same defaults just written to mLib, so the
                        // display matches without waiting for a notification.
                        sbExpgain.setValue(mGainParam.idefault);
                        sbExptime.setValue(mExptimeParam.idefault);
                    }

                    @Override
                    public void onReject() {

                    }
                };
                String str_confirm = view.getResources().getString(R.string.str_btn_confirm);
                String str_alert = view.getResources().getString(R.string.str_alert_reset);
                MainActivity.Alert2(view.getContext(),getResources().getString(R.string.str_warn),str_alert,
                        str_confirm,null,cb);
            }
        });
    }

    @Override
    public void onSeekbarChange(int keyid, int value) {
        super.onSeekbarChange(keyid, value);
        // Only changes made while mBTouched is set are stored and forwarded; any other seekbar
        // change goes no further than the superclass call.
        if(mBTouched&&mHandler!=null) {
            switch (keyid) {
                case TOUPNAM_PARA_EXPOTIME:
                    mExptimeParam.icurValue = value;
                    mExptimeParam.icurPos = calcuPos(mExptimeParam);
                    // The empty message carries no NOTIFY flag; the handler's touched branch
                    // writes the stored value to mLib.
                    mHandler.sendEmptyMessage(1387);
                    break;
                case TOUPNAM_PARA_AGAIN:
                    mGainParam.icurValue = value;
                    mGainParam.icurPos = calcuPos(mGainParam);
                    mHandler.sendEmptyMessage(1388);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On show, re-reads the device state and publishes a fresh handler; on hide,
        // mNotifyHandler is cleared, so this panel's handler is no longer published.
        if(!hidden) {
            init();
            setHandler();
        }
        else{
            mNotifyHandler = null;
        }
    }

    @Override
    public void onLanguageChanges() {
        super.onLanguageChanges();
        sbExpgain.onLanguageChanges();
        sbExptime.onLanguageChanges();
    }
}
