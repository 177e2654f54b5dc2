/*
 * Fragment panel that edits the line colour, line thickness and info visibility of the top item on
 * an attached GraphicLayer. init reads the top item's current settings into index fields, sets the
 * info button to disabled, normal or activated, and scrolls both pickers to match. It runs when
 * the view is created and each time the panel is shown again. User input flows the other way: the
 * pickers post Messages whose what is an enum index, the button toggles its activated state, and
 * each change is passed on to the layer. Call attach before the view is created, or init has no
 * layer to read.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpConst;

public class PropPanel extends Fragment {
    private String TAG = "PropPanel" ;
    private ImageButton btnShowInfo = null ;
    private ColorPicker colorPicker = null ;
    private GraphicLayer mGraphiclayer = null ;
    private ThicknessPicker thicknessPicker = null ;
    /**
     * Ordinals into TpConst.GRAPHIC_LINECOLOR and GRAPHIC_THICKNESS, also used as picker
     * positions.
     */
    private int mColorID = 0 ;
    private int mThicknessID = 0 ;
    private int infoState = DISABLE ; //0 disable ,1 normal, 2 Activated
    private static final int DISABLE = 0 ;
    private static final int NORMAL = 1 ;
    private static final int ACTIVED = 2 ;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false so that the fragment manager adds the view; init and setListener
        // need the three views looked up below.
        View view = inflater.inflate(R.layout.panel_propset, container, false);
        btnShowInfo = view .findViewById(R.id.showInfo_prop);
        colorPicker = view .findViewById(R.id.scroller_colorpicker);
        thicknessPicker = view .findViewById(R.id.scroller_thicknesspicker);
        init();
        setListener();

        return view;
    }

    public void attach(GraphicLayer layer) {
        mGraphiclayer = layer ;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * With no layer attached, the fields keep their previous values, which start as 0 and DISABLE.
     * Calibration, scale bar, dot and text items get a disabled info button; other shapes show it
     * activated when their info is visible. With no top item, the values 0, 0 and NORMAL apply.
     */
    public void init (){
        if (mGraphiclayer == null)
        {
        }
        else
        {
            TpConst.SHAPE_TYPE ret = mGraphiclayer .hasTopItem() ;
            if (ret != TpConst.SHAPE_TYPE.TYPE_NONE)
            {
                mColorID = mGraphiclayer .GetTopItemLineColor().ordinal() ;
                mThicknessID = mGraphiclayer .GetTopItemThickness() .ordinal() ;
                if (ret == TpConst.SHAPE_TYPE.TYPE_CALIBRATION || ret == TpConst.SHAPE_TYPE.TYPE_SCALEBAR || ret == TpConst.SHAPE_TYPE.TYPE_DOT || ret == TpConst.SHAPE_TYPE.TYPE_TEXT)
                    infoState = DISABLE;
                else
                    infoState = mGraphiclayer .IsTopItemInfoVisible() ? ACTIVED : NORMAL;
            }
            else
            {
                mColorID = 0 ;
                mThicknessID = 0 ;
                infoState = NORMAL;
            }
        }

        switch (infoState)
        {
            case DISABLE:
                btnShowInfo.setEnabled(false);
                btnShowInfo.setActivated(false);
                break ;
            case NORMAL:
                btnShowInfo.setEnabled(true);
                btnShowInfo.setActivated(false);
                break ;
            case ACTIVED:
                btnShowInfo.setEnabled(true);
                btnShowInfo.setActivated(true);
                break ;
            default:
        }
        // The pickers are scrolled on every path, so they always match the fields.
        colorPicker.scrollTo(mColorID);
        thicknessPicker.scrollTo(mThicknessID);
    }

    private void setListener() {
        btnShowInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles first and then passes on the new state, so the state passed on is the
                // one now shown.
                btnShowInfo.setActivated(!btnShowInfo.isActivated());
                onInfoStateChange(btnShowInfo.isActivated());
            }
        });

        // Handler() binds to the looper of the thread running setListener, here the main thread
        // through onCreateView, so the picker callbacks run on the UI thread.
        Handler colorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                PropPanel.this.onColorChange(msg .what);
            }
        } ;
        colorPicker.setHandler(colorHandler);

        Handler thiknessHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                PropPanel.this.onThicknessChange(msg .what);
            }
        } ;
        thicknessPicker.setHandler(thiknessHandler);
    }

    /**
     * The index is stored even without a layer, so a later init with no layer keeps it. It must be
     * a valid GRAPHIC_LINECOLOR ordinal, or values()[color] throws ArrayIndexOutOfBoundsException.
     */
    public void onColorChange(int color) {
        mColorID = color ;
        if (mGraphiclayer == null)
            return ;
        mGraphiclayer .onChangeLineColor(TpConst.GRAPHIC_LINECOLOR.values()[color]);
    }

    /**
     * Same pattern as onColorChange, with a GRAPHIC_THICKNESS ordinal.
     */
    private void onThicknessChange(int thickness) {
        mThicknessID = thickness ;
        if (mGraphiclayer == null)
            return ;
        mGraphiclayer .onChangeLineThickness(TpConst.GRAPHIC_THICKNESS.values()[thickness]);
    }

    /**
     * Ignored while disabled. onChangeInfoVisible takes no argument, so each click reaches the
     * layer as one toggle, while visible only updates the local state.
     */
    private void onInfoStateChange(boolean visible) {
        if (infoState == DISABLE)
            return ;

        infoState = visible ? ACTIVED : NORMAL ;
        if (mGraphiclayer == null)
            return ;
        mGraphiclayer .onChangeInfoVisible();
    }

    /**
     * Re-runs init on show so that changes made to the top item while the panel was hidden are
     * picked up.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            return ;
        }
        init ();
    }
}
