/*
 * An Android view that lays measurement shapes over an image, draws them through a view matrix,
 * and turns touches into selecting, raising, dragging and double-tap editing of those shapes.
 * Touch points are mapped back through the inverse matrix and tested against the image rectangle
 * set by setupImageRect. Adds, deletes, moves, colour, thickness and info changes run through a
 * static command manager, so they can be undone and redone. While a focus graphic is set,
 * dispatchTouchEvent sends every touch to it alone, and add refuses new shapes. resetShapes
 * restores a list of copies taken by setM_graphicList or updateCopyList.
 */
package com.melmelor.toolbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;

import com.melmelor.MainActivity;
import com.melmelor.file.TpExifManager;
import com.melmelor.graphics.ArrowLine;
import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.Calibration;
import com.melmelor.graphics.Circle;
import com.melmelor.graphics.Corner;
import com.melmelor.graphics.Dot;
import com.melmelor.graphics.DoubleLine;
import com.melmelor.graphics.GraphicFactory;
import com.melmelor.graphics.Line;
import com.melmelor.graphics.Polygon;
import com.melmelor.graphics.Rectangle;
import com.melmelor.graphics.ScaleBar;
import com.melmelor.graphics.TextRect;
import com.melmelor.graphics.command.AddCmd;
import com.melmelor.graphics.command.ColorCmd;
import com.melmelor.graphics.command.CommandManager;
import com.melmelor.graphics.command.DeleteAllCmd;
import com.melmelor.graphics.command.DeleteCmd;
import com.melmelor.graphics.command.InfoCmd;
import com.melmelor.graphics.command.MoveCmd;
import com.melmelor.graphics.command.ThicknessCmd;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.popWindow.CalibrationItem;

import java.util.ArrayList;
import java.util.List;

public class GraphicLayer extends View {
    private static String TAG = "GraphicLayer";
    /**
     * Static, so every GraphicLayer instance shares one undo/redo history and one callback.
     */
    public static CommandManager mCommandManager = new CommandManager();
    public static String[] mUnit = {
            "pixels",
            "nm",
            "\u00b5m",
            "mm",
            "cm",
            "m",
            "inch"
    };
    private GestureDetector mGestureDetector;
    /**
     * Loaded from the "calibration_items" preferences in the constructor;
     * getLayerInfoFromCalibrationData copies its current item into mLayerInfo.
     */
    public volatile CalibrationData mCalibrationData;
    /**
     * List order is draw order: the last element is painted last and so sits on top. The touch
     * search walks from the end so that the topmost shape wins.
     */
    private List<BaseShape> mGraphicList = new ArrayList<>();
    /**
     * Deep copies of the shapes, used as the restore point for resetShapes. Edits to mGraphicList
     * do not reach them until updateCopyList runs.
     */
    private final List<BaseShape> mGraphicListCopy = new ArrayList<>();
    /**
     * The selected shape. Delete, colour, thickness, info and drag all act on it.
     */
    private BaseShape mTopGraphic = null;
    /**
     * Kept outside mGraphicList and drawn after it. While it is non-null it takes over touch
     * dispatch and blocks add.
     */
    private BaseShape mFocusGraphic = null;
    private final GraphicFactory mGraphicFactory;
    /**
     * Maps shape coordinates to view coordinates for drawing. Its inverse maps touches back for
     * hit tests.
     */
    private final Matrix mGraphicViewMatrix;
    /**
     * Created on the first real drag step and executed on lift, so one whole drag becomes a single
     * undoable command.
     */
    private MoveCmd mMoveCommand = null;

    /**
     * The image rectangle in unzoomed screen pixels, filled in by setupImageRect. While all four
     * bounds are zero, nearly every touch other than a lift falls outside it and is not consumed.
     */
    private float mBoundLeft = 0.0f;
    private float mBoundRight = 0.0f;
    private float mBoundTop = 0.0f;
    private float mBoundBottom = 0.0f;
    /**
     * Size factor passed to the factory for each new shape; set by setZoom.
     */
    private volatile float mZoom = 1.0f;
    private TpExifManager.LayerInfo mLayerInfo = new TpExifManager.LayerInfo();
    private Handler mToolbarHandler = null;
    /**
     * Drags shorter than this distance, in raw view pixels from the down point, are not treated as
     * moves.
     */
    private float mTouchSlop = 0;
    /**
     * Stored in raw view coordinates, not inverted ones, because the slop test compares raw event
     * positions.
     */
    private PointF mPtTouchDown = new PointF(0, 0);

