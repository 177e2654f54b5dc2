/*
 * Wifi credential form inflated from lyt_addwifi, with an SSID entry and a password field that has
 * a show/hide button. The fixedSSID attribute, or a later setFixedSSID call, swaps the editable
 * SSID field for a read-only text view. getSSID reads whichever of the two is visible. In fixed
 * mode, pressing the SSID label scrolls it as a marquee until release.
 */
package com.melmelor.camlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melmelor.toupview.R;

public class PageInput extends FrameLayout {
    private final EditText mEditTextSSID;
    private final EditText mEditTextPassword;
    private final TextView mTextViewSSID;
    /**
     * Chooses which SSID view is visible and which one getSSID reads. It defaults to false, and
     * setFixedSSID can switch it on but never off.
     */
    private boolean mFixSSID;

    public PageInput(@NonNull Context context) {
        this(context, null);
    }

    public PageInput(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageInput(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    public PageInput(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        View view = LayoutInflater.from(context).inflate(R.layout.lyt_addwifi, this, true);
        mEditTextSSID = view.findViewById(R.id.input_ssid);
        mEditTextPassword = view.findViewById(R.id.input_password);
        mTextViewSSID = view.findViewById(R.id.text_ssid);
        ImageButton btnShowPassword = view.findViewById(R.id.btn_showpassword);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageInput);
        mFixSSID = a.getBoolean(R.styleable.PageInput_fixedSSID, false);
        // The TypedArray must be recycled once the value has been read.
        a.recycle();

        if (mFixSSID) {
            mTextViewSSID.setVisibility(VISIBLE);
            mEditTextSSID.setVisibility(GONE);

            mTextViewSSID.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A marquee only scrolls while the view has focus, so focus is taken
                            // on press and cleared on release.
                            mTextViewSSID.requestFocus();
                            mTextViewSSID.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            break;
                        case MotionEvent.ACTION_UP:
                            mTextViewSSID.clearFocus();
                            mTextViewSSID.setEllipsize(null);
                            break;
                        default:
                            break;
                    }
                    // Returns false so the touch still goes through normal handling.
                    return false;
                }
            });
        } else {
            mTextViewSSID.setVisibility(GONE);
            mEditTextSSID.setVisibility(VISIBLE);
        }

        btnShowPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Activated means the password is shown as plain text.
                v.setActivated(!v.isActivated());
                mEditTextPassword.setInputType(!v.isActivated() ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
                // Moves the cursor back to the end of the text after the input type changes.
                mEditTextPassword.setSelection(mEditTextPassword.getText().length());
            }
        });

    }

    public String getSSID() {
        return mFixSSID ? mTextViewSSID.getText().toString() : mEditTextSSID.getText().toString();
    }

    public String getPassword() {
        return mEditTextPassword.getText().toString();
    }

    /**
     * Switches to fixed mode on the first call only, then sets the SSID and clears the password
     * left from any earlier network.
     */
    public void setFixedSSID(String ssid) {
        if (!mFixSSID) {
            mFixSSID = true;
            mEditTextSSID.setVisibility(GONE);
            mTextViewSSID.setVisibility(VISIBLE);
        }
        mTextViewSSID.setText(ssid);
        mEditTextPassword.setText("");
    }

}
