/*
 * A SurfaceView subclass whose three constructors pass straight to the superclass and whose onDraw
 * override has an empty body, so nothing is drawn through onDraw.
 */
package com.melmelor.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class MagnifierView extends SurfaceView {


    public MagnifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MagnifierView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {

    }
}
