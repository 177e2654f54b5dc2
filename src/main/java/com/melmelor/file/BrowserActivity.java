/*
 * Full-screen viewer that pages through the gallery's file list in a ViewPager, with an edit mode
 * for drawing measurement shapes on the current page. dispatchTouchEvent first decides whether a
 * horizontal drag should turn the page or stay on the image. onTouchEvent then feeds tap,
 * double-tap and pinch detectors that toggle the side bars, reset the view, zoom or pan the page.
 * Edits go through the shared GraphicLayer command manager, whose undo and redo stacks are emptied
 * whenever an edit session ends or a save is declined. Leaving a modified page by swiping,
 * confirming or returning raises a save prompt; accepting either burns the shapes into the image
 * or keeps them as a layer, depending on the burn toggle.
 */
package com.melmelor.file;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.melmelor.MainActivity;
import com.melmelor.PanelContainer;
import com.melmelor.file.ImageManager.FileItem;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toolbar.ToolButtonView;
import com.melmelor.toupview.R;
import com.melmelor.toupview.popWindow.PropPanel;

import java.util.LinkedList;

/**
 * BrowserActivity类
 *
 * Measure方法
 * @see #onBtnMeasureClicked
 *
 * 返回键：有未保存的修改时弹出保存提示，否则结束界面
 * @see #onBtnReturnClicked
 *
 * 图片编辑操作
 * @see GraphicLayer
 *
 * 重载事件
 * @see #onTouchEvent
 * @see #dispatchTouchEvent
 * @see #onScale
 */
