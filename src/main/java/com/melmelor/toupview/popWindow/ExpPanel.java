/*
 * Builds the exposure panel: an exposure-target slider, an exposure-time slider, a gain slider, an
 * auto toggle and a reset-to-default button, all tied to values in mLib. When a stream is playing,
 * init reads auto mode and each parameter's range and current value into the sliders; otherwise
 * every control is disabled. A slider change made while mBTouched is set is stored in the matching
 * param object and posted to mHandler, which writes it to mLib on the handler's thread. Updates
 * from elsewhere reach the same handler through mNotifyHandler as bundles with NOTIFY and DATA,
 * and are clamped and shown. onCreateView runs init before setHandler, and hiding the panel
 * detaches mNotifyHandler.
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

public class ExpPanel extends PopPanel {
    private Handler mHandler;
    private PanelSeekbar sbExptarget = null;
    private PanelSeekbar sbExptime = null;
    private PanelSeekbar sbExpgain = null;
    private ImageButton btnAuto = null;
    private ImageButton btnDefault = null;

    @Override
    public @Nullable
    View onCreateView(
        LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.panel_exp, container, false);
        sbExptarget = v.findViewById(R.id.sb_exposure);
        sbExptime = v.findViewById(R.id.sb_exptime);
        sbExpgain = v.findViewById(R.id.sb_gain);
        btnAuto = v.findViewById(R.id.auto_exp);
        btnDefault = v.findViewById(R.id.default_exp);
        init();
        setHandler();
        setListener();
        return v;
    }

    @Override
    public void init() {
        // keys: 3 = exposure target, 1 = exposure time, 2 = gain
        sbExptarget.attach(this);
        sbExptarget.setKey(TOUPNAM_PARA_AEXPOTARGET);
        sbExptime.attach(this);
        sbExptime.setKey(TOUPNAM_PARA_EXPOTIME);
        sbExptime.showmode(PanelSeekbar.SHOW_TIME);
        sbExpgain.attach(this);
        sbExpgain.setKey(TOUPNAM_PARA_AGAIN);

        if (isPlaying()) {
            // 11 = auto exposure
            int nval = mLib.GetValue(TOUPNAM_PARA_AEXPO);
            // Auto mode counts as on only when the value is exactly 1; any other value is treated
            // as manual.
            mBAutoExp = (nval == 1);
            // Auto mode enables only the target slider, and manual mode enables only time and
            // gain, so exactly one group is adjustable.
            sbExptarget.setEnabled(mBAutoExp);
            sbExptime.setEnabled(!mBAutoExp);
            sbExpgain.setEnabled(!mBAutoExp);
            btnAuto.setActivated(mBAutoExp);
            btnAuto.setEnabled(true);
            btnDefault.setEnabled(true);
            // The param is fetched again only when the held one is flagged able; the fresh range
            // and value then go to the slider, and icurPos is recomputed so it matches the new
            // value.
            if (mTargetParam.bisAble) {
                mTargetParam = mLib.getParam(TOUPNAM_PARA_AEXPOTARGET);
                mTargetParam.icurPos = calcuPos(mTargetParam);
                sbExptarget.setMinValue(mTargetParam.imin);
                sbExptarget.setMaxValue(mTargetParam.imax);
                sbExptarget.setValue(mTargetParam.icurValue);
            }
            if (mExptimeParam.bisAble) {
                mExptimeParam = mLib.getParam(TOUPNAM_PARA_EXPOTIME);
                mExptimeParam.icurPos = calcuPos(mExptimeParam);
                sbExptime.setMaxValue(mExptimeParam.imax);
                sbExptime.setMinValue(mExptimeParam.imin);
                sbExptime.setValue(mExptimeParam.icurValue);
            }
            if (mGainParam.bisAble) {
                mGainParam = mLib.getParam(TOUPNAM_PARA_AGAIN);
                mGainParam.icurPos = calcuPos(mGainParam);
                sbExpgain.setMaxValue(mGainParam.imax);
                sbExpgain.setMinValue(mGainParam.imin);
                sbExpgain.setValue(mGainParam.icurValue);
            }
        } else {
            btnAuto.setEnabled(false);
            sbExptarget.setEnabled(false);
            sbExptime.setEnabled(false);
            sbExpgain.setEnabled(false);
            btnDefault.setEnabled(false);
        }
    }

    private void setHandler() {
        // One handler serves three slider messages, which all follow the same pattern, plus the
        // auto-state and reset messages.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle b = msg.getData();
                switch (msg.what) {
                    default:
                        break;
                    case 1386:
                        // While touched, the message came from onSeekbarChange with no data, and
                        // icurValue already holds the new value, so it is only pushed to mLib.
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_AEXPOTARGET, mTargetParam.icurValue);
                            break;
                        }
                        // A message sent without data has an empty Bundle, so NOTIFY reads false
                        // and the message is ignored. Incoming DATA is clamped to [imin, imax]:
                        // with imin 16, imax 235 and DATA 300, the slider shows 235.
                        if (b.getBoolean("NOTIFY")) {
                            mTargetParam.icurValue = b.getInt("DATA");
                            if (mTargetParam.icurValue > mTargetParam.imax)
                                mTargetParam.icurValue = mTargetParam.imax;
                            if (mTargetParam.icurValue < mTargetParam.imin)
                                mTargetParam.icurValue = mTargetParam.imin;
                            mTargetParam.icurPos = calcuPos(mTargetParam);
                            sbExptarget.setValue(mTargetParam.icurValue);
                        }
                        break;
                    case 1387:
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_EXPOTIME, mExptimeParam.icurValue);
                            break;
                        }
                        // Same clamp-and-show path as the target case, applied to exposure time.
                        if (b.getBoolean("NOTIFY")) {
                            mExptimeParam.icurValue = b.getInt("DATA");
                            if (mExptimeParam.icurValue > mExptimeParam.imax)
                                mExptimeParam.icurValue = mExptimeParam.imax;
                            if (mExptimeParam.icurValue < mExptimeParam.imin)
                                mExptimeParam.icurValue = mExptimeParam.imin;
                            mExptimeParam.icurPos = calcuPos(mExptimeParam);
                            sbExptime.setValue(mExptimeParam.icurValue);
                        }
                        break;
                    case 1388:
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_AGAIN, mGainParam.icurValue);
                            break;
                        }
                        // Same clamp-and-show path as the target case, applied to gain.
                        if (b.getBoolean("NOTIFY")) {
                            mGainParam.icurValue = b.getInt("DATA");
                            if (mGainParam.icurValue > mGainParam.imax)
                                mGainParam.icurValue = mGainParam.imax;
                            if (mGainParam.icurValue < mGainParam.imin)
                                mGainParam.icurValue = mGainParam.imin;
                            mGainParam.icurPos = calcuPos(mGainParam);
                            sbExpgain.setValue(mGainParam.icurValue);
                        }
                        break;
                    case 1398:
                        // auto exposure state changed
                        if (b.getBoolean("NOTIFY")) {
                            // The bundle's values are not read here; the current mBAutoExp is
                            // reapplied, so that flag has to be updated before this message is
                            // sent.
                            btnAuto.setActivated(mBAutoExp);
                            sbExptarget.setEnabled(mBAutoExp);
                            sbExptime.setEnabled(!mBAutoExp);
                            sbExpgain.setEnabled(!mBAutoExp);
                        }
                        break;
                    case 1394:
                        // reset to defaults
                        sbExptarget.setValue(mTargetParam.idefault);
                        sbExptime.setValue(mExptimeParam.idefault);
                        sbExpgain.setValue(mGainParam.idefault);
                        break;
                }
                // Any message handled while touched ends with setResume, pairing with the pause
                // taken when the touch began.
                if (mBTouched)
                    setResume();
            }
        };
        // Publishing the handler lets notifications reach this panel; onHiddenChanged sets it back
        // to null.
        mNotifyHandler = mHandler;
    }

    private void setListener() {
        btnAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's activated state is the source of truth: it is flipped first, then
                // copied into mBAutoExp and sent to mLib as 1 or 0.
                btnAuto.setActivated(!btnAuto.isActivated());
                mBAutoExp = btnAuto.isActivated();
                mLib.SetValue(TOUPNAM_PARA_AEXPO, mBAutoExp ? 1 : 0);
                sbExptarget.setEnabled(mBAutoExp);
                sbExptime.setEnabled(!mBAutoExp);
                sbExpgain.setEnabled(!mBAutoExp);
            }
        });
        btnDefault.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Pause on press and resume on release or cancel. Returning false leaves the event
                // unconsumed, so the click listener below still fires.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    setPause();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                    setResume();
                return false;
            }
        });
        btnDefault.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              // Defaults are applied only if the user confirms the
                                              // dialog. Each parameter is written to mLib before
                                              // its slider moves, and rejecting changes nothing.
                                              MainActivity.OnWarnCallback mWarnCallback = new MainActivity.OnWarnCallback() {
                                                  @Override
                                                  public void onAccept() {
                                                      mLib.SetValue(TOUPNAM_PARA_AEXPOTARGET, mTargetParam.idefault);
                                                      sbExptarget.setValue(mTargetParam.idefault);
                                                      mLib.SetValue(TOUPNAM_PARA_EXPOTIME, mExptimeParam.idefault);
                                                      sbExptime.setValue(mExptimeParam.idefault);
                                                      mLib.SetValue(TOUPNAM_PARA_AGAIN, mGainParam.idefault);
                                                      sbExpgain.setValue(mGainParam.idefault);
                                                  }

                                                  @Override
                                                  public void onReject() {

                                                  }
                                              };
                                              MainActivity.Alert2(view.getContext(), getResources().getString(R.string.str_warn),
                                                      view.getResources().getString(R.string.str_alert_reset),
                                                      view.getResources().getString(R.string.str_btn_confirm),
                                                      null, mWarnCallback);
                                          }
                                      }
        );
    }

    @Override
    public void onSeekbarChange(int iKey, int iValue) {
        super.onSeekbarChange(iKey, iValue);
        // Changes made while mBTouched is false, or before setHandler has run, are not written
        // back. Keys other than the three shown are ignored.
        if (mBTouched && mHandler != null) {
            switch (iKey) {
                case TOUPNAM_PARA_AEXPOTARGET:
                    mTargetParam.icurValue = iValue;
                    mTargetParam.icurPos = calcuPos(mTargetParam);
                    // The write to mLib is deferred to the handler's thread; icurValue and icurPos
                    // are updated first so the handler reads the new value.
                    mHandler.sendEmptyMessage(1386);
                    break;
                case TOUPNAM_PARA_EXPOTIME:
                    mExptimeParam.icurValue = iValue;
                    mExptimeParam.icurPos = calcuPos(mExptimeParam);
                    mHandler.sendEmptyMessage(1387);
                    break;
                case TOUPNAM_PARA_AGAIN:
                    mGainParam.icurValue = iValue;
                    mGainParam.icurPos = calcuPos(mGainParam);
                    mHandler.sendEmptyMessage(1388);
                    break;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, values are re-read and a new handler is created. When hidden, nulling
        // mNotifyHandler stops notifications from updating hidden views.
        if (!hidden) {
            init();
            setHandler();
        } else {
            mNotifyHandler = null;
        }
    }

    @Override
    public void onLanguageChanges() {
        super.onLanguageChanges();
        // Each slider refreshes its own text for the new language.
        sbExpgain.onLanguageChanges();
        sbExptarget.onLanguageChanges();
        sbExptime.onLanguageChanges();
    }
}