    public GraphicLayer(Context context) {
        this(context, null);
    }

    public GraphicLayer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mGraphicFactory = new GraphicFactory(context);
        mGraphicViewMatrix = new Matrix();
        SharedPreferences pref = context.getSharedPreferences("calibration_items", Context.MODE_PRIVATE);
        registGestureDetector();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Must come before getLayerInfoFromCalibrationData, which reads mCalibrationData.
        mCalibrationData = new CalibrationData(pref);
        getLayerInfoFromCalibrationData();
    }

    /**
     * Updates only mLayerInfo. Call updateInfo afterwards so that existing shapes pick up the new
     * scale and unit.
     */
    public void getLayerInfoFromCalibrationData() {
        CalibrationItem item = mCalibrationData.getCalibrationItem();
        mLayerInfo.setScale(item.tmpScale);
        mLayerInfo.setUnit(item.unit);
    }

    public void updateSharedPreference()
    {
        mCalibrationData.saveToSharedPreference();
    }



    /**
     * Pushes the current scale and unit into every shape and has each one recompute its info
     * before the redraw.
     */
    public void updateInfo()
    {
        for (BaseShape shape : mGraphicList) {
            shape.mScale = mLayerInfo.getScale();
            shape.mUnit = mLayerInfo.getUnit();
            shape.updateInfo();
        }
        postInvalidate();
    }

    /**
     * Keeps the caller's list by reference, so later edits here change that list. A ScaleBar found
     * in it becomes the factory's scale bar; if there are several, the last one wins. Every shape
     * is deselected and given the current bounds, then copied into the restore snapshot.
     */
    public void setM_graphicList(List<BaseShape> pList) {
        mGraphicList = pList;
        for (BaseShape shape : mGraphicList) {
            if (shape instanceof ScaleBar) {
                if (mGraphicFactory != null) {
                    mGraphicFactory.mScaleBar = (ScaleBar) shape;
                }
            }
            shape.setActive(false);
            shape.setBoundRect(mBoundLeft, mBoundRight, mBoundTop, mBoundBottom);
        }
        mGraphicListCopy.clear();
        for (BaseShape shape : mGraphicList)
        {
            mGraphicListCopy.add(shape.copy());
        }
        updateInfo();
        postInvalidate();
    }

    public void setToolbarHandler(Handler handler) {
        mToolbarHandler = handler;
    }

    /**
     * Copies the snapshot again instead of moving it in, so the snapshot stays unchanged for later
     * resets. Unlike setM_graphicList, it does not call updateInfo.
     */
    public void resetShapes() {

        mGraphicList.clear();
        mTopGraphic = null;
        for (BaseShape shape : mGraphicListCopy) {
            mGraphicList.add(shape.copy());
        }
        for (BaseShape shape : mGraphicList) {
            if (shape instanceof ScaleBar) {
                if (mGraphicFactory != null) {
                    mGraphicFactory.mScaleBar = (ScaleBar) shape;
                }
            }
            shape.setActive(false);
            shape.setBoundRect(mBoundLeft, mBoundRight, mBoundTop, mBoundBottom);
        }
        postInvalidate();
    }

    public void updateCopyList()
    {
        mGraphicListCopy.clear();
        for (BaseShape shape : mGraphicList) {
            mGraphicListCopy.add(shape.copy());
        }
    }

    /**
     * Returns false and adds nothing while a focus graphic is set or when the factory returns
     * null. Any previous selection is dropped first, and the new shape becomes mTopGraphic.
     */
    @SuppressLint("HandlerLeak")
    public boolean add(TpConst.SHAPE_TYPE type)   {
        if (mFocusGraphic != null) {
            return false;
        }
        if (mTopGraphic != null) {
            mTopGraphic.setActive(false);
            mTopGraphic = null;
        }
        BaseShape pShape = mGraphicFactory.createGraphic(type,mZoom);
        if (pShape == null) {
            return false;
        }
        pShape.setBoundRect(mBoundLeft, mBoundRight, mBoundTop, mBoundBottom);
        mTopGraphic = pShape;
        if (mTopGraphic instanceof TextRect) {
            ((TextRect) mTopGraphic).setHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    postInvalidate();
                }
            });
        }
        // If the new ScaleBar equals one already in the list, that one is made active and
        // selected. Nothing is added, and false is returned.
        if (mTopGraphic instanceof ScaleBar) {
            for (BaseShape shape : mGraphicList) {
                if (shape.equals(mTopGraphic)) {
                    mTopGraphic.setActive(true);
                    postInvalidate();
                    return false;
                }
            }
        }
        mTopGraphic.mUnit = mLayerInfo.getUnit();
        mTopGraphic.mScale = mLayerInfo.getScale();
        // Going through AddCmd puts the new shape into mGraphicList and makes the addition
        // undoable.
        mCommandManager.executeCommand(new AddCmd(mTopGraphic, mGraphicList));
        postInvalidate();
        return true;
    }

    /**
     * Builds a shape without adding it to the list or the command history. Only TYPE_CALIBRATION
     * and TYPE_RECTANGLE produce a shape; every other type returns null. A rectangle is also given
     * COLOR_LINE3 and the special flag.
     */
    public BaseShape createGraphic(TpConst.SHAPE_TYPE type, @Nullable Handler handler) {
        BaseShape pShape = null;
        switch(type) {
            case TYPE_CALIBRATION: {
                pShape = mGraphicFactory.createGraphic(type,mZoom);
                pShape.setBoundRect(mBoundLeft, mBoundRight, mBoundTop, mBoundBottom);
            }
            break;
            case TYPE_RECTANGLE: {
                pShape = mGraphicFactory.createGraphic(type,mZoom);
                pShape.setBoundRect(mBoundLeft, mBoundRight, mBoundTop, mBoundBottom);
                pShape.setColor(TpConst.GRAPHIC_LINECOLOR.COLOR_LINE3);
                pShape.setSpecial(true);
            }
            case TYPE_FOUCSGRAPHIC:
            default:
                break;
        }
        if (pShape != null) {
            pShape.mUnit = mLayerInfo.getUnit();
            pShape.mScale = mLayerInfo.getScale();
        }
        return pShape;
    }

    /**
     * Deselects the current shape before installing the focus graphic. Passing null has the same
     * effect on touches as removeFocusGraphic.
     */
    public void addFocusGraphic(BaseShape pShape) {
        if (mTopGraphic != null) {
            mTopGraphic.setActive(false);
            mTopGraphic = null;
        }
        mFocusGraphic = pShape;
        postInvalidate();
    }

    public List<BaseShape> getGraphicList() {
        return mGraphicList;
    }

    /**
     * A focus graphic takes precedence. Otherwise the selection is reported only while it is
     * active, and the first instanceof test that matches decides the type. An inactive selection
     * or an unknown class gives TYPE_NONE.
     */
    public TpConst.SHAPE_TYPE hasTopItem() {
        if (mFocusGraphic != null) {
            return TpConst.SHAPE_TYPE.TYPE_FOUCSGRAPHIC;
        }
        else if (mTopGraphic != null && mTopGraphic.isActive()) {
            if (mTopGraphic instanceof Line) {
                return TpConst.SHAPE_TYPE.TYPE_LINE;
            }
            else if (mTopGraphic instanceof DoubleLine) {
                return TpConst.SHAPE_TYPE.TYPE_DOUBLELINE;
            }
            else if (mTopGraphic instanceof ArrowLine) {
                return TpConst.SHAPE_TYPE.TYPE_ARROWLINE;
            }
            else if (mTopGraphic instanceof Rectangle) {
                return TpConst.SHAPE_TYPE.TYPE_RECTANGLE;
            }
            else if (mTopGraphic instanceof Circle) {
                return TpConst.SHAPE_TYPE.TYPE_CIRCLE;
            }
            else if (mTopGraphic instanceof TextRect) {
                return TpConst.SHAPE_TYPE.TYPE_TEXT;
            }
            else if (mTopGraphic instanceof ScaleBar) {
                return TpConst.SHAPE_TYPE.TYPE_SCALEBAR;
            }
            else if (mTopGraphic instanceof Calibration) {
                return TpConst.SHAPE_TYPE.TYPE_CALIBRATION;
            }
            else if (mTopGraphic instanceof Dot) {
                return  TpConst.SHAPE_TYPE.TYPE_DOT;
            }
            else if (mTopGraphic instanceof Corner) {
                return TpConst.SHAPE_TYPE.TYPE_CORNER;
            }
            else if (mTopGraphic instanceof Polygon) {
                return TpConst.SHAPE_TYPE.TYPE_POLYGON;
            }
            else
            {
                return TpConst.SHAPE_TYPE.TYPE_NONE;
            }
        }
        else
        {
            return TpConst.SHAPE_TYPE.TYPE_NONE;
        }
    }

    public void removeFocusGraphic() {
        mFocusGraphic = null;
        postInvalidate();
    }

    /**
     * Returns a new nine-element array, so callers can change it without touching the matrix.
     */
    public float[] getMatrixValues() {
        float[] values = new float[9];
        mGraphicViewMatrix.getValues(values);
        return values;
    }

    /**
     * Resets only scale and translation; skew and perspective entries keep their values.
     */
    public void resetMatrix() {
        float[] matrixValues = getMatrixValues();
        matrixValues[Matrix.MSCALE_X] = 1.0f;
        matrixValues[Matrix.MSCALE_Y] = 1.0f;
        matrixValues[Matrix.MTRANS_X] = 0.0f;
        matrixValues[Matrix.MTRANS_Y] = 0.0f;
        mGraphicViewMatrix.setValues(matrixValues);
        postInvalidate();
    }

    /**
     * Scales about the view centre, with the pan given in half-view units. For example, with scale
     * 2, zero pan and width 1000, transX = (1-2)*500 = -500, so x=500 maps to 2*500-500 = 500 and
     * the centre stays put. The y pan is subtracted, so a positive pan.y shifts content up.
     */
    public void resetMatrix(float scale, PointF panOffsetScaled) {
        float[] matrixValues = new float[9];
        mGraphicViewMatrix.getValues(matrixValues);
        matrixValues[Matrix.MSCALE_X] = scale;
        matrixValues[Matrix.MSCALE_Y] = scale;
        matrixValues[Matrix.MTRANS_X] = ((1-scale)+panOffsetScaled.x)*this.getWidth()/2;
        matrixValues[Matrix.MTRANS_Y] = ((1-scale)-panOffsetScaled.y)*this.getHeight()/2;
        mGraphicViewMatrix.setValues(matrixValues);
        postInvalidate();
    }

    /**
     * Maps the array in place and returns the same array. If the matrix cannot be inverted,
     * tempMatrix stays identity and the points come back unchanged.
     */
    public float[] invertPoints(float[] points) {
        Matrix tempMatrix = new Matrix();
        mGraphicViewMatrix.invert(tempMatrix);
        tempMatrix.mapPoints(points);
        return points;
    }

    /**
     * Deletion runs through DeleteCmd so undo can bring the shape back.
     */
    public void deleteTopItem() {
        if (mTopGraphic != null) {
            mCommandManager.executeCommand(new DeleteCmd(mTopGraphic, mGraphicList));
            mTopGraphic = null;
            postInvalidate();
        }
    }

    public void deleteAllItem() {
        mTopGraphic = null;
        mCommandManager.executeCommand(new DeleteAllCmd(null, mGraphicList));
        postInvalidate();
    }

    /**
     * Clears the list directly, outside the command system, and wipes both histories. Because the
     * manager is static, this wipes them for every instance.
     */
    public void resetGraphicLayer() {
        mGraphicList.clear();
        mTopGraphic = null;
        mCommandManager.clearRedo();
        mCommandManager.clearUndo();
        postInvalidate();
    }

    /**
     * Shapes are drawn in their own coordinates through the view matrix. save/restore keeps that
     * matrix from affecting later drawing on the canvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.setMatrix(mGraphicViewMatrix);
        for (int i = 0; i < mGraphicList.size(); ++i) {
            mGraphicList.get(i).draw(canvas);
        }
        if (mFocusGraphic != null)
            mFocusGraphic.draw(canvas);
        canvas.restore();
        if (mToolbarHandler != null) {
            // Sends an empty message with code 0 to the toolbar after every frame.
            mToolbarHandler.sendEmptyMessage(0);
        }
    }

    public boolean IsTopItemInfoVisible() {
        return mTopGraphic != null && mTopGraphic.isInfoVisible();
    }

    /**
     * With nothing selected it falls back to THICKNESS_M; GetTopItemLineColor falls back to
     * COLOR_LINE1.
     */
    public TpConst.GRAPHIC_THICKNESS GetTopItemThickness() {
        if (mTopGraphic != null) {
            return mTopGraphic.getThickness();
        }
        return TpConst.GRAPHIC_THICKNESS.THICKNESS_M;
    }

    public TpConst.GRAPHIC_LINECOLOR GetTopItemLineColor() {
        if (mTopGraphic != null) {
            return mTopGraphic.getLineColor();
        }
        return TpConst.GRAPHIC_LINECOLOR.COLOR_LINE1;
    }

    /**
     * Takes the larger of the width and height ratios to the screen, then scales it by zoom/width
     * unless zoom is 0. Example: screen 1920x1080 and frame 3840x2160 give 2. With zoom 1920 that
     * becomes 2*(1920/3840) = 1.
     */
    public void setZoom(int width, int height, int zoom) {
        float scaledW = (float) width/(float) MainActivity.ScreenWidth;
        float scaledH = (float) height/(float) MainActivity.ScreenHeight;
        mZoom = Math.max(scaledW, scaledH) * (zoom==0? 1.0f : (float)zoom / (float)width);
    }

    /**
     * Toggles info visibility through an undoable InfoCmd and returns the new visibility.
     */
    public boolean onChangeInfoVisible() {
        if (mTopGraphic == null) {
            return false;
        }
        mCommandManager.executeCommand(new InfoCmd(mTopGraphic));
        postInvalidate();
        return mTopGraphic.isInfoVisible();
    }

    public void onChangeLineThickness(TpConst.GRAPHIC_THICKNESS thickness) {
        if (mTopGraphic != null) {
            mCommandManager.executeCommand(new ThicknessCmd(mTopGraphic, thickness));
            postInvalidate();
        }
    }

    public void onChangeLineColor(TpConst.GRAPHIC_LINECOLOR color) {
        if (mTopGraphic != null) {
            mCommandManager.executeCommand(new ColorCmd(mTopGraphic, color));
            postInvalidate();
        }
    }

    /**
     * Runs when a press lands again on the already-selected shape. A Dot changes its point count
     * at the press position; a Polygon only redraws.
     */
    private void multiClicked(float x, float y) {
        if (mTopGraphic instanceof Dot) {
            ((Dot) mTopGraphic).changePointNum(x, y);
            postInvalidate();
        }
        else if (mTopGraphic instanceof Polygon) {
            postInvalidate();
        }
    }

    /**
     * Same as hideTopGraphic, but without a redraw.
     */
    public void setInActive() {
        if (mTopGraphic != null) {
            mTopGraphic.setActive(false);
            mTopGraphic = null;
        }
    }

    public float getBoundLeft()
    {
        return mBoundLeft;
    }

    public float getBoundRight()
    {
        return mBoundRight;
    }

    public float getBoundTop()
    {
        return mBoundTop;
    }

    public float getBoundBottom()
    {
        return mBoundBottom;
    }

    /**
     * Only onDoubleTap ever consumes an event. Every other callback returns false, so
     * onTouchEvent's own switch handles all other events.
     */
    private void registGestureDetector() {
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent event) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {

            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                return false;
            }
        });
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // TYPE_TEXT is returned only with no focus graphic and an active TextRect
                // selected, so the cast below holds.
                if (hasTopItem() != TpConst.SHAPE_TYPE.TYPE_TEXT) {
                    return false;
                }
                float pts[] = {event.getX(), event.getY()};
                invertPoints(pts);
                if (mTopGraphic.isBodyContains(pts[0], pts[1])) {
                    ((TextRect)mTopGraphic).Edit(getContext());
                    // Rewriting the action to cancel, together with returning true, keeps
                    // onTouchEvent from running its switch on this event.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pts[] = {event.getX(), event.getY()};
        // Hit tests and bounds checks work in shape coordinates, the same unzoomed space as
        // mBound*.
        invertPoints(pts);
        // Touches outside the image rect are not consumed, so they reach views underneath; a lift
        // there still ends a drag begun inside.
        if (event.getAction() != MotionEvent.ACTION_UP && (pts[0] < mBoundLeft || pts[0] > mBoundRight || pts[1] < mBoundTop || pts[1] > mBoundBottom)) {
            return false;
        }
        // A non-clickable layer lets every touch pass through.
        if (!isClickable()) {
            return false;
        }
        // The gesture detector sees every event first; it only claims a double tap on the selected
        // text shape.
        boolean res = mGestureDetector.onTouchEvent(event);
        if (!res) {
            switch (event.getAction()) {
                // The scan goes from top to bottom. If a shape above the selection contains the
                // point, that shape is selected and moved to the end of the list, which raises it
                // without a command. A hit on the selection itself counts as a repeat tap. If
                // nothing is hit, false is returned, so this view gets no further events of the
                // gesture and a drag must start on a shape.
                case MotionEvent.ACTION_DOWN: {
                    mPtTouchDown.set(event.getX(), event.getY());
                    boolean isMultiClick = false;
                    //find top shape
                    for (int i = mGraphicList.size() - 1; i >= 0; --i)
                    {
                        if (mGraphicList.get(i) == mTopGraphic) {
                            // Runs whenever the scan reaches the selection, hit or not, so it is
                            // reactivated and its info-region flag refreshed on every press that
                            // gets this far.
                            mTopGraphic.setActive(true);
                            boolean isInfoContains = mTopGraphic.IsInfoContains(pts[0], pts[1]);
                            mTopGraphic.setOnInfoRegion(isInfoContains);
                            if (mTopGraphic.isBodyContains(pts[0], pts[1]) || isInfoContains) {
                                isMultiClick = true;
                                break;
                            }
                        }
                        else {
                            if (mGraphicList.get(i).isBodyContains(pts[0], pts[1])) {
                                if (mTopGraphic != null) {
                                    mTopGraphic.setActive(false);
                                }
                                mGraphicList.get(i).setActive(true);
                                mTopGraphic = mGraphicList.get(i);
                                mTopGraphic.setOnInfoRegion(mTopGraphic.IsInfoContains(pts[0], pts[1]));
                                mGraphicList.remove(i);
                                mGraphicList.add(mTopGraphic);
                                postInvalidate();
                                return true;
                            }
                        }
                    }
                    if (isMultiClick) {
                        multiClicked(pts[0], pts[1]);
                        return true;
                    }
                } break;
                // The pending move is brought up to date before the manager executes it. A lift
                // returns true whenever a shape is selected, even if it never moved.
                case MotionEvent.ACTION_UP: {
                    if (mMoveCommand != null) {
                        mMoveCommand.Update();
                        mCommandManager.executeCommand(mMoveCommand);
                        mMoveCommand = null;
                    }
                    if (mTopGraphic != null) {
                        mTopGraphic.touchUp();
                        postInvalidate();
                        return true;
                    }
                } break;
                case MotionEvent.ACTION_MOVE: {
                    // Movement under the slop on both axes is ignored. For example, with a slop of
                    // 16, a shift of 10 right and 5 down still counts as a press.
                    if (Math.abs(event.getX() - mPtTouchDown.x) < mTouchSlop && Math.abs(event.getY() - mPtTouchDown.y) < mTouchSlop) {
                        break;
                    }
                    if (mTopGraphic != null) {
                        // isMoving limits MoveCmd creation to the first out-of-slop step of a
                        // drag. Calibration shapes get no MoveCmd, so their moves cannot be
                        // undone.
                        if (!mTopGraphic.isMoving()) {
                            if (mTopGraphic.getType() != TpConst.SHAPE_TYPE.TYPE_CALIBRATION) {
                                mMoveCommand = new MoveCmd(mTopGraphic);
                            }
                        }
                        mTopGraphic.setMovingState(true);
                        mTopGraphic.move(pts[0], pts[1]);
                        mTopGraphic.click(false);
                        postInvalidate();
                        return true;
                    }
                } break;
            }
        }
        return res;
    }

    /**
     * While a focus graphic exists, onTouchEvent never runs and only the focus graphic can be
     * dragged. A press outside it returns false, so the touch can reach views below.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mFocusGraphic == null) {
            return super.dispatchTouchEvent(ev);
        }
        float pts[] = {ev.getX(), ev.getY()};
        invertPoints(pts);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (mFocusGraphic.isBodyContains(pts[0], pts[1])) {
                    mFocusGraphic.setMovingState(true);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (mFocusGraphic.isMoving()) {
                    mFocusGraphic.touchUp();
                    return true;
                }
                return  false;
            }
            // A move while not dragging falls through to default and returns false.
            case MotionEvent.ACTION_MOVE: {
                if (mFocusGraphic.isMoving()) {
                    mFocusGraphic.move(pts[0], pts[1]);
                    postInvalidate();
                    return true;
                }
            }
            default:break;
        }
        return false;
    }

    public void Undo() {
        mCommandManager.undo();
        postInvalidate();
    }

    public void Redo() {
        mCommandManager.redo();
        postInvalidate();
    }

    /**
     * Replaces the callback on the shared manager for every instance.
     */
    public void setOnCommandCallBack(CommandManager.OnCommandCallBack callBack) {
        mCommandManager.setCallBack(callBack);
    }

    /**
     * Keeps the given info by reference and pushes its scale and unit into every shape.
     */
    public void setLayerInfo(TpExifManager.LayerInfo info) {
        mLayerInfo = info;
        updateInfo();
    }

    public double getScale() {
        return mLayerInfo.getScale();
    }

    public int getUnit() {
        return mLayerInfo.getUnit();
    }

    /**
     * Fits the image's aspect ratio inside the screen, centred. Example: for a 1920x1080 screen
     * and a 4000x3000 image, width = 1.333/1.778 = 0.75, giving bounds of 240..1680 by 0..1080. A
     * zero size leaves the old bounds. Existing shapes keep their old bound rect; only shapes
     * created or adopted later get the new one.
     */
    public void setupImageRect(int imageWidth, int imageHeight) {
        if (imageHeight == 0 || imageWidth == 0) {
            return;
        }
        if (MainActivity.ScreenWidth == 0 || MainActivity.ScreenHeight == 0) {
            return;
        }
        float imageWHradio = (float)imageWidth/(float)imageHeight;
        float screenWHratio = (float)MainActivity.ScreenWidth/(float)MainActivity.ScreenHeight;
        float width;
        float height;
        float left;
        float right;
        float top;
        float bottom;
        if (imageWHradio > screenWHratio) {
            width = 1.0f;
            height = 1.0f * screenWHratio / imageWHradio;
        }
        else {
            width = 1.0f * imageWHradio / screenWHratio;
            height = 1.0f;
        }
        left = (-width + 1) / 2;
        right = (width + 1) / 2;
        top = (-height + 1) / 2;
        bottom = (height + 1) / 2;
        mBoundLeft = left * MainActivity.ScreenWidth;
        mBoundRight = right * MainActivity.ScreenWidth;
        mBoundTop = top * MainActivity.ScreenHeight;
        mBoundBottom = bottom * MainActivity.ScreenHeight;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
    }


    public void hideTopGraphic() {
        if (mTopGraphic != null) {
            mTopGraphic.setActive(false);
            mTopGraphic = null;
            postInvalidate();
        }
    }

    /**
     * 0 mirrors horizontally and 1 mirrors vertically about the image rectangle's centre; any
     * other value does nothing. With bounds 240..1680, x' = -x + 1920, so 240 becomes 1680. The
     * change goes straight to the shapes, outside the command history, so it cannot be undone.
     */
    public void flip(int isHorFlip) {
        Matrix matrix = new Matrix();
        if (isHorFlip == 0) {
            // Row-major 3x3 values, the order Matrix.setValues expects.
            float[] pts = {-1, 0, mBoundLeft + mBoundRight, 0, 1, 0, 0, 0, 1};
            matrix.setValues(pts);
        }
        else if (isHorFlip == 1) {
            float[] pts = {1, 0, 0, 0, -1, mBoundTop + mBoundBottom, 0, 0, 1};
            matrix.setValues(pts);
        }
        else {
            return;
        }
        for (BaseShape shape : mGraphicList) {
            shape.invertKeyPoint(matrix);
        }
        postInvalidate();
    }

    /**
     * Reloads the factory's strings, then has each shape rebuild its info so existing shapes pick
     * them up.
     */
    public void reloadStringResource() {
        mGraphicFactory.loadStringResource();
        for (BaseShape shape : mGraphicList) {
            shape.updateInfo();
        }
        postInvalidate();
    }
}