public class BrowserActivity extends FragmentActivity implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Receives events from both dispatchTouchEvent (ACTION_DOWN only) and onTouchEvent, and turns
     * them into single taps and double taps.
     */
    private GestureDetector mGesture = null;
    private ScaleGestureDetector mScaleGestureDetector = null;
    private ToolButtonView mToolButtonView = null;
    private PanelContainer mLeftBar = null;
    private PanelContainer mRightBar = null;

    /**
     * Captured from the adapter on every ACTION_DOWN. The save callbacks, onPageSelected and
     * changeEditMode act on this field rather than asking the adapter again, so after a swipe it
     * still refers to the page that was left.
     */
    private TpPage mCurrentPage = null;

    private TpPageAdapter mPageAdapter;

    /**
     * The same list FilePage hands out, passed on to the page adapter.
     */
    private LinkedList<FileItem> mData;

    /**
     * True between a Measure click and a Confirm or Return click; while true, dispatchTouchEvent
     * never turns paging on.
     */
    private Boolean mIsEditMode = false;
    /**
     * Flipped only by the burn button and never reset here, so the choice carries over to later
     * pages and later edit sessions; it picks which save routine runs.
     */
    private Boolean mIsBurnMode = false;

    private TpPageView mPageView;

    private PropPanel mPropPanel;
    private ImageButton mBtnReturn, mBtnMeasure, mBtnConfirm, mBtnBurn, mBtnProp;


    /**
     * System touch slop in pixels; horizontal moves shorter than this since mTouchPoint are
     * ignored when deciding whether to page.
     */
    private float mMinSlop = 0;
    /**
     * Reference point for the horizontal paging delta, set on ACTION_DOWN and on each move that is
     * past the slop or ignored for paging.
     */
    private final PointF mTouchPoint = new PointF();

    // 切换图片或退出编辑模式时的保存提示回调
    private final MainActivity.OnWarnCallback mFlingCallback = new MainActivity.OnWarnCallback() {
        // Accepting saves the captured page but stays in the viewer, so the burn path reloads the
        // image afterward.
        @Override
        public void onAccept() {
            saveModifiedLayer(false);
        }

        // Declining drops the shapes on the captured page and empties both command stacks.
        @Override
        public void onReject() { clearRedoAndUndoStack(); }

    };

    /**
     * Used by the return button; both answers close the activity, and accepting saves with exiting
     * set so the burn path skips reloading the image.
     */
    private final MainActivity.OnWarnCallback mExitCallback = new MainActivity.OnWarnCallback() {

        @Override
        public void onAccept() {
            saveModifiedLayer(true);
            finish();
        }

        @Override
        public void onReject() {
            clearRedoAndUndoStack();
            finish();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while images are being viewed or measured.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.lyt_imagebrowser);
        mMinSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        findViews();
        setListeners();

        mData = FilePage.getFileItemList();
        // Starting page index from the launching intent, 0 if absent.
        int pos = getIntent().getIntExtra("index", 0);

        mPageAdapter = new TpPageAdapter(this,mData);
        mPageView.setAdapter(mPageAdapter);
        mPageView.setCurrentItem(pos);

        mPropPanel = new PropPanel();
        // The property panel is added once, hidden, and afterwards only shown or hidden by later
        // transactions.
        getSupportFragmentManager().beginTransaction().add(R.id.proppanel_container, mPropPanel).hide(mPropPanel).commit();

        mPageView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // Runs after the pager has moved, when mCurrentPage still holds the page captured at
            // the touch down, i.e. the page that was left. If that page was modified, its view is
            // reset and the prompt's answer is applied to it through mFlingCallback.
            @Override
            public void onPageSelected(int arg0) {
                if(null != mCurrentPage && true == mCurrentPage.hasBeenModified()){
                    mCurrentPage.resetView();
                    MainActivity.Alert2(mPageView.getContext(),getResources().getString(R.string.str_warn), getResources().getString(R.string.str_alert_save), null, null, mFlingCallback);
                }
            }
        });

        mGesture = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent arg0) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent arg0) {
            }

            @Override
            public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {

                return false;
            }

            @Override
            public void onShowPress(MotionEvent arg0) {

            }

            // With no top item on the current page, both side bars are shown or hidden together,
            // following the left bar's visibility; otherwise the page's shapes are hidden instead.
            @Override
            public boolean onSingleTapUp(MotionEvent arg0) {
                TpPage currentPage = mPageAdapter.getCurrentPage();
                if(currentPage.hasNoTopItem()){
                    if (mLeftBar.getVisibility() == View.GONE) {
                        mLeftBar.setVisibility(View.VISIBLE);
                        mRightBar.setVisibility(View.VISIBLE);
                    } else {
                        mLeftBar.setVisibility(View.GONE);
                        mRightBar.setVisibility(View.GONE);
                    }
                }else{
                    mCurrentPage.hideShapes();
                }
                return false;
            }
        });

        mGesture.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            // A double tap restores the current page's default view.
            @Override
            public boolean onDoubleTap(MotionEvent arg0) {
                TpPage currentPage = mPageAdapter.getCurrentPage();
                currentPage.resetView();
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent arg0) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent arg0) {
                return false;
            }

        });

        // The activity is its own scale listener; at this point mCurrentPage is still null, so the
        // clear below only empties the command stacks.
        mScaleGestureDetector = new ScaleGestureDetector(this, this);
        clearRedoAndUndoStack();
    }

    @SuppressLint("HandlerLeak")
    private void findViews() {
        mBtnReturn = findViewById(R.id.btn_return);
        mBtnMeasure = findViewById(R.id.btn_measure);
        mBtnBurn = findViewById(R.id.btn_burn);
        mBtnConfirm = findViewById(R.id.btn_confirm);

        mLeftBar = findViewById(R.id.leftBar);
        mRightBar = findViewById(R.id.rightBar);

        mToolButtonView = findViewById(R.id.toolButtonView);
        mToolButtonView.EnableCali(false);
        // Message what 0 hides the property panel and any other value re-initialises it; both are
        // ignored while the panel is already hidden.
        mToolButtonView.setPanelPropHandler(new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if(true == mPropPanel.isHidden()) return;
                if (msg.what == 0){
                    getSupportFragmentManager().beginTransaction().hide(mPropPanel).commit();
                }else{
                    mPropPanel.init();
                }
            }
        });

        mBtnProp = mToolButtonView.findViewById(R.id.btn_prop);
        FrameLayout proppanel = findViewById(R.id.proppanel_container);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) proppanel.getLayoutParams();
        // Lets the panel container align to the parent in place of an absent anchor view.
        param.alignWithParent = true;

        mPageView = findViewById(R.id.viewpager);
    }

    /**
     * Pinch factor and focus are passed straight to the current page; returning true marks the
     * event handled, so the next factor is measured from this event rather than accumulated.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        float scale = detector.getScaleFactor();
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();
        TpPage currentPage = mPageAdapter.getCurrentPage();
        currentPage.onScale(scale, focusX, focusY);

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to report onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**********************************************************************************************/
    /** 基础操作————返回键
     *
     * case(1)只返回图库 无编辑反应
     * case(2)存在弹窗处理情况
     * case(3)返回图库且保存新的编辑后图片
     *
     */
    private final View.OnClickListener onBtnReturnClicked = new View.OnClickListener() {
        // Leaves edit mode by restoring the buttons directly, without calling changeEditMode, then
        // either prompts to save through mExitCallback or closes at once when nothing was
        // modified.
        @Override
        public void onClick(View v) {
            mIsEditMode = false;

            mBtnMeasure.setVisibility(View.VISIBLE);
            mBtnConfirm.setVisibility(View.GONE);
            mToolButtonView.setVisibility(View.GONE);
            mBtnBurn.setVisibility(View.GONE);

            TpPage page = mPageAdapter.getCurrentPage();

            if(page.hasBeenModified() == true){
                MainActivity.Alert2(v.getContext(),
                        v.getContext().getResources().getString(R.string.str_warn),
                        v.getContext().getString(R.string.str_alert_save),
                        null,
                        null,
                        mExitCallback);
            }else{
                finish();
            }
        }
    };

    /**
     * Reached for events that child views did not consume. The scale detector only sees
     * multi-pointer events, while the tap detector sees all of them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        TpPage currentPage = mPageAdapter.getCurrentPage();
        int pointerCount = event.getPointerCount();
        if (pointerCount > 1) {
            mScaleGestureDetector.onTouchEvent(event);
        }
        mGesture.onTouchEvent(event);
        if (MotionEvent.ACTION_MOVE == action) {
            int histCnt = event.getHistorySize();
            if (histCnt >= 1) {
                // Pans by the gap to the latest batched sample, with y reversed: from historical
                // (100, 200) to current (110, 190) gives trans(10, 10).
                currentPage.trans(event.getX() - event.getHistoricalX(histCnt - 1),
                        event.getHistoricalY(histCnt - 1) - event.getY());
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Every gesture starts with paging disabled; paging is switched on only by a one-finger
     * horizontal drag outside edit mode that passes the slop toward a page border the current page
     * reports as reached.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        TpPage currentPage = mPageAdapter.getCurrentPage();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mPageView.setPaging(false);
                mGesture.onTouchEvent(event);
                mTouchPoint.set(event.getX(), event.getY());

                mCurrentPage = mPageAdapter.getCurrentPage();

                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_MOVE:
                // With two or more fingers, or while editing, the point is only tracked so paging
                // stays off.
                if (event.getPointerCount() >= 2 || true == mIsEditMode) {
                    mTouchPoint.set(event.getX(), event.getY());
                } else {
                    //判断两点之间的距离
                    float deltaX = mTouchPoint.x - event.getX();
                    if (Math.abs(deltaX) < mMinSlop) {
                        // Returns without moving mTouchPoint, so small moves add up until they
                        // pass the slop.
                        return super.dispatchTouchEvent(event);
                    }

                    if ((deltaX > 0 && currentPage.isBorderRightTriggered()) || (deltaX < 0 && currentPage.isBorderLeftTriggered())) {
                        mPageView.setPaging(true);
                    }

                    // Later deltas are measured from this move.
                    mTouchPoint.set(event.getX(), event.getY());
                }
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(event);
    }
    /**********************************************************************************************/


    /**********************************************************************************************/
    /** 编辑操作
     */
    void setListeners() {
        mBtnReturn.setOnClickListener(onBtnReturnClicked);
        mBtnMeasure.setOnClickListener(onBtnMeasureClicked);
        mBtnBurn.setOnClickListener(onBtnBurnClicked);
        mBtnConfirm.setOnClickListener(onBtnConfirmClicked);
        mBtnProp.setOnClickListener(onBtnPropClick);

        GraphicLayer.mCommandManager.clearRedo();
        GraphicLayer.mCommandManager.clearUndo();
    }

    private final View.OnClickListener onBtnPropClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The button's activated state records whether the panel is currently shown.
            if (view.isActivated()) {
                view.setActivated(false);
                getSupportFragmentManager().beginTransaction().hide(mPropPanel).commit();
            } else {
                view.setActivated(true);
                getSupportFragmentManager().beginTransaction().show(mPropPanel).commit();
            }
        }
    };

    /**
     *
     * 编辑操作1：measure
     */
    private final View.OnClickListener onBtnMeasureClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's selected state toggles, but edit mode is set to true on every click.
            v.setSelected(!v.isSelected());
            mIsEditMode = true;
            changeEditMode();

            TpPage currentPage = mPageAdapter.getCurrentPage();

            // The toolbar and property panel are bound to the current page's graphic layer before
            // measurement starts on it.
            mToolButtonView.bindGraphicLayer(currentPage.getGraphicLayer(), null);

            mPropPanel.attach(currentPage.getGraphicLayer());
            mPropPanel.init();

            if (null != currentPage) {
                currentPage.onBtnMeasureClicked(mIsEditMode);
            }
        }
    };

    /**
     * 编辑操作2：burn
     * 办法效果：保存到原图（Layer无效）
     */
    private final View.OnClickListener onBtnBurnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only changes how later saves are done; the icon and toast report the new mode.
            mIsBurnMode = !mIsBurnMode;

            if (mIsBurnMode) {
                mBtnBurn.setImageResource(R.drawable.measure_burn);
                Toast.makeText(BrowserActivity.this, R.string.str_measure_burn, Toast.LENGTH_SHORT).show();
            } else {
                mBtnBurn.setImageResource(R.drawable.measure_layer);
                Toast.makeText(BrowserActivity.this, R.string.str_measure_layer, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 编辑操作3：confirm
     *
     * 弹出提示逻辑，alert accept——保存；alert reject——放弃修改；
     */
    private final View.OnClickListener onBtnConfirmClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Leaves edit mode first. A modified page gets the save prompt with mFlingCallback, so
            // the viewer stays open; the stacks are cleared here right after the prompt is raised.
            mIsEditMode = false;
            changeEditMode();

            TpPage page = mPageAdapter.getCurrentPage();

            if(page.hasBeenModified()){
                MainActivity.Alert2(
                        v.getContext(),
                        v.getContext().getResources().getString(R.string.str_warn),
                        v.getContext().getString(R.string.str_alert_save),
                        null,
                        null,
                        mFlingCallback);
            }

            GraphicLayer.mCommandManager.clearRedo();
            GraphicLayer.mCommandManager.clearUndo();
        }
    };

    /**
     * The page's graphic layer is updated before either save routine runs; the exiting flag only
     * matters on the burn path.
     */
    private void saveModifiedLayer(boolean exiting){
        mCurrentPage.updateGraphicLayer();

        if(mIsBurnMode){
            saveModifiedLayerWithBurn(exiting);
        }else{
            saveModifiedLayerWithLayer();
        }
    }

    /**
     * Writes the shapes into the image itself, then resets the view and drops the shapes and
     * command stacks, since the shapes now live in the pixels.
     */
    private void saveModifiedLayerWithBurn(boolean exiting){
        if(null == mCurrentPage) mCurrentPage = mPageAdapter.getCurrentPage();
        mCurrentPage.saveWithBurn();
        mCurrentPage.resetView();
        clearRedoAndUndoStack();

        // The cached thumbnail is refreshed from the burned image so the grid matches the file.
        // The burned page's own file, as a save asked on a swipe comes after the pager moved on.
        FileItem fileItem = mCurrentPage.getFileItem();

        mPageAdapter.updateCacheInBackground(fileItem);

        // 退出界面时无需重新加载图片
        if (exiting) {
            return;
        }

        mPageAdapter.loadItemImg(fileItem, mCurrentPage.getBitmapView(), mCurrentPage.getGraphicLayer());
    }

    /**
     * Keeps the shapes on the page as a layer; only the command stacks are emptied.
     */
    private void saveModifiedLayerWithLayer(){
        if(null == mCurrentPage) mCurrentPage = mPageAdapter.getCurrentPage();
        mCurrentPage.saveWithLayer();
        GraphicLayer.mCommandManager.clearRedo();
        GraphicLayer.mCommandManager.clearUndo();
    }

    /**
     * Before the first touch mCurrentPage is null, so only the stacks are cleared.
     */
    private void clearRedoAndUndoStack(){
        if (null != mCurrentPage)
            mCurrentPage.resetShapes();
        GraphicLayer.mCommandManager.clearRedo();
        GraphicLayer.mCommandManager.clearUndo();
    }

    /**
     * 编辑模式切换
     * measure、confirm、burn、toolButton按键变换
     */
    private void changeEditMode() {
        if (mIsEditMode) {
            mBtnMeasure.setVisibility(View.GONE);
            mBtnConfirm.setVisibility(View.VISIBLE);
            mToolButtonView.setVisibility(View.VISIBLE);
            mBtnBurn.setVisibility(View.VISIBLE);
            mCurrentPage.setEdit(true);
        } else {
            mBtnMeasure.setVisibility(View.VISIBLE);
            mBtnConfirm.setVisibility(View.GONE);
            mToolButtonView.setVisibility(View.GONE);
            mBtnBurn.setVisibility(View.GONE);
            mCurrentPage.setEdit(false);

            // Leaving edit mode also hides the property panel if it is showing.
            if (!mPropPanel.isHidden()) {
                getSupportFragmentManager().beginTransaction().hide(mPropPanel).commit();
            }
        }
    }
    /**********************************************************************************************/
}
