/*
 * Inflates a toolbar of image buttons and forwards their clicks to a bound GraphicLayer. Shape
 * buttons add a shape of the matching type, undo, redo and delete call the layer, and a long press
 * on delete asks for confirmation before clearing every item. bindGraphicLayer must run before any
 * button is clicked, since every click handler dereferences m_graphicLayer. The layer then posts
 * to a Handler that calls updateTopItem, which shows, hides and enables the property, delete, undo
 * and redo buttons. It bases this on the top item's type and on the static command manager shared
 * through GraphicLayer. EnableProp also sends 1 or 0 to an optional panel handler.
 */
package com.melmelor.toolbar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.melmelor.MainActivity;
import com.melmelor.graphics.command.CommandManager;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpConst;

public class ToolButtonView extends RelativeLayout {

    /**
     * The ten drawing-tool buttons share one click listener; btn_cali and btn_prop get no listener
     * in this class.
     */
    private ImageButton btn_dot, btn_line, btn_doubleline, btn_arrowline, btn_corner, btn_rectangle, btn_polygon, btn_circle, btn_text, btn_scalebar, btn_cali;
    private ImageButton btn_undo, btn_redo, btn_delete, btn_prop;
    /**
     * Stays null until bindGraphicLayer is called.
     */
    private GraphicLayer m_graphicLayer = null;

    private final int laptopHeightLimit = 600;
    private boolean microScreenTag;

    /**
     * Set from outside; it receives message 1 when the property button is enabled and 0 when it is
     * disabled.
     */
    private Handler panelPropHandler;

    public ToolButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolButtonView(Context context) {
        super(context);
        init();
    }

    /**
     * INVISIBLE keeps the calibration button's layout space, so the other buttons do not shift
     * when it is hidden.
     */
    public void EnableCali(boolean enable) {
        if (btn_cali != null) {
            btn_cali.setEnabled(enable);
        }
        btn_cali.setVisibility(enable ? VISIBLE : INVISIBLE);
    }

    public void EnableProp(boolean enable) {
        if(panelPropHandler != null){
            panelPropHandler.sendEmptyMessage(enable?1:0);
        }
        // Clearing the activated state on disable stops the property button from staying
        // highlighted while it cannot be pressed.
        if(!enable){
            btn_prop.setActivated(false);
        }
        btn_prop.setEnabled(enable);
        // Delete follows the property button because both act on the current top item.
        btn_delete.setEnabled(enable);
    }

