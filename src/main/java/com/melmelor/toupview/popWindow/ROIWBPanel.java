/*
 * Controls the white-balance mode (manual, global auto or a region of interest) and the red, green
 * and blue gain sliders. newInstance stores the GraphicLayer before the view exists, and
 * onCreateView creates a rectangle graphic on it. init reads the mode from TOUPNAM_PARA_AWB and
 * the gain ranges, setHandler installs the notification handler, and setListener wires the two
 * buttons and the rectangle. changeWbState is the one place that turns a mode into button
 * activation, slider enablement and rectangle visibility, and mWbstate holds the last mode it
 * applied. Releasing the rectangle writes its bounds as the ROI parameters.
 */
package com.melmelor.toupview.popWindow;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.Rectangle;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpConst;

public class ROIWBPanel extends PopPanel {
    /**
     * These mode values are written to and read from TOUPNAM_PARA_AWB; changeWbState ignores any
     * other value.
     */
    private static final int WB_MANUAL = 0;
    private static final int WB_GLOBALAUTO=1;
    private static final int WB_ROI = 2;
    private GraphicLayer mGraphicLayer = null;
    private Rectangle mGraphic = null;
    private ImageButton btnAutowb = null;
    private ImageButton btnRoiwb = null;
    private PanelSeekbar sbWbr = null;
    private PanelSeekbar sbWbg = null;
    private PanelSeekbar sbWbb = null;
    /**
     * -1 matches no mode, so the first changeWbState call with a valid mode always applies it.
     */
    private int mWbstate = -1;
    private Handler mHandler = null;
    private final String TAG = "ROIWB";
    /**
     * Reused on every touch-up to hold the rectangle with its corners put in order.
     */
    private RectF rectRoi = new RectF();

    /**
     * The panel is meant to be built through this method, because onCreateView dereferences
     * mGraphicLayer when it creates the rectangle.
     */
    public static ROIWBPanel newInstance(GraphicLayer graphicLayer) {
        ROIWBPanel fragment = new ROIWBPanel();
        fragment.mGraphicLayer = graphicLayer;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View panelRoiwb = inflater.inflate(R.layout.panel_roiwb, container, false);
        btnAutowb = panelRoiwb.findViewById(R.id.btn_autowb);
        btnRoiwb = panelRoiwb.findViewById(R.id.btn_roiwb);
        sbWbb = panelRoiwb.findViewById(R.id.sb_wbb);
        sbWbg = panelRoiwb.findViewById(R.id.sb_wbg);
        sbWbr = panelRoiwb.findViewById(R.id.sb_wbr);
        // The rectangle is created on each view creation but is added to the layer as the focus
        // graphic only when changeWbState enters ROI mode.
        mGraphic = (Rectangle) mGraphicLayer.createGraphic(TpConst.SHAPE_TYPE.TYPE_RECTANGLE, null);
        mGraphic.setInfoVisible(false);
        init();
        setHandler();
        setListener();
        return panelRoiwb;
    }

