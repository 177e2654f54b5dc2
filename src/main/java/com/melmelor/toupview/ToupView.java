package com.melmelor.toupview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melmelor.MainActivity;
import com.melmelor.PanelContainer;
import com.melmelor.file.BitmapView;
import com.melmelor.file.ImageManager;
import com.melmelor.file.TpExifManager;
import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.Calibration;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toolbar.ToolButtonView;
import com.melmelor.toupview.popWindow.CalibrationItem;
import com.melmelor.toupview.popWindow.ExpPanel;
import com.melmelor.toupview.popWindow.FlipPanel;
import com.melmelor.toupview.popWindow.LLExpPanel;
import com.melmelor.toupview.popWindow.LightPanel;
import com.melmelor.toupview.popWindow.MiscPanel;
import com.melmelor.toupview.popWindow.OptionPanel;
import com.melmelor.toupview.popWindow.PopPanel;
import com.melmelor.toupview.popWindow.PropPanel;
import com.melmelor.toupview.popWindow.RGBWBPanel;
import com.melmelor.toupview.popWindow.ROIWBPanel;
import com.melmelor.toupview.popWindow.WBPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The live viewer: the active camera's stream fitted in the screen with a GraphicLayer for
 * measuring over it, a side bar with the camera setting panels, measuring and snapshot. For
 * "CameraDemo" it shows the demo picture instead, and the panels stay disabled.
 */
public class ToupView extends Fragment implements View.OnTouchListener {
    private static final String TAG = "ToupView";
    private static final String ARG_CAMERA_ID = "CameraID";
    private static final String ARG_ACTION = "action";

    /**
     * Set while a pinch is in progress: MainActivity then hands every touch to onTouch, so the
     * gesture ends here even after all but one finger are lifted.
     */
    public boolean mDispatchEvent = false;

    private TpLib mLib;
    private String mCameraID;
    private ToupViewListener mListener;

    private BitmapView mBitmapView;
    private GraphicLayer mGraphicLayer;
    private PanelContainer mSideBar;
    private View mPanelContainer;
    private ToolButtonView mToolButtonView;
    private ImageButton mBtnMeasure, mBtnSnapshot, mBtnProp, mBtnCali;

    /** The shown picture. Later frames of the same size are drawn into it, keeping the zoom. */
    private Bitmap mFrame = null;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private final PointF mLastFocus = new PointF();

    private PropPanel mPropPanel;
    /** Side-bar button ids, in the order of mPanels. */
    private static final int[] PANEL_BUTTONS = {R.id.btn_exp, R.id.btn_llexp, R.id.btn_wb,
            R.id.btn_rgbwb, R.id.btn_roiwb, R.id.btn_flip, R.id.btn_light, R.id.btn_misc};
    private PopPanel[] mPanels;
    private ImageButton[] mPanelButtons;
    private PopPanel mShownPanel = null;

    public interface ToupViewListener {
        void handleLostEvent();

        /**
         * true shows the tab bar and false hides it, as onDestroyView and the tap handler use it.
         */
        void hideTab(boolean enableTab);
    }

    public static ToupView newInstance(String cameraId, int action) {
        ToupView fragment = new ToupView();
        Bundle args = new Bundle();
        args.putString(ARG_CAMERA_ID, cameraId);
        args.putInt(ARG_ACTION, action);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mListener = (ToupViewListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ToupViewListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that camera messages arriving after detach skip the listener; every call to
        // it checks for null.
        mListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lyt_toupview, container, false);
        mLib = TpLib.getInstance();
        // Arguments are set only by newInstance, so the fragment must be made through it.
        mCameraID = getArguments().getString(ARG_CAMERA_ID);
        findViews(view);
        setListeners();

        if (isDemo()) {
            showFrame(BitmapFactory.decodeResource(getResources(), R.drawable.demo));
        } else {
            // The callback slot is taken before the stream starts, so no frame is missed. The
            // panels read the parameters in their onCreateView, so they are fetched first.
            mLib.setCamCallback(mCamHandler);
            mLib.StartStream();
            // Parameters are read only from a live camera. Otherwise the panels keep the PopPanel
            // statics as they are.
            if (mLib.IsAlive())
                PopPanel.initParam();
        }
        addPanels();
        return view;
    }

