/*
 * Measures the soft keyboard height with a zero-width, full-height popup laid over the activity's
 * content view, whose window resizes as the keyboard opens and closes. On each layout of the
 * popup, it compares the bottom of the visible display frame with the content view's bottom on
 * screen. It reports the difference to the listener. Construct it, set a listener, call start once
 * the content view is attached to a window, and call stop to dismiss.
 */
package com.melmelor;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.melmelor.toupview.R;

public class KeyBoardHeightProvider extends PopupWindow {

    private final View popView;
    private final View parentView;

    private int parentHeight;
    private int keyBoardHeight;

    private KeyBoardHeightListener m_listener;

    public interface KeyBoardHeightListener {
        void handlerKeyboard(int keychange_hight);
    }


    public KeyBoardHeightProvider(Activity activity) {
        super(activity);
        // ADJUST_RESIZE makes the popup shrink when the keyboard appears, which is what moves the
        // visible frame; ALWAYS_HIDDEN keeps the popup from raising the keyboard itself.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // INPUT_METHOD_NEEDED makes the popup interact with the input method, so its window is
        // laid out against the keyboard.
        this.setInputMethodMode(INPUT_METHOD_NEEDED);

        popView = activity.getLayoutInflater().inflate(R.layout.keyboardheight_ppwindow, null, false);

        parentView = activity.findViewById(android.R.id.content);

        setContentView(popView);

        // invisible full-height popup that resizes with the soft keyboard
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setWidth(0);

        popView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (popView == null)
                            return;
                        parentHeight = parentView.getHeight();
                        Rect r = new Rect();
                        popView.getWindowVisibleDisplayFrame(r);
                        // The frame is in screen coordinates, so the parent's bottom is too.
                        int[] location = new int[2];
                        parentView.getLocationOnScreen(location);
                        // For example, content at screen y 63 with height 2000 ends at 2063; a
                        // frame bottom of 1263 gives 800. If the content ends where the frame
                        // ends, the result is 0.
                        keyBoardHeight = location[1] + parentHeight - r.bottom;
                        if (m_listener != null)
                            m_listener.handlerKeyboard(keyBoardHeight);
                    }
                });

    }


    public void setKeyBoardHeightListener(KeyBoardHeightListener listener) {
        m_listener = listener;
    }

    public void start() {

        // showAtLocation needs the window token, so start does nothing before the content view is
        // attached and ignores calls while already showing.
        if (!isShowing() && parentView.getWindowToken() != null) {
            // Color 0 is fully transparent, so the popup draws nothing.
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void stop() {
        // The layout listener stays registered on popView, so calling start again resumes the
        // reports.
        dismiss();
    }

    public void unregisterListener()
    {
        m_listener = null;
    }

}
