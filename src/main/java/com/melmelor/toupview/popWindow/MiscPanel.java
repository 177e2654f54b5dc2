/*
 * Runs the image-tuning pop-up panel, which has a sharpness slider, a denoise slider and a reset
 * button, each synced with values read and written through the inherited mLib. A slider drag
 * reaches onSeekbarChange, which stores the value in the shared parameter object and posts a
 * message to the panel's Handler. While mBTouched is set, the handler writes that value to mLib.
 * Otherwise it copies a value from the message bundle, clamped to range, onto the slider when the
 * NOTIFY flag is set. Each slider and the reset only act on a parameter whose bisAble flag is set.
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

public class MiscPanel extends PopPanel {
    /**
     * Root view inflated in onCreateView; the reset button and both sliders are looked up inside
     * it.
     */
    private View panelMisc=null;

    private ImageButton btnDefault=null;
    private PanelSeekbar sbSharpness=null;
    private PanelSeekbar sbDenoise=null;

    /**
     * Recreated by setHandler whenever the panel is shown; onSeekbarChange posts to it only while
     * it is non-null.
     */
    private Handler mHandler=null;
    //>创建界面
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        panelMisc=inflater.inflate(R.layout.panel_misc,container,false);

        btnDefault=panelMisc.findViewById(R.id.default_misc);
        sbSharpness=panelMisc.findViewById(R.id.sb_sharpness);
        sbDenoise=panelMisc.findViewById(R.id.sb_denoise);

        // init needs the views found above; setHandler then publishes the handler as
        // mNotifyHandler, before the listeners are attached.
        init();
        setHandler();
        setListener();
        return panelMisc;
    }

    @Override
    public void init() {
        // Attaching the panel and setting the key lets onSeekbarChange tell which slider moved.
        sbSharpness.attach(this);
        sbSharpness.setKey(TOUPNAM_PARA_SHARPNESS); //锐度

        sbDenoise.attach(this);
        sbDenoise.setKey(TOUPNAM_PARA_DENOISE); //降噪
        if(isPlaying()){
            // A slider stays disabled when its parameter has bisAble false, and its range and
            // value are then not read from mLib.
            sbSharpness.setEnabled(mSharpnessParam.bisAble);
            sbDenoise.setEnabled(mDenoiseParam.bisAble);
            if(mSharpnessParam.bisAble){
                // Refreshes limits and current value from mLib and derives icurPos from the value
                // with calcuPos.
                mSharpnessParam = mLib.getParam(TOUPNAM_PARA_SHARPNESS);
                mSharpnessParam.icurPos = calcuPos(mSharpnessParam);
                sbSharpness.setMinValue(mSharpnessParam.imin);
                sbSharpness.setMaxValue(mSharpnessParam.imax);
                sbSharpness.setValue(mSharpnessParam.icurValue);
            }
            if(mDenoiseParam.bisAble){
                mDenoiseParam = mLib.getParam(TOUPNAM_PARA_DENOISE);
                mDenoiseParam.icurPos = calcuPos(mDenoiseParam);
                sbDenoise.setValue(mDenoiseParam.icurValue);
                sbDenoise.setMaxValue(mDenoiseParam.imax);
                sbDenoise.setMinValue(mDenoiseParam.imin);
            }
            // The reset button is usable if at least one of the two parameters is available.
            btnDefault.setEnabled(mSharpnessParam.bisAble||mDenoiseParam.bisAble);
        }
        else{
            // With nothing playing, all three controls are disabled.
            sbSharpness.setEnabled(false);
            sbDenoise.setEnabled(false);
            btnDefault.setEnabled(false);
        }
    }
    private void setHandler(){
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data=msg.getData();
                switch(msg.what){
                    case 1405: //锐度变化
                        // mBTouched set means a user drag: write the value that onSeekbarChange
                        // stored. Otherwise this is a notification, applied only when NOTIFY is
                        // true.
                        if(mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_SHARPNESS, mSharpnessParam.icurValue);
                        }
                        else {
                            if (data.getBoolean("NOTIFY")) {
                                mSharpnessParam.icurValue = data.getInt("DATA");
                                // Clamps into range before display; for example, DATA -3 with imin
                                // 0 and imax 100 becomes 0, and icurPos is then recomputed from
                                // it.
                                if(mSharpnessParam.icurValue>mSharpnessParam.imax)
                                    mSharpnessParam.icurValue = mSharpnessParam.imax;
                                if(mSharpnessParam.icurValue<mSharpnessParam.imin)
                                    mSharpnessParam.icurValue = mSharpnessParam.imin;
                                mSharpnessParam.icurPos = calcuPos(mSharpnessParam);
                                sbSharpness.setValue(mSharpnessParam.icurValue);
                            }
                        }
                        break;
                    case 1406: //降噪变化
                        if(mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_DENOISE, mDenoiseParam.icurValue);
                        }
                        else{
                            if(data.getBoolean("NOTIFY")){
                                mDenoiseParam.icurValue = data.getInt("DATA");
                                if(mDenoiseParam.icurValue>mDenoiseParam.imax)
                                    mDenoiseParam.icurValue = mDenoiseParam.imax;
                                if(mDenoiseParam.icurValue<mDenoiseParam.imin)
                                    mDenoiseParam.icurValue = mDenoiseParam.imin;
                                mDenoiseParam.icurPos = calcuPos(mDenoiseParam);
                                sbDenoise.setValue(mDenoiseParam.icurValue);
                            }
                        }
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
    private void setListener(){

        // setPause on press and setResume on release or cancel; returning false keeps the click
        // listener below working.
        btnDefault.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_DOWN){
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
                // Runs only after the user confirms the warning dialog; onReject does nothing.
                MainActivity.OnWarnCallback cb = new MainActivity.OnWarnCallback() {
                    @Override
                    public void onAccept() {
                        //恢复锐度、降噪等级初始值
                        if(sbSharpness.isEnabled()){
                            mLib.SetValue(TOUPNAM_PARA_SHARPNESS,mSharpnessParam.idefault);
                            sbSharpness.setValue(mSharpnessParam.idefault);
                        }
                        // Only sliders that are currently enabled are reset, so a parameter that
                        // is unavailable is never written.
                        if(sbDenoise.isEnabled()){
                            mLib.SetValue(TOUPNAM_PARA_DENOISE,mDenoiseParam.idefault);
                            sbDenoise.setValue(mDenoiseParam.idefault);
                        }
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
                case TOUPNAM_PARA_SHARPNESS:
                    mSharpnessParam.icurValue = value;
                    mSharpnessParam.icurPos = calcuPos(mSharpnessParam);
                    // The empty message has no NOTIFY flag; the handler's touched branch sends the
                    // stored value to mLib.
                    mHandler.sendEmptyMessage(1405);
                    break;
                case TOUPNAM_PARA_DENOISE:
                    mDenoiseParam.icurValue = value;
                    mDenoiseParam.icurPos = calcuPos(mDenoiseParam);
                    mHandler.sendEmptyMessage(1406);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On show, reloads values and republishes a fresh handler; on hide, clears mNotifyHandler.
        if(!hidden) {
            init();
            setHandler();
        }
        else{
            mNotifyHandler=null;
        }
    }

    @Override
    public void onLanguageChanges() {
        super.onLanguageChanges();
        sbDenoise.onLanguageChanges();
        sbSharpness.onLanguageChanges();
    }
}