    /** A lost camera removes the viewer, so the tab bar it may have hidden comes back. */
    @Override
    public void onDestroyView() {
        // The demo never started a stream, so there is none to stop.
        if (!isDemo())
            mLib.StopStream();
        if (mListener != null)
            mListener.hideTab(true);
        super.onDestroyView();
    }

    /**
     * While shown, the camera list takes the one callback slot and its preview round makes other
     * cameras active, which stops the stream; so the viewer takes the slot back when it shows again,
     * makes its camera the active one again and restarts the stream.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && !isDemo()) {
            mLib.setCamCallback(mCamHandler);
            if (!mLib.IsAlive()) {
                // Every matching index is made active in turn, so with duplicate ids the lowest
                // index ends up active.
                for (int i = mLib.EnumCams() - 1; i >= 0; i--)
                    if (mCameraID.equals(mLib.GetCamID(i)))
                        mLib.ChangeActiveCamera(i);
                // The stream starts only if the active camera really is this one. A camera that is
                // no longer listed stays stopped.
                if (mCameraID.equals(mLib.GetCamID()))
                    mLib.StartStream();
            }
        }
    }

    private boolean isDemo() {
        return "CameraDemo".equals(mCameraID);
    }

    private void findViews(View view) {
        mBitmapView = view.findViewById(R.id.bitmapview);
        mGraphicLayer = view.findViewById(R.id.imggraphicview);
        // The measuring maths places the picture fitted into the whole landscape screen, so the
        // picture and its layer have the screen's size whatever room the tab bar leaves.
        View picture = view.findViewById(R.id.picture_frame);
        ViewGroup.LayoutParams lp = picture.getLayoutParams();
        lp.width = MainActivity.ScreenWidth;
        lp.height = MainActivity.ScreenHeight;
        picture.setLayoutParams(lp);

        mSideBar = view.findViewById(R.id.rightBar);
        mPanelContainer = view.findViewById(R.id.panel_container);
        mBtnMeasure = view.findViewById(R.id.btn_measure);
        mBtnSnapshot = view.findViewById(R.id.btn_snapshot);
        mPanelButtons = new ImageButton[PANEL_BUTTONS.length];
        for (int i = 0; i < PANEL_BUTTONS.length; i++)
            mPanelButtons[i] = view.findViewById(PANEL_BUTTONS[i]);

        mToolButtonView = view.findViewById(R.id.toolButtonView);
        mToolButtonView.EnableCali(true);
        mToolButtonView.setPanelPropHandler(new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // As in the browser: ignored while hidden; 0 hides the panel, anything else
                // re-reads the top shape.
                if (mPropPanel.isHidden()) return;
                if (msg.what == 0) {
                    getChildFragmentManager().beginTransaction().hide(mPropPanel).commit();
                } else {
                    mPropPanel.init();
                }
            }
        });
        mBtnProp = mToolButtonView.findViewById(R.id.btn_prop);
        mBtnCali = mToolButtonView.findViewById(R.id.btn_calibration);
    }

    private void setListeners() {
        mBitmapView.setOnTouchListener(this);
        mBtnMeasure.setOnClickListener(onBtnMeasureClicked);
        mBtnSnapshot.setOnClickListener(onBtnSnapshotClicked);
        mBtnProp.setOnClickListener(onBtnPropClicked);
        mBtnCali.setOnClickListener(onBtnCaliClicked);
        for (ImageButton button : mPanelButtons)
            button.setOnClickListener(onPanelButtonClicked);

        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // With no shape selected a tap shows or hides the side bar and the tab bar together;
            // otherwise it only deselects the shape.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mGraphicLayer.hasTopItem() == TpConst.SHAPE_TYPE.TYPE_NONE) {
                    // The side bar's visibility decides for the panel area and the tab bar too, so
                    // the three always switch together.
                    boolean show = mSideBar.getVisibility() == View.GONE;
                    mSideBar.setVisibility(show ? View.VISIBLE : View.GONE);
                    mPanelContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                    // true brings the tab bar back, so the tab bar shows together with the side
                    // bar.
                    if (mListener != null)
                        mListener.hideTab(show);
                } else {
                    mGraphicLayer.hideTopGraphic();
                }
                // The result is ignored: onTouch returns true anyway.
                return false;
            }
        });

        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // The focus is stored at the start of each pinch, so the first onScale moves only
                // by this gesture's travel and not from where the last one ended.
                mLastFocus.set(detector.getFocusX(), detector.getFocusY());
                return true;
            }

            // The picture zooms about the fingers and follows their midpoint; the layer then copies
            // the picture's scale and translation, as a browser page does.
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                mBitmapView.onScale(detector.getScaleFactor(), focusX, focusY);
                // The y step is taken last-minus-now while x is now-minus-last. This pair of signs
                // must match the axes that trans works in.
                mBitmapView.trans(focusX - mLastFocus.x, mLastFocus.y - focusY);
                mLastFocus.set(focusX, focusY);
                mGraphicLayer.resetMatrix(mBitmapView.getScale(), mBitmapView.getTranslation());
                return true;
            }
        });
    }

    /**
     * Touches on the picture, and from MainActivity every multi-touch event and every touch while
     * mDispatchEvent is set.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only multi-touch events reach the scale detector. Setting mDispatchEvent here keeps the
        // rest of the gesture coming to this method.
        if (event.getPointerCount() > 1) {
            mDispatchEvent = true;
            mScaleGestureDetector.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The flag clears only when the last finger lifts or the gesture is cancelled.
        // ACTION_POINTER_UP keeps it set.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            mDispatchEvent = false;
        // Every event is consumed, so both detectors see the whole sequence from ACTION_DOWN on.
        return true;
    }

    /**
     * The eight panels and the property panel are added hidden once; the buttons only show and hide
     * them, which makes each panel reload in onHiddenChanged.
     */
    private void addPanels() {
        FlipPanel flipPanel = new FlipPanel();
        flipPanel.setFlipListener(new FlipPanel.FlipListener() {
            @Override
            public void flipGraphicLayer(int index) {
                mGraphicLayer.flip(index);
            }
        });
        // The order must match PANEL_BUTTONS, because a button's index picks its panel.
        mPanels = new PopPanel[]{new ExpPanel(), new LLExpPanel(), new WBPanel(), new RGBWBPanel(),
                ROIWBPanel.newInstance(mGraphicLayer), flipPanel, new LightPanel(), new MiscPanel()};
        mPropPanel = new PropPanel();

        // All panels go in through one transaction, so each is added and hidden in the same commit
        // and never appears briefly.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (PopPanel panel : mPanels)
            transaction.add(R.id.panel_container, panel).hide(panel);
        transaction.add(R.id.proppanel_container, mPropPanel).hide(mPropPanel);
        transaction.commit();
    }