    public void bindGraphicLayer(GraphicLayer graphicLayer, CommandManager.OnCommandCallBack callBack) {
        m_graphicLayer = graphicLayer;
        // Whatever message the layer sends, the toolbar just refreshes its state from the layer.
        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one, such as the UI thread.
        m_graphicLayer.setToolbarHandler(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateTopItem();
            }
        });
        // Sets the initial undo and redo state before any command callback arrives; with no
        // command manager both start disabled.
        if (GraphicLayer.mCommandManager != null) {
            btn_undo.setEnabled(GraphicLayer.mCommandManager.canUndo());
            btn_redo.setEnabled(GraphicLayer.mCommandManager.canRedo());
        } else {
            btn_undo.setEnabled(false);
            btn_redo.setEnabled(false);
        }
        // Without a caller-supplied callback, command changes only toggle the undo and redo
        // buttons here.
        if(callBack==null){
            callBack = new CommandManager.OnCommandCallBack() {
                @Override
                public void onCommand(boolean bUndo, boolean bRedo) {
                   EnableUndoAndRedo(bUndo,bRedo);
                }
            };
        }
        m_graphicLayer.setOnCommandCallBack(callBack);
    }


    private void init() {
        // attachToRoot is true, so the inflated buttons become children of this layout and
        // findViewById can find them. setListener must come after the lookups, otherwise the
        // buttons are still null.
        LayoutInflater.from(getContext()).inflate(R.layout.tool_button_view, this, true);
        btn_dot = findViewById(R.id.btn_dot);
        btn_line = findViewById(R.id.btn_line);
        btn_doubleline = findViewById(R.id.btn_doubleline);
        btn_arrowline = findViewById(R.id.btn_arrowline);
        btn_corner = findViewById(R.id.btn_corner);
        btn_rectangle = findViewById(R.id.btn_rectangle);
        btn_polygon = findViewById(R.id.btn_polygon);
        btn_circle = findViewById(R.id.btn_circle);
        btn_text = findViewById(R.id.btn_text);
        btn_scalebar = findViewById(R.id.btn_scalebar);
        btn_cali = findViewById(R.id.btn_calibration);
        btn_prop = findViewById(R.id.btn_prop);
        btn_undo = findViewById(R.id.btn_undo);
        btn_redo = findViewById(R.id.btn_redo);
        btn_delete = findViewById(R.id.btn_delete);

        this.setListener();
    }

    private void setListener() {
        btn_dot.setOnClickListener(onBtnGraphicClicked);
        btn_polygon.setOnClickListener(onBtnGraphicClicked);
        btn_corner.setOnClickListener(onBtnGraphicClicked);
        btn_scalebar.setOnClickListener(onBtnGraphicClicked);
        btn_line.setOnClickListener(onBtnGraphicClicked);
        btn_doubleline.setOnClickListener(onBtnGraphicClicked);
        btn_arrowline.setOnClickListener(onBtnGraphicClicked);
        btn_rectangle.setOnClickListener(onBtnGraphicClicked);
        btn_circle.setOnClickListener(onBtnGraphicClicked);
        btn_text.setOnClickListener(onBtnGraphicClicked);
        btn_undo.setOnClickListener(onBtnUndoClicked);
        btn_redo.setOnClickListener(onBtnRedoClicked);
        btn_delete.setOnClickListener(onBtnDeleteClicked);
        btn_delete.setOnLongClickListener(onBtnDeleteLongClicked);
    }

    private OnClickListener onBtnGraphicClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view is matched by identity against each button to choose the shape
            // type; a view matching none of them does nothing.
            if (v == btn_dot) {
                m_graphicLayer.add(TpConst.SHAPE_TYPE.TYPE_DOT);
            } else if (v == btn_line) {
                m_graphicLayer.add(TpConst.SHAPE_TYPE.TYPE_LINE);
            } else if (v == btn_doubleline) {
                m_graphicLayer.add(TpConst.SHAPE_TYPE.TYPE_DOUBLELINE);
            } else if (v == btn_arrowline) {
                m_graphicLayer.add(TpConst.SHAPE_TYPE.TYPE_ARROWLINE);
            } else if (v == btn_corner) {
                m_graphicLayer.add(TpConst.SHAPE_TYPE.TYPE_CORNER);
            } else if (v == btn_rectangle) {
                m_graphicLayer.add(TpConst.SHAPE_TYPE.TYPE_RECTANGLE);
            } else if (v == btn_polygon) {
                m_graphicLayer.add(TpConst.SHAPE_TYPE.TYPE_POLYGON);
            } else if (v == btn_circle) {
                m_graphicLayer.add(TpConst.SHAPE_TYPE.TYPE_CIRCLE);
            } else if (v == btn_text) {
                m_graphicLayer.add(TpConst.SHAPE_TYPE.TYPE_TEXT);
            } else if (v == btn_scalebar) {
                m_graphicLayer.add(TpConst.SHAPE_TYPE.TYPE_SCALEBAR);
            }
        }

    };
    private OnClickListener onBtnDeleteClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            m_graphicLayer.deleteTopItem();
        }
    };

    private OnLongClickListener onBtnDeleteLongClicked = new OnLongClickListener(){

        @Override
        public boolean onLongClick(View v) {
            // Accepting the warning clears every item; rejecting leaves the layer unchanged.
            MainActivity.OnWarnCallback callback = new MainActivity.OnWarnCallback() {
                @Override
                public void onAccept() {
                    m_graphicLayer.deleteAllItem();
                }

                @Override
                public void onReject() {

                }
            };
            MainActivity.Alert2(v.getContext(), getResources().getString(R.string.str_warn), v.getResources().getString(R.string.str_alert_delete), null, null, callback);
            // Returning true consumes the long press, so the click does not also delete the top
            // item.
            return true;
        }
    };
    private OnClickListener onBtnUndoClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            m_graphicLayer.Undo();
        }
    };
    private OnClickListener onBtnRedoClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            m_graphicLayer.Redo();
        }
    };
    public void updateTopItem() {
        // TYPE_FOUCSGRAPHIC hides the editing buttons entirely. TYPE_NONE keeps them shown but
        // disables property and delete. Any other type enables both.
        TpConst.SHAPE_TYPE type = m_graphicLayer.hasTopItem();
        if (type == TpConst.SHAPE_TYPE.TYPE_FOUCSGRAPHIC) {
            forbidBtn();
            return;
        }
        // Only btn_prop is checked because forbidBtn hides all four buttons together, so its
        // visibility stands for the group.
        if (btn_prop.getVisibility()==GONE) {
            btn_prop.setVisibility(VISIBLE);
            btn_delete.setVisibility(VISIBLE);
            btn_undo.setVisibility(VISIBLE);
            btn_redo.setVisibility(VISIBLE);
        }

        EnableProp(type != TpConst.SHAPE_TYPE.TYPE_NONE );
        // Undo and redo are read again from the shared command manager on every refresh, so they
        // match its current history.
        EnableUndoAndRedo(GraphicLayer.mCommandManager.canUndo(), GraphicLayer.mCommandManager.canRedo());
    }

    /**
     * GONE frees the buttons' layout space, unlike the INVISIBLE used for the calibration button.
     */
    public void forbidBtn() {
        btn_prop.setVisibility(GONE);
        btn_delete.setVisibility(GONE);
        btn_undo.setVisibility(GONE);
        btn_redo.setVisibility(GONE);
    }

    public void EnableUndoAndRedo(boolean canUndo,boolean canRedo){
        btn_undo.setEnabled(canUndo);
        btn_redo.setEnabled(canRedo);
    }

    public void setPanelPropHandler(Handler panelPropHandler){
        this.panelPropHandler = panelPropHandler;
    }
}
