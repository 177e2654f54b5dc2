/*
 * Shows three sliders for red, green and blue white-balance gain and two buttons: one writes 1 to
 * TOUPNAM_PARA_AWB, the other resets the gains to their defaults after a confirmation dialog.
 * onCreateView binds the views, then init reads each gain's range and current value from mLib.
 * setHandler installs a Handler and publishes it as mNotifyHandler, and setListener wires the
 * buttons. A slider move goes through onSeekbarChange, which stores the value and posts message
 * 1407, 1408 or 1409. The handler then writes that gain to mLib while mBTouched is set, or
 * otherwise applies a notified value to the slider.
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

public class RGBWBPanel extends PopPanel {

    private View panelRgbwb = null;
    private ImageButton btnWb = null;
    private ImageButton btnDefault = null;
    private PanelSeekbar sbWbr = null;
    private PanelSeekbar sbWbg = null;
    private PanelSeekbar sbWbb = null;

    private Handler mHandler=null;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters here: init needs the seekbars found, setListener needs the buttons,
        // and setHandler must run before any drag, because onSeekbarChange posts nothing while
        // mHandler is null.
        panelRgbwb = inflater.inflate(R.layout.panel_rgbwb, container, false);
        btnWb = panelRgbwb.findViewById(R.id.push_rgbwb);
        btnDefault = panelRgbwb.findViewById(R.id.default_rgbwb);
        sbWbr = panelRgbwb.findViewById(R.id.sb_wbr);
        sbWbg = panelRgbwb.findViewById(R.id.sb_wbg);
        sbWbb = panelRgbwb.findViewById(R.id.sb_wbb);
        init();
        setHandler();
        setListener();
        return panelRgbwb;
    }

    @Override
    public void init() {
        // Each slider is attached to this panel and tagged with its parameter key, and that key is
        // what onSeekbarChange receives to tell the three channels apart.
        sbWbr.attach(this);
        sbWbr.setKey(TOUPNAM_PARA_WBREDGAIN);
        sbWbg.attach(this);
        sbWbg.setKey(TOUPNAM_PARA_WBGREENGAIN);
        sbWbb.attach(this);
        sbWbb.setKey(TOUPNAM_PARA_WBBLUEGAIN);

        // When isPlaying is false, every slider and both buttons are disabled, so no gain or AWB
        // write can start from this panel.
        if (isPlaying()) {
            // Enablement follows the bisAble flags the panel already holds, before the refresh
            // below; a channel whose flag is false keeps its old range and value.
            sbWbr.setEnabled(mWbrParam.bisAble);
            sbWbg.setEnabled(mWbgParam.bisAble);
            sbWbb.setEnabled(mWbbParam.bisAble);
            if (mWbrParam.bisAble) {
                //获取当前
                mWbrParam = mLib.getParam(TOUPNAM_PARA_WBREDGAIN);
                mWbrParam = mLib.getParam(TOUPNAM_PARA_WBREDGAIN);
                sbWbr.setMaxValue(mWbrParam.imax);
                sbWbr.setMinValue(mWbrParam.imin);
                // icurPos is recomputed from the freshly read parameter so the stored position
                // matches the value handed to the slider.
                mWbrParam.icurPos = calcuPos(mWbrParam);
                sbWbr.setValue(mWbrParam.icurValue);
            }
            if (mWbgParam.bisAble) {
                //获取参数
                mWbgParam = mLib.getParam(TOUPNAM_PARA_WBGREENGAIN);
                mWbgParam = mLib.getParam(TOUPNAM_PARA_WBGREENGAIN);
                sbWbg.setMaxValue(mWbgParam.imax);
                sbWbg.setMinValue(mWbgParam.imin);
                mWbgParam.icurPos = calcuPos(mWbgParam);
                sbWbg.setValue(mWbgParam.icurValue);
            }
            if (mWbbParam.bisAble) {
                //获取参数
                mWbbParam = mLib.getParam(TOUPNAM_PARA_WBBLUEGAIN);
                mWbbParam = mLib.getParam(TOUPNAM_PARA_WBBLUEGAIN);
                sbWbb.setMaxValue(mWbbParam.imax);
                sbWbb.setMinValue(mWbbParam.imin);
                mWbbParam.icurPos = calcuPos(mWbbParam);
                sbWbb.setValue(mWbbParam.icurValue);
            }
            btnWb.setEnabled(true);
            btnDefault.setEnabled(true);
        } else {
            sbWbr.setEnabled(false);
            sbWbg.setEnabled(false);
            sbWbb.setEnabled(false);
            btnWb.setEnabled(false);
            btnDefault.setEnabled(false);
        }
    }


    private void setHandler() {
        // A Handler built with no arguments runs handleMessage on the thread that created it. Drag
        // messages are empty; messages arriving through mNotifyHandler are read for a NOTIFY flag
        // and a DATA int.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle bundle = msg.getData();
                switch (msg.what) {
                    case 1407:
                        // While mBTouched is set, the message is treated as coming from a drag,
                        // and the value onSeekbarChange already stored is written to mLib.
                        // Otherwise it counts as a notification and is applied only when NOTIFY is
                        // true.
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_WBREDGAIN, mWbrParam.icurValue);
                        } else {
                            if (bundle.getBoolean("NOTIFY")) {
                                mWbrParam.icurValue = bundle.getInt("DATA");
                                // The incoming value is clamped to the parameter's range before
                                // the slider sees it; with imin 100 and imax 300, a DATA of 350
                                // becomes 300 and a DATA of 50 becomes 100.
                                if (mWbrParam.icurValue > mWbrParam.imax) {
                                    mWbrParam.icurValue = mWbrParam.imax;
                                }
                                if (mWbrParam.icurValue < mWbrParam.imin) {
                                    mWbrParam.icurValue = mWbrParam.imin;
                                }
                                mWbrParam.icurPos = calcuPos(mWbrParam);
                                sbWbr.setValue(mWbrParam.icurValue);
                            }
                        }
                        break;
                    // Green gain follows the same drag-or-notification split as red, with its own
                    // parameter and slider.
                    case 1408:
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_WBGREENGAIN, mWbgParam.icurValue);
                        } else {
                            if (bundle.getBoolean("NOTIFY")) {
                                mWbgParam.icurValue = bundle.getInt("DATA");
                                if (mWbgParam.icurValue > mWbgParam.imax) {
                                    mWbgParam.icurValue = mWbgParam.imax;
                                }
                                if (mWbgParam.icurValue < mWbgParam.imin) {
                                    mWbgParam.icurValue = mWbgParam.imin;
                                }
                                mWbgParam.icurPos = calcuPos(mWbgParam);
                                sbWbg.setValue(mWbgParam.icurValue);
                            }
                        }
                        break;
                    // Blue gain follows the same split again.
                    case 1409:
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_WBBLUEGAIN, mWbbParam.icurValue);
                        } else {
                            if (bundle.getBoolean("NOTIFY")) {
                                mWbbParam.icurValue = bundle.getInt("DATA");
                                if (mWbbParam.icurValue > mWbbParam.imax) {
                                    mWbbParam.icurValue = mWbbParam.imax;
                                }
                                if (mWbbParam.icurValue < mWbbParam.imin) {
                                    mWbbParam.icurValue = mWbbParam.imin;
                                }
                                mWbbParam.icurPos = calcuPos(mWbbParam);
                                sbWbb.setValue(mWbbParam.icurValue);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Only drag-driven handling calls setResume; notifications handled while mBTouched
                // is clear leave that state alone.
                if (mBTouched) {
                    setResume();
                }
            }
            ;
        };
        // Publishing the handler as mNotifyHandler is what routes notifications to this panel. It
        // is replaced on every setHandler call and set to null when the panel is hidden.
        mNotifyHandler = mHandler;
    }

    private void setListener() {

        // setPause on press and setResume on release or cancel bracket the button press. Returning
        // false leaves the event unconsumed, so the click listener still runs.
        btnWb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    setPause();
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                    setResume();
                }
                return false;
            }
        });
        btnWb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sliders are not refreshed here; any gain change after this write reaches
                // them only through notification messages.
                mLib.SetValue(TOUPNAM_PARA_AWB, 1);
            }
        });

        btnDefault.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    setPause();
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                    setResume();
                }
                return false;
            }
        });
        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset runs only from onAccept, and onReject does nothing. Only sliders that
                // are currently enabled have their parameter written back to its idefault.
                MainActivity.OnWarnCallback callback = new MainActivity.OnWarnCallback() {
                    @Override
                    public void onAccept() {
                        if (sbWbr.isEnabled()) {
                            mLib.SetValue(TOUPNAM_PARA_WBREDGAIN, mWbrParam.idefault);
                            sbWbr.setValue(mWbrParam.icurValue);
                        }
                        if (sbWbg.isEnabled()) {
                            mLib.SetValue(TOUPNAM_PARA_WBGREENGAIN, mWbgParam.idefault);
                            sbWbg.setValue(mWbgParam.icurValue);
                        }
                        if (sbWbb.isEnabled()) {
                            mLib.SetValue(TOUPNAM_PARA_WBBLUEGAIN, mWbbParam.idefault);
                            sbWbb.setValue(mWbbParam.icurValue);
                        }
                    }

                    @Override
                    public void onReject() {

                    }
                };
                // Shows a dialog with the warning title, the reset message, a confirm label and
                // null for the remaining text argument; the chosen button decides which callback
                // runs.
                MainActivity.Alert2(view.getContext(), getResources().getString(R.string.str_warn),
                        view.getResources().getString(R.string.str_alert_reset),
                        view.getResources().getString(R.string.str_btn_confirm),
                        null, callback);
            }
        });
    }


    @Override
    public void onSeekbarChange(int key, int pos) {
        // The base handler runs first. After that, only while mBTouched is set and a handler
        // exists does the value get stored and a channel message posted, so the mLib write itself
        // happens in handleMessage. A key other than the three gains does nothing.
        super.onSeekbarChange(key, pos);
        if (mBTouched) {
            if (mHandler != null) {
                switch (key) {
                    case TOUPNAM_PARA_WBREDGAIN:
                        mWbrParam.icurValue = pos;
                        mWbrParam.icurPos = calcuPos(mWbrParam);
                        mHandler.sendEmptyMessage(1407);
                        break;
                    case TOUPNAM_PARA_WBGREENGAIN:
                        mWbgParam.icurValue = pos;
                        mWbgParam.icurPos = calcuPos(mWbgParam);
                        mHandler.sendEmptyMessage(1408);
                        break;
                    case TOUPNAM_PARA_WBBLUEGAIN:
                        mWbbParam.icurValue = pos;
                        mWbbParam.icurPos = calcuPos(mWbbParam);
                        mHandler.sendEmptyMessage(1409);
                        break;
                }
            }
        }
    }

    @Override
    public void onLanguageChanges() {
        // Forwards the language change to each slider so their texts update.
        sbWbb.onLanguageChanges();
        sbWbg.onLanguageChanges();
        sbWbr.onLanguageChanges();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the panel again rereads every parameter and installs a fresh handler. Hiding it
        // clears mNotifyHandler so notifications stop reaching the panel, while mHandler keeps its
        // old instance.
        super.onHiddenChanged(hidden);
        if(!hidden){
            init();
            setHandler();
        }else{
            mNotifyHandler= null;
        }
    }
}
