/*
 * A FrameLayout that still passes every touch to its children but always reports the event as
 * handled. As a result, later events of the gesture keep arriving here and views beneath it
 * receive none.
 */
package com.melmelor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PanelContainer extends FrameLayout {
    public PanelContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PanelContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PanelContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelContainer(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
      // The children's result is ignored, so touches on empty areas are consumed too.
      super.dispatchTouchEvent(ev);
      return  true;
    }
}