    @Override
    public void init() {
        super.init();
        sbWbr.setKey(TOUPNAM_PARA_WBREDGAIN);
        sbWbg.setKey(TOUPNAM_PARA_WBGREENGAIN);
        sbWbb.setKey(TOUPNAM_PARA_WBBLUEGAIN);
        sbWbr.attach(this);
        sbWbg.attach(this);
        sbWbb.attach(this);


        if (isPlaying()) {
            int wbmode = mLib.GetValue(TOUPNAM_PARA_AWB);
            btnRoiwb.setEnabled(true);
            btnAutowb.setEnabled(true);
            // changeWbState runs before the gain refresh and alone sets slider enablement: the
            // sliders are enabled only in manual mode. The refresh below never touches enablement,
            // so in the auto modes the sliders stay disabled.
            changeWbState(wbmode);
            if (mWbrParam.bisAble) {
                //获取当前
                mWbrParam = mLib.getParam(TOUPNAM_PARA_WBREDGAIN);
                mWbrParam = mLib.getParam(TOUPNAM_PARA_WBREDGAIN);
                sbWbr.setMaxValue(mWbrParam.imax);
                sbWbr.setMinValue(mWbrParam.imin);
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
        } else {
            sbWbr.setEnabled(false);
            sbWbg.setEnabled(false);
            sbWbb.setEnabled(false);
            btnRoiwb.setEnabled(false);
            btnAutowb.setEnabled(false);
        }

    }


    private void setHandler() {
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Messages from drags are empty; those arriving through mNotifyHandler are read
                // for a NOTIFY flag and a DATA int.
                android.os.Bundle data = msg.getData();
                switch (msg.what) {
                    case 1407:
                        // This is the same split RGBWBPanel uses: while mBTouched is set the
                        // stored value is written to mLib, otherwise a NOTIFY message updates the
                        // slider.
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_WBREDGAIN, mWbrParam.icurValue);
                        } else {
                            if (data.getBoolean("NOTIFY")) {
                                mWbrParam.icurValue = data.getInt("DATA");
                                // Clamping example: with imin 100 and imax 300, a DATA of 350
                                // becomes 300 before calcuPos and the slider update.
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
                    case 1408:
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_WBGREENGAIN, mWbgParam.icurValue);
                        } else {
                            if (data.getBoolean("NOTIFY")) {
                                mWbgParam.icurValue = data.getInt("DATA");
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
                    case 1409:
                        if (mBTouched) {
                            mLib.SetValue(TOUPNAM_PARA_WBBLUEGAIN, mWbbParam.icurValue);
                        } else {
                            if (data.getBoolean("NOTIFY")) {
                                mWbbParam.icurValue = data.getInt("DATA");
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
                    case 1397:
                        // white balance mode notification
                        if (data.getBoolean("NOTIFY")) {
                            // The mode goes through changeWbState, so an unknown value is ignored
                            // and a value equal to mWbstate changes nothing.
                            changeWbState(data.getInt("DATA"));
                        }
                        break;
                    default:
                        break;
                }

                // Only drag-driven handling calls setResume.
                if (mBTouched) {
                    setResume();
                }
            }

            ;
        };
        // This handler replaces any earlier one as the notification target; onHiddenChanged clears
        // it when the panel is hidden.
        mNotifyHandler = mHandler;
    }

    private void setListener() {
        // The ROI button toggles its mode: when activated, a click returns to global auto,
        // otherwise it selects ROI. The mode is written to mLib and then applied to the views at
        // once; a later notification with the same value does nothing because of the mWbstate
        // guard.
        btnRoiwb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int mode;
                if (view.isActivated()) {
                    mode = WB_GLOBALAUTO;
                } else {
                    mode = WB_ROI;
                }
                mLib.SetValue(TOUPNAM_PARA_AWB, mode);
                changeWbState(mode);
            }
        });
        // The auto button toggles between manual and global auto. ROI mode also activates
        // btnAutowb, so a click while in ROI goes to manual.
        btnAutowb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int mode;
                if (view.isActivated()) {
                    mode = WB_MANUAL;
                } else {
                    mode = WB_GLOBALAUTO;
                }
                mLib.SetValue(TOUPNAM_PARA_AWB, mode);
                changeWbState(mode);
            }
        });
        if(mGraphic != null){
            // On release, key points 0 and 1 are taken as opposite corners and sorted with min and
            // max. For example, corners (300, 80) and (100, 200) give left 100, top 80, width 200
            // and height 120, each written truncated to an int.
            mGraphic.setTouchUpListener(new BaseShape.OnTouchUpListener() {
                @Override
                public void touchUp(BaseShape shape) {
                    PointF ptLeft = shape.getKeyPoint().get(0).getPt();
                    PointF ptRight = shape.getKeyPoint().get(1).getPt();
                    rectRoi.set(Math.min(ptLeft.x, ptRight.x), Math.min(ptLeft.y, ptRight.y), Math.max(ptLeft.x, ptRight.x), Math.max(ptLeft.y, ptRight.y));
                    mLib.SetValue(TOUPNAM_PARA_WBROITOP, (int) rectRoi.top);
                    mLib.SetValue(TOUPNAM_PARA_WBROILEFT, (int) rectRoi.left);
                    mLib.SetValue(TOUPNAM_PARA_WBROIWIDTH, (int) rectRoi.width());
                    mLib.SetValue(TOUPNAM_PARA_WBROIHEIGHT, (int) rectRoi.height());
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private void changeWbState(int stat) {
        // Applying the mode that is already current does nothing, so an echoed notification after
        // a click does not redo the view changes.
        if (mWbstate == stat) {
            return;
        }
        switch (stat) {
            case WB_MANUAL:
                btnAutowb.setActivated(false);
                btnRoiwb.setVisibility(View.GONE);
                btnRoiwb.setActivated(false);
                break;
            case WB_GLOBALAUTO:
                btnAutowb.setActivated(true);
                btnRoiwb.setVisibility(View.VISIBLE);
                btnRoiwb.setActivated(false);
                break;
            case WB_ROI:
                // ROI is refused while btnRoiwb is GONE, which manual mode sets; this return also
                // leaves mWbstate unchanged.
                if (btnRoiwb.getVisibility() == View.GONE) {
                    return;
                }
                btnRoiwb.setActivated(true);
                btnAutowb.setActivated(true);
                if(mGraphicLayer != null && mGraphic != null) {
                    mGraphicLayer.addFocusGraphic(mGraphic);
                }
                break;
            // An unknown mode returns before any view or mWbstate change.
            default:
                return;
        }

        // Gain sliders are usable only in manual mode, and then only for channels whose bisAble
        // flag is true.
        if (stat == WB_MANUAL) {
            sbWbr.setEnabled(mWbrParam.bisAble);
            sbWbg.setEnabled(mWbgParam.bisAble);
            sbWbb.setEnabled(mWbbParam.bisAble);
        } else {
            sbWbr.setEnabled(false);
            sbWbg.setEnabled(false);
            sbWbb.setEnabled(false);
        }
        // Every mode except ROI takes the rectangle off the layer.
        if (stat != WB_ROI && mGraphicLayer != null) {
            mGraphicLayer.removeFocusGraphic();
        }
        // The mode is recorded last, so every early return above keeps the previous state.
        mWbstate = stat;
    }


    @Override
    public void onSeekbarChange(int key, int pos) {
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
    public void onSeekbarStart(int key, int pos) {
        // Forwards directly to the base class with no panel-specific work.
        super.onSeekbarStart(key, pos);
    }

    @Override
    public void onSeekbarStop(int key, int pos) {
        // Forwards directly to the base class as well.
        super.onSeekbarStop(key, pos);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // On hide, notifications are cut off and the views are reset to global auto, which also
        // removes the rectangle. This changes only the views, not the mode stored in mLib; on
        // show, init reads the real mode back from TOUPNAM_PARA_AWB.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            init();
            setHandler();
        } else {
            mNotifyHandler = null;
            changeWbState(WB_GLOBALAUTO);
        }
    }
}
