/*
 * Shows horizontal and vertical flip toggles and keeps them in step with mLib and with a
 * FlipListener that flips a graphic layer. Whether the native flip keys or the local keys are read
 * and written is chosen by whether the VFLIP param reports bisAble. Each click writes the new
 * state, then calls setFlipState, which updates the checkbox and notifies the listener only when
 * that axis's state really changes. Notification messages 1413 and 1414 reapply mBHFlip or
 * mBVFlip. Because init can already record a flipped state, a listener set after onCreateView
 * misses that first change.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melmelor.toupview.R;

public class FlipPanel extends PopPanel {
    /**
     * These values are both the index passed to setFlipState and the argument given to the
     * listener.
     */
    public static final int FLIP_HORIZONTAL = 0x00;
    public static final int FLIP_VERTICAL = 0x01;
    /**
     * This is the last state told to the listener. setFlipState compares against it so the
     * listener fires only on a real change.
     */
    private boolean mVflip = false;
    /**
     * Horizontal counterpart of mVflip.
     */
    private boolean mHflip = false;
    /**
     * Recomputed on every click, so it tracks the param's current availability rather than the
     * value from init.
     */
    private boolean supportFlip = false;
    private CheckBox cbHorizontal, cbVertical;

    private ViewGroup linearHorizontal;
    private ViewGroup linearVertical;
    private  TextView textHflip;
    private TextView textVflip;

    private FlipListener m_flipListener = null;

    @Override
    public @Nullable
    View onCreateView(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.panel_flip, container, false);
        cbHorizontal = v.findViewById(R.id.cb_horizontal);
        cbVertical = v.findViewById(R.id.cb_vertical);
        linearHorizontal = v.findViewById(R.id.linear_horizontal);
        linearVertical = v.findViewById(R.id.linear_vertical);

        textHflip = v.findViewById(R.id.text_hflip);
        textVflip = v.findViewById(R.id.text_vflip);

        setListener();
        setHandler();
        init();
        return v;
    }

    @Override
    public void init() {
        if (isPlaying()) {
            // parameter 36 tells whether the native flip is available; otherwise 129/130 are used
            supportFlip = mLib.getParam(TOUPNAM_PARA_VFLIP).bisAble;
            // A value of exactly 1 means flipped on that axis.
            mBHFlip = (mLib.GetValue(supportFlip ? TOUPNAM_PARA_HFLIP : TOUPNAM_PARA_HFLIP_LOCAL) == 1);
            mBVFlip = (mLib.GetValue(supportFlip ? TOUPNAM_PARA_VFLIP : TOUPNAM_PARA_VFLIP_LOCAL) == 1);
            linearHorizontal.setEnabled(true);
            setFlipState(FLIP_HORIZONTAL, mBHFlip);
            linearVertical.setEnabled(true);
            setFlipState(FLIP_VERTICAL, mBVFlip);
        } else {
            // The checkboxes are cleared directly, bypassing setFlipState, so mHflip, mVflip and
            // the listener are left as they were.
            cbVertical.setChecked(false);
            cbHorizontal.setChecked(false);
            linearHorizontal.setEnabled(false);
            linearVertical.setEnabled(false);
        }
    }

    public void setFlipListener(FlipListener mLis) {
        m_flipListener = mLis;
    }

    public void setListener() {
        View.OnClickListener Click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click inverts the checkbox state. For example, with horizontal unchecked
                // and native flip supported, 1 goes to the native horizontal key, then
                // setFlipState(FLIP_HORIZONTAL, true) checks the box and notifies the listener if
                // mHflip was false.
                boolean bCheck = false;
                int flipIndex = FLIP_HORIZONTAL;
                switch (v.getId()) {
                    case R.id.linear_horizontal:
                        bCheck = !cbHorizontal.isChecked();
                        mBHFlip = bCheck;
                        flipIndex = FLIP_HORIZONTAL;
                        supportFlip = mLib.getParam(TOUPNAM_PARA_VFLIP).bisAble;
                        mLib.SetValue(supportFlip ? TOUPNAM_PARA_HFLIP : TOUPNAM_PARA_HFLIP_LOCAL, bCheck ? 1 : 0);
                        break;
                    case R.id.linear_vertical:
                        bCheck = !cbVertical.isChecked();
                        mBVFlip = bCheck;
                        flipIndex = FLIP_VERTICAL;
                        supportFlip = mLib.getParam(TOUPNAM_PARA_VFLIP).bisAble;
                        if (supportFlip) {
                            mLib.SetValue(TOUPNAM_PARA_VFLIP, bCheck ? 1 : 0);
                        } else {
                            mLib.SetValue(TOUPNAM_PARA_VFLIP_LOCAL, bCheck ? 1 : 0);
                        }
                        break;
                    default:
                        // Returning here keeps views other than the two rows from reaching
                        // setFlipState.
                        return;
                }
                setFlipState(flipIndex, bCheck);
            }
        };
        linearHorizontal.setOnClickListener(Click_listener);
        linearVertical.setOnClickListener(Click_listener);
    }

    public void setHandler() {
        // These messages carry no data: they reapply the current mBHFlip or mBVFlip, which must be
        // set before sending. A repeat of the current state only refreshes the checkbox.
        mNotifyHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1413:
                        setFlipState(FLIP_HORIZONTAL, mBHFlip);
                        break;
                    case 1414:
                        setFlipState(FLIP_VERTICAL, mBVFlip);
                        break;
                }
            }
        };
    }

    /**
     * index is FLIP_HORIZONTAL or FLIP_VERTICAL; any other value does nothing. The checkbox always
     * shows bFlip, but the graphic layer is flipped once for each real state change, so repeated
     * calls with the same state do not flip it again.
     */
    private void setFlipState(int index, boolean bFlip) {
        switch (index) {
            case FLIP_HORIZONTAL:
                cbHorizontal.setChecked(bFlip);
                if (bFlip != mHflip) {
                    mHflip = bFlip;
                    if (m_flipListener != null)
                        m_flipListener.flipGraphicLayer(index);
                }
                break;
            case FLIP_VERTICAL:
                cbVertical.setChecked(bFlip);
                if (bFlip != mVflip) {
                    mVflip = bFlip;
                    if (m_flipListener != null)
                        m_flipListener.flipGraphicLayer(index);
                }
                break;
        }

    }

    // 统一进行语言更新方法
    @Override
    public void onLanguageChanges() {
        super.onLanguageChanges();
        // Labels are reloaded from resources so they follow the new locale.
        textHflip.setText(R.string.str_lbl_horizontal);
        textVflip.setText(R.string.str_lbl_vertical);
    }

    /**
     * flipGraphicLayer is called once per state change on an axis, with no new state given, so an
     * implementation toggles its layer rather than setting it.
     */
    public interface FlipListener {
        void flipGraphicLayer(int index);
    }

}