    /** Shows the panel of the pressed button and hides the one shown; pressing it again hides it. */
    private final View.OnClickListener onPanelButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopPanel panel = null;
            for (int i = 0; i < mPanelButtons.length; i++) {
                // Activates only the pressed button, and only if its panel is not already the
                // shown one. It must run before mShownPanel changes, so pressing the shown panel's
                // button leaves every button inactive.
                mPanelButtons[i].setActivated(mPanelButtons[i] == v && mShownPanel != mPanels[i]);
                if (mPanelButtons[i] == v)
                    panel = mPanels[i];
            }
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (mShownPanel != null)
                transaction.hide(mShownPanel);
            // Pressing the shown panel's button again leaves nothing shown; any other button swaps
            // panels within the same transaction.
            mShownPanel = (panel == mShownPanel) ? null : panel;
            if (mShownPanel != null)
                transaction.show(mShownPanel);
            transaction.commit();
        }
    };

    @SuppressLint("HandlerLeak")
    private final Handler mCamHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TpConst.MSG_FRAME:
                    // The camera sends the frame as a Bitmap in msg.obj. showFrame copies or draws
                    // it, so the viewer holds no reference to it afterwards.
                    showFrame((Bitmap) msg.obj);
                    break;
                case TpConst.MSG_CAMERA_LOST:
                    if (mListener != null)
                        mListener.handleLostEvent();
                    break;
                // camera list changed, preview picture: the camera list's business
                case 1411:
                case 1412:
                    break;
                default:
                    onParamEvent(msg.what, msg.arg1);
                    break;
            }
        }
    };

    /**
     * Toggle events make the panels re-read the PopPanel statics, so those are set before every
     * panel is notified. Only a shown panel has a notify handler.
     */
    private void onParamEvent(int code, int value) {
        switch (code) {
            case 1398:
                PopPanel.mBAutoExp = (value == 1);
                break;
            case 1399:
                // These three codes set the index themselves; their value is not read.
                PopPanel.mIFrequence = 0;
                break;
            case 1400:
                PopPanel.mIFrequence = 1;
                break;
            case 1401:
                PopPanel.mIFrequence = 2;
                break;
            case 1404:
                PopPanel.mBLowLight = (value == 1);
                break;
            case 1413:
                PopPanel.mBHFlip = (value == 1);
                break;
            case 1414:
                PopPanel.mBVFlip = (value == 1);
                break;
            default:
                break;
        }
        // Every event goes to every panel, including codes the switch above leaves alone.
        for (PopPanel panel : mPanels)
            panel.notify(code, value);
    }

    /**
     * The first frame, or one of a new size, becomes the shown picture and sets up the layer for
     * that size; later frames are drawn into it so zoom and pan stay.
     */
    private void showFrame(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A new bitmap is made only for the first frame or a size change. Canvas needs a mutable
        // bitmap, so the copy is made mutable in ARGB_8888 whatever config the frame arrives in.
        if (mFrame == null || mFrame.getWidth() != width || mFrame.getHeight() != height) {
            mFrame = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            mBitmapView.setImageBitmap(mFrame);
            mGraphicLayer.setZoom(width, height, width);
            mGraphicLayer.setupImageRect(width, height);
        } else {
            // The frame has the same size as mFrame and is drawn at the origin, so it covers the
            // whole picture.
            new Canvas(mFrame).drawBitmap(bitmap, 0, 0, null);
            mBitmapView.invalidate();
        }
    }

    private final View.OnClickListener onBtnMeasureClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's activated state is the measuring mode; the rest of this method follows
            // it.
            v.setActivated(!v.isActivated());
            boolean measuring = v.isActivated();
            mToolButtonView.setVisibility(measuring ? View.VISIBLE : View.GONE);
            mGraphicLayer.setClickable(measuring);
            if (measuring) {
                mToolButtonView.bindGraphicLayer(mGraphicLayer, null);
                mPropPanel.attach(mGraphicLayer);
                mPropPanel.init();
            } else {
                // Leaving measuring mode also clears the property button and hides its panel, so
                // they do not stay stale for the next round.
                mGraphicLayer.setInActive();
                mBtnProp.setActivated(false);
                if (!mPropPanel.isHidden())
                    getChildFragmentManager().beginTransaction().hide(mPropPanel).commit();
            }
            mGraphicLayer.postInvalidate();
        }
    };

    private final View.OnClickListener onBtnPropClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The activated state tracks whether the property panel is shown.
            if (view.isActivated()) {
                view.setActivated(false);
                getChildFragmentManager().beginTransaction().hide(mPropPanel).commit();
            } else {
                view.setActivated(true);
                getChildFragmentManager().beginTransaction().show(mPropPanel).commit();
            }
        }
    };

    /**
     * The first press lays the calibration bar on the picture; once it lies over a known length,
     * the next press asks for that length.
     */
    private final View.OnClickListener onBtnCaliClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calibration bar = null;
            // If the list holds several calibration bars, the last one is used.
            for (BaseShape shape : mGraphicLayer.getGraphicList()) {
                if (shape instanceof Calibration)
                    bar = (Calibration) shape;
            }
            if (bar == null)
                mGraphicLayer.add(TpConst.SHAPE_TYPE.TYPE_CALIBRATION);
            else
                showCalibrationDialog(bar);
        }
    };

    /**
     * Asks for a name, the bar's real length and its unit, then stores the calibration as the
     * current one and applies it to every shape. The bar's length is in image pixels, so the scale
     * is image pixels per unit.
     */
    private void showCalibrationDialog(Calibration bar) {
        View view = View.inflate(getContext(), R.layout.panel_calibration, null);
        final Dialog dialog = new Dialog(getContext(), R.style.dialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        EditText name = view.findViewById(R.id.edt_cali_name);
        EditText length = view.findViewById(R.id.edt_cali_length);
        Spinner unit = view.findViewById(R.id.spinner_cali_unit);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, GraphicLayer.mUnit);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unit.setAdapter(adapter);

        Button ok = view.findViewById(R.id.btn_ok);
        Button cancel = view.findViewById(R.id.btn_cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float realLength;
                try {
                    // Input that is not a number leaves the dialog open with nothing stored.
                    realLength = Float.parseFloat(length.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // Zero or a negative length is rejected before dividing. For example, a bar 500
                // image pixels long set to 2 gives a scale of 250 pixels per unit.
                if (realLength <= 0)
                    return;
                CalibrationItem item = new CalibrationItem(name.getText().toString(),
                        unit.getSelectedItemPosition(), (float) (bar.getLength() / realLength));
                // Store, persist, then reload the layer's scale and unit from the stored data;
                // only then are the shapes' texts recomputed.
                mGraphicLayer.mCalibrationData.addItem(item);
                mGraphicLayer.updateSharedPreference();
                mGraphicLayer.getLayerInfoFromCalibrationData();
                mGraphicLayer.updateInfo();
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Saves the shown picture as a JPEG with the layer's shapes, scale and unit (as a layer, or
     * burned in), then copies it into the media store under the next picture name.
     */
    private final View.OnClickListener onBtnSnapshotClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is saved before the first frame has arrived.
            if (mFrame == null)
                return;
            // The same file name is overwritten each time (no append). The file only stages the
            // picture until it is copied into the media store.
            File file = new File(MainActivity.mStrDefaultDir, "000.jpg");
            try {
                FileOutputStream out = new FileOutputStream(file, false);
                // Quality 100, the highest JPEG quality.
                mFrame.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                // On a write failure nothing goes to the media store and the picture index stays
                // unchanged.
                Log.e(TAG, "snapshot: " + e);
                return;
            }
            int width = mFrame.getWidth();
            int height = mFrame.getHeight();
            // SaveWithBurn writes the file only when there are shapes to draw, so the plain picture
            // is written above in both cases.
            if (PopPanel.mBSaveWithBurn) {
                // A copy is passed, so drawing the shapes cannot reach mFrame, which later frames
                // are drawn into.
                TpExifManager.SaveWithBurn(mFrame.copy(Bitmap.Config.ARGB_8888, true), width, height, file,
                        mGraphicLayer.getGraphicList(), mGraphicLayer.getScale(), mGraphicLayer.getUnit());
            } else {
                // The image and the layer both have the frame's size, since the layer was set up
                // from that size in showFrame.
                TpExifManager.SaveWithLayer(width, height, width, height, file.getAbsolutePath(),
                        mGraphicLayer.getGraphicList(), mGraphicLayer.getScale(), mGraphicLayer.getUnit());
            }
            ImageManager imageManager = new ImageManager(getContext());
            imageManager.insert(file, OptionPanel.getCustomedImgName(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The index is advanced only after a successful write, so a failed snapshot does not
            // skip a number.
            PopPanel.mIImgIndex++;
        }
    };
}
