/*
 * Shows the cameras reported by the shared TpLib instance as a grid and keeps the grid in step
 * with the library. While the fragment is visible, a one-thread scheduler makes a different camera
 * active once a second and asks it for a preview image. The library's callback handler then either
 * re-enumerates cameras or stores a decoded preview on the item with the matching ID. Wifi connect
 * broadcasts, swipe-to-refresh and closing the add popup also re-enumerate. updateList rebuilds
 * the adapter's list from an ID map, so items keep their previews across enumerations. onShow and
 * onHidden are paired through mViewState, so the timer and receiver start and stop once per
 * visibility change.
 */
package com.melmelor.camlist;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmelor.MainActivity;
import com.melmelor.activity.AddCamPopWindow;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.TpLib;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CamListPage extends Fragment {
    /**
     * Assigned in findViews from TpLib.getInstance(). onShow and every refresh path use it, so the
     * view must be created before the fragment is first shown.
     */
    public static TpLib mLib = null;
    /**
     * The full-size demo bitmap is decoded once and cached statically. Each list rebuild that
     * finds no camera takes a 10% scaled copy of it.
     */
    public static Bitmap mBmpDemo;
    private final String TAG = "CamListPage";
    private View mCamListView;
    private ImageButton mBtnScan;
    private ImageButton mBtnAdd;
    private SwipeRefreshLayout mLytRefresh;
    private GridView mCamList;
    private CamListAdapter mCamListAdapter;
    private CamListListener mCamListListener;
    /**
     * Camera count from the last EnumCams call. updateList reads indices 0 to mCamNum-1, and the
     * timer cycles over the same range.
     */
    private int mCamNum = 0;
    /**
     * The list object handed to the adapter in findViews. It is cleared and refilled in place,
     * never replaced.
     */
    private final ArrayList<CamListItem> mCamListData = new ArrayList<>();
    /**
     * Maps camera ID to item, in insertion order. It lets updateList reuse an item, and so its
     * preview image, when the same ID comes back. The preview callback also uses it to find an
     * item by ID.
     */
    private final LinkedHashMap<String, CamListItem> mCamListMap = new LinkedHashMap<>();
    /**
     * While true, each timer tick returns at once. It is set while the STA dialog is open, and by
     * an adapter message with what 0.
     */
    private boolean mIsTouched = false;
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    /**
     * The running preview timer. onHidden and a preview click cancel it; onShow schedules a new
     * one when it is null or cancelled.
     */
    private Future<?> mFuture;
    private TpConst.eState mViewState = TpConst.eState.STATE_UNCERTAIN;
    /**
     * Kept so the add popup's dismiss listener can hand the callback back to the library.
     */
    private Handler mCamCallback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is not attached here (attachToRoot false); the fragment returns it to the
        // framework instead.
        mCamListView = inflater.inflate(R.layout.lyt_cameralist, container, false);
        // findViews must run first, because setListeners attaches to the views it finds.
        findViews();
        setListeners();
        return mCamListView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host context must implement CamListListener, or attaching fails with a
            // ClassCastException.
            mCamListListener = (CamListListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        mCamListListener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While hidden, the fragment is shown and hidden through onHiddenChanged instead, so
        // resume and pause act only when it is visible.
        if (!isHidden())
            onShow();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden())
            onHidden();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops the scheduler thread for good; this instance cannot schedule the timer again
        // afterwards.
        mScheduler.shutdownNow();
        super.onDestroy();
    }

    private void onHidden() {
        // The state guard lets onHidden act only after onShow, so the receiver is unregistered
        // only when registered, and never twice.
        if (mViewState != TpConst.eState.STATE_SHOW)
            return;
        mViewState = TpConst.eState.STATE_HIDE;
        // Cancels with interruption, so a tick that is running is interrupted too.
        if(!mFuture.isCancelled())
        {
            mFuture.cancel(true);
        }
        // Undoes the registration made by ListenWiFiState in onShow.
        getContext().unregisterReceiver(wifiBroadcastReceiver);
    }

    private void onShow() {
        if (mViewState == TpConst.eState.STATE_SHOW)
            return;
        mViewState = TpConst.eState.STATE_SHOW;
        // A timer that is still running is kept. A new one first fires after 2 s and then every 1
        // s.
        if (mFuture == null || mFuture.isCancelled()) {
            mFuture = null;
            mFuture = mScheduler.scheduleAtFixedRate(timer, 2,
                    1, TimeUnit.SECONDS);
        }

        // Camera-count events are passed to this second handler as a new message, so enumeration
        // runs after the current callback returns, on the looper this handler was created on.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                EnumCameras();
                updateList();
            }
        };
        // The same handler is also stored in mCamCallback, so onAddBtnClick can restore it after
        // its popup.
        mLib.setCamCallback(mCamCallback = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // 1411: camera count changed, 1412: preview photo received
                if (msg.what == 1411) {
                    Message msg_enumcams = new Message();
                    handler.sendMessage(msg_enumcams);
                } else if (msg.what == 1412) {
                    Bundle bundle = msg.getData();
                    String id = bundle.getString("CameraID");
                    // The preview bytes are stored in the bundle under the camera's own ID as the
                    // key.
                    byte[] bytes = bundle.getByteArray(id);
                    Bitmap bmpPreview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (mCamListMap == null)
                        return;
                    // A preview for an ID that is no longer listed is dropped.
                    CamListItem item = mCamListMap.get(id);
                    if (item == null)
                        return;
                    item.setImage(bmpPreview);
                    if (mCamListAdapter == null)
                        return;
                    mCamListAdapter.notifyDataSetChanged();
                }
            }
        });
        // Registers for wifi events, then enumerates and fills the grid straight away rather than
        // waiting for a first callback.
        ListenWiFiState();
        EnumCameras();
        updateList();
    }

    private void findViews() {
        mLib = TpLib.getInstance();
        mBtnScan = mCamListView.findViewById(R.id.btn_qr);
        mBtnAdd = mCamListView.findViewById(R.id.btn_add);
        mLytRefresh = mCamListView.findViewById(R.id.lyt_refresh);
        // The adapter shows mCamListData and reports clicks to gridViewHandler as messages.
        mCamListAdapter = new CamListAdapter(getContext(), mCamListData, gridViewHandler);
        mCamList = mCamListView.findViewById(R.id.grid_camlist);

        // Must run after the adapter is created, because it sets the column count and child width
        // on it.
        findSuitCamItemSize();

        mCamList.setAdapter(mCamListAdapter);
    }

    private void setListeners() {
        mBtnScan.setOnClickListener(onScanClicked);
        mBtnAdd.setOnClickListener(onAddClicked);
        mLytRefresh.setOnRefreshListener(onRefreshClicked);
    }

    private final Handler gridViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // For STA and preview clicks, arg1 is the position in mCamListData. For what 0, arg1
            // is the pause state handed to onSetBtnClicked.
            switch (msg.what) {
                case 0:
                    onSetBtnClicked(msg.arg1);
                    break;
                case CamListAdapter.CLICK_BTN_STA:
                    // Makes the clicked item's camera index active before the STA dialog opens.
                    mLib.ChangeActiveCamera(mCamListData.get(msg.arg1).getIndex());
                    // The preview timer would switch the active camera under the dialog.
                    mIsTouched = true;
                    Dialog dialog = new Dialog(getContext(), R.style.dialog);
                    SetSTAModeView view = new SetSTAModeView(getContext());
                    view.setTitleButtonListener(new SetSTAModeView.TitleButtonListener() {
                        @Override
                        public void onBtnCancelClick() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onBtnOkClick() {
                            //需要传递设置信息
                            dialog.dismiss();
                        }
                    });
                    dialog.setContentView(view);

                    dialog.show();
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

                    int icon_size = getResources().getDimensionPixelSize(R.dimen.icon_size);
                    int network_btn_size = getResources().getDimensionPixelSize(R.dimen.network_btn_size);
                    int popWindow_marginSmall = getResources().getDimensionPixelSize(R.dimen.popWindow_marginSmall);
                    int popWindow_marginLarge = getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);
                    int icon_gap = getResources().getDimensionPixelSize(R.dimen.icon_gap);
                    // Height is the icon, four network buttons, 3 px, both popup margins and the
                    // icon gap; width is 1.3 times that. For example, a height of 400 px gives a
                    // width of 520 px.
                    int view_height = icon_size + network_btn_size * 4 + 3 + popWindow_marginLarge
                            + popWindow_marginSmall + icon_gap;
                    int view_width = (int) (view_height * 1.3);
                    lp.width = view_width;
                    lp.height = view_height;
                    dialog.getWindow().setAttributes(lp);

                    // Every way of closing the dialog (cancel, OK, back or outside touch) runs
                    // this, so the timer always resumes.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            view.onDismiss();
                            mIsTouched = false;
                        }
                    });
                    break;
                case CamListAdapter.CLICK_IMG_PRE:
                    onPreviewImgClicked(msg.arg1);
                    break;
                default:
                    break;
            }

        }
    };

    private void EnumCameras() {
        mCamNum = mLib.EnumCams();
    }

    /**
     * Rebuilds the list in three steps. Items whose ID is already in the map are updated in camera
     * order, new IDs are appended after them, and the map is rebuilt from the result. For example,
     * with the map holding {A, B} and the cameras now [C, A], the list becomes [A with index 1, C
     * with index 0], and B leaves both.
     */
    private synchronized void updateList() {
        mCamListData.clear();
        ArrayList<CamListItem> pndItemList = new ArrayList<>();

        //首先更新当前连接上的摄像头列表
        for (int i = 0; i < mCamNum; i++) {
            String strName = mLib.GetCamName(i);
            String strID = mLib.GetCamID(i);
            boolean staFlag = mLib.GetSupportSTA(i);
            boolean previewFlag = mLib.GetSupportPreview(i);
            // Reusing the stored item keeps its preview image; only the index and flags are
            // refreshed.
            if (mCamListMap.containsKey(strID)) {
                CamListItem item = mCamListMap.get(strID);
                item.setIndex(i);
                item.setName(strName);
                item.setID(strID);
                item.setSupportSTA(staFlag);
                item.setSupportPreview(previewFlag);
                mCamListData.add(item);
            } else {
                CamListItem item = new CamListItem(strName, null);
                item.setIndex(i);
                item.setName(strName);
                item.setID(strID);
                item.setImage(null);
                item.setSupportSTA(staFlag);
                item.setSupportPreview(previewFlag);
                pndItemList.add(item);
            }
        }

        // Clearing the map here drops the IDs the library no longer reports.
        mCamListMap.clear();

        mCamListData.addAll(pndItemList);

        for (CamListItem item : mCamListData) {
            mCamListMap.put(item.getID(), item);
        }

        // With no camera, a demo item is added after the map is rebuilt, so it is never in the map
        // and preview callbacks never reach it.
        if (mCamNum == 0) {
            if (mBmpDemo == null) {
                // Looks up the drawable named "demo" by name in this app's package.
                int id = getResources().getIdentifier("demo", "drawable", Objects.requireNonNull(getContext()).getPackageName());
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int screenWidthInPx = dm.widthPixels;
                int screenHeightInPx = dm.heightPixels;
                mBmpDemo = decodeFromResId(id, screenWidthInPx, screenHeightInPx);
            }
            Matrix matrix = new Matrix();
            // Scales by 0.1 with filtering; for example, a 1920x1080 demo becomes 192x108.
            matrix.postScale(0.1f, 0.1f);
            Bitmap demoImg = Bitmap.createBitmap(mBmpDemo, 0, 0, mBmpDemo.getWidth(), mBmpDemo.getHeight(),
                    matrix, true);
            mCamListData.add(new CamListItem("CameraDemo", demoImg));
        }
        mCamListAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the scheduler thread. index persists between ticks and wraps to 0 at the end or when
     * the count shrinks; with 3 cameras it visits 0, 1, 2, 0 and so on. A capture is asked for
     * only when the switch succeeds, but index advances either way.
     */
    private final Runnable timer = new Runnable() {
        int index = 0;

        @Override
        public void run() {
            if (mIsTouched)
                return;
            if (mCamNum > 0) {
                if (index >= mCamNum)
                    index = 0;
                if (mLib.ChangeActiveCamera(index))
                    mLib.CapturePreviewImg();
                index++;
            }
        }
    };
    private final View.OnClickListener onScanClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCamListListener != null)
                mCamListListener.startScanQRcode();
        }
    };
    private final View.OnClickListener onAddClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAddBtnClick();
        }
    };

    private void onSetBtnClicked(int state) {
        // State 0 pauses the preview timer; any other value resumes it.
        mIsTouched = state == 0;
    }

    private final SwipeRefreshLayout.OnRefreshListener onRefreshClicked = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            EnumCameras();
            updateList();
            // Enumeration and the rebuild run synchronously, so the spinner can be stopped right
            // after them.
            mLytRefresh.setRefreshing(false);
        }
    };

    private void ListenWiFiState() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        Objects.requireNonNull(getContext()).registerReceiver(wifiBroadcastReceiver, intentFilter);
    }

    private final BroadcastReceiver wifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connect events refresh the list; a disconnect leaves it as it was.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                assert info != null;
                if (info.isConnected()) {
                    EnumCameras();
                    updateList();
                }
            }
        }
    };

    /**
     * Decodes the resource at full size with default options. try-with-resources closes the
     * stream, and a failure prints the stack trace and returns null.
     */
    private Bitmap decodeFromResId(int resId, int Width, int Height) {
        TypedValue value = new TypedValue();
        InputStream inputStream = getResources().openRawResource(resId, value);

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bmp = null;
        try (inputStream) {
            bmp = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    private void onPreviewImgClicked(int pos) {
        // Stops the timer so it does not change the active camera while the viewer is open; onShow
        // starts a new one.
        mFuture.cancel(true);
        String id = "CameraDemo";
        // With cameras, the item at pos is made active and its ID is read back from the library.
        // With none, the demo ID "CameraDemo" is passed instead.
        if (mCamNum > 0 && mCamListData != null) {
            CamListItem item = mCamListData.get(pos);
            if (item == null)
                return;
            mLib.ChangeActiveCamera(item.getIndex());
            id = mLib.GetCamID();
        }

        if (mCamListListener != null)
            mCamListListener.startToupView(id, pos);
    }

    private void onAddBtnClick() {
        // The popup is popWindow_width times 1.3 plus arrow_size wide, or just popWindow_width on
        // screens under 600 dp tall. The same value is used for its height.
        double popWindowWidth = getContext().getResources().getDimensionPixelSize(R.dimen.popWindow_width) * 1.3
                + getContext().getResources().getDimensionPixelSize(R.dimen.arrow_size);
        if (MainActivity.ScreenHeightInDp < 600) {
            popWindowWidth = getResources().getDimensionPixelSize(R.dimen.popWindow_width);
        }
        AddCamPopWindow popWindow = new AddCamPopWindow(getContext(), (int) popWindowWidth, (int) popWindowWidth);
        int view_height = popWindow.getHeight();

        // The x offset places the popup's right edge at the button's left edge. The y offset lifts
        // it by half the button's width plus half its own height, which centres it vertically on a
        // square button.
        popWindow.showAsDropDown(mBtnAdd, -popWindow.getWidth(),
                -mBtnAdd.getWidth() / 2 - view_height / 2);
        popWindow.setOutsideTouchable(false);
        // The popup takes the camera callback while it waits; the list takes it back after.
        popWindow.setOnDismissListener(() -> {
            mLib.setCamCallback(mCamCallback);
            EnumCameras();
            updateList();
        });
    }

    /**
     * The host activity implements this; onAttach enforces it.
     */
    public interface CamListListener {
        void startScanQRcode();

        void startToupView(String id, int index);
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        if (!isHidden) {
            onShow();
        } else {
            onHidden();
        }

    }

    /**
     * Fits up to four columns. For example, with ScreenWidth 1000, buttons 50 and margin 20,
     * ItemWidth = (1000-100-140)/4 = 190. With camera_width 300, columns = (int)(760/300+0.5) = 3,
     * and the width becomes (1000-100-6*20)/3 = 260, capped at ScreenHeight minus two margins.
     */
    private void findSuitCamItemSize() {
        int cameraItemWidth = getResources().getDimensionPixelSize(R.dimen.camera_width);
        int networkBtnSize = getResources().getDimensionPixelSize(R.dimen.network_btn_size);
        int horizonMargin = MainActivity.ScreenHeightInDp < 600
                ? getResources().getDimensionPixelSize(R.dimen.camItem_horizon_margin)
                : getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);
        int ItemWidth = (MainActivity.ScreenWidth - networkBtnSize * 2 - horizonMargin * 7) / 4;

        GridView camList = mCamListView.findViewById(R.id.grid_camlist);
        if (ItemWidth < cameraItemWidth) {
            int numColumns = (int) ((ItemWidth * 4.0f) / cameraItemWidth + 0.5);
            numColumns = numColumns < 1 ? 1 : numColumns;
            camList.setNumColumns(numColumns);
            ItemWidth = (MainActivity.ScreenWidth - networkBtnSize * 2 - (numColumns + 3) * horizonMargin) / numColumns;
            int childWidth = Math.min(ItemWidth, MainActivity.ScreenHeight - horizonMargin * 2);
            mCamListAdapter.setChildWidth(childWidth);
            // When one item takes at least half the free height, the leftover height is split into
            // the vertical spacing.
            if (childWidth >= (MainActivity.ScreenHeight - horizonMargin * 2) / 2)
                mCamListAdapter.setVerticalSpacing((MainActivity.ScreenHeight - childWidth) / 2);
        } else {
            mCamListAdapter.setChildWidth(ItemWidth);
            camList.setNumColumns(4);
        }
    }
}
