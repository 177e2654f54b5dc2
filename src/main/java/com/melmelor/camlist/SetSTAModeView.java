/*
 * Shows a Wi-Fi picker whose list, password and add-network pages sit in one sliding container,
 * and hands the chosen network name and password to TpLib. The list fills from a handler given to
 * mLib. Tapping an item or the footer slides to an input page, and OK builds a WiFiData from
 * whichever page is showing. A Timer checks the current page's fields every 100 ms on its own
 * thread and posts 1 or 0 to mBtnStateHandler, which enables or disables OK on the thread that
 * built the view. The constructor runs setListener before requestWiFiList, so the list handler is
 * registered before the list is requested, and onDismiss stops the timer and detaches that
 * handler.
 */
package com.melmelor.camlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melmelor.ConnectWifiManager;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpLib;
import com.melmelor.toupview.popWindow.PopPanel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SetSTAModeView extends LinearLayout {
    /**
     * Page indices as returned by mHContainer.getChildIndex(); the timer task and both title
     * buttons switch on these values.
     */
    private static final int PAGE_INPUTPASSWORD = 0;
    private static final int PAGE_WIFILIST = 1;
    private static final int PAGE_ADDWIFI = 2;

    private final View mViewBase;
    private TextView mTvTitle;
    private Button mBtnCancel;
    private Button mBtnOk;
    private HorizonContainer mHContainer;
    private ListView mLvWiFiList;
    private CheckBox mCbConnect;
    private View mViewBar;
    private View mViewFooter;
    private TitleButtonListener mListener;
    /**
     * Backing list that mAdapter is built on, so the list handler edits it in place and then
     * notifies the adapter.
     */
    private final ArrayList<String> mWiFiDataList = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private PageInput mPageEnterPassword;
    private PageInput mPageAddWifi;
    private final TpLib mLib;
    /**
     * Receives 1 to enable OK and 0 to disable it; it is built with the looper of the constructing
     * thread, so the button is changed only there.
     */
    private Handler mBtnStateHandler = null;
    /**
     * Polls the input pages every 100 ms, starting after 100 ms, until onDismiss cancels it.
     */
    private Timer mTimer;

    public SetSTAModeView(Context context) {
        this(context, null);
    }

    public SetSTAModeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SetSTAModeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SetSTAModeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // With attachToRoot true the layout's children are added to this view and inflate returns
        // this view, so mViewBase is this view itself.
        mViewBase = LayoutInflater.from(context).inflate(R.layout.lyt_setstamode, this, true);
        mLib = TpLib.getInstance();
        findViews();
        setListener();
        requestWiFiList();
    }

    private void findViews() {
        mBtnCancel = mViewBase.findViewById(R.id.Title_LeftBtn);
        mBtnCancel.setText(getContext().getString(R.string.str_btn_cancel));
        mBtnOk = mViewBase.findViewById(R.id.Title_RightBtn);
        mBtnOk.setText(getContext().getString(R.string.str_btn_ok));

        mTvTitle = mViewBase.findViewById(R.id.Title_CenterText);
        mTvTitle.setText(R.string.str_wifi_available);
        mHContainer = mViewBase.findViewById(R.id.container);
        mLvWiFiList = mViewBase.findViewById(R.id.list_wifi);
        mViewBar = mViewBase.findViewById(R.id.bar_connect);
        mCbConnect = mViewBase.findViewById(R.id.cb_connect);
        mViewFooter = mViewBase.findViewById(R.id.footer_wifilist);

        mAdapter = new ArrayAdapter<String>(getContext(), R.layout.wifi_item, R.id.text_ssid, mWiFiDataList);
        // A transparent footer one pixel high is added below the last network in the list.
        View view = new View(getContext());
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
        view.setBackgroundColor(0);
        mLvWiFiList.setAdapter(mAdapter);
        mLvWiFiList.addFooterView(view);
        mLvWiFiList.setScrollbarFadingEnabled(false);

        mPageAddWifi = mViewBase.findViewById(R.id.page_addwifi);
        mPageEnterPassword = mViewBase.findViewById(R.id.page_enterpassword);

        // The view opens on the network list page.
        mHContainer.setStartPage(PAGE_WIFILIST);

        // OK starts disabled, and the timer controls its state from the first tick on.
        mBtnOk.setEnabled(false);
        mBtnStateHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        // The isEnabled checks mean the colour changes only when the state
                        // changes, not on every 100 ms tick.
                        if (!mBtnOk.isEnabled()) {
                            mBtnOk.setEnabled(true);
                            mBtnOk.setTextColor(getResources().getColor(R.color.btn_pressed));
                        }
                        break;
                    case 0:
                        if (mBtnOk.isEnabled()) {
                            mBtnOk.setEnabled(false);
                            mBtnOk.setTextColor(getResources().getColor(R.color.btn_disabled_text));
                        }
                        break;
                }
            }
        };
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String ssid;
                String password;
                boolean bValid = false;
                // Example: on the password page with SSID "lab" and an empty password, bValid
                // stays false and 0 is sent, so OK stays disabled; the list page always leads to
                // 0.
                switch (mHContainer.getChildIndex()) {
                    case PAGE_INPUTPASSWORD:
                        ssid = mPageEnterPassword.getSSID();
                        password = mPageEnterPassword.getPassword();
                        bValid = !ssid.isEmpty() && !password.isEmpty();
                        break;
                    case PAGE_ADDWIFI:
                        ssid = mPageAddWifi.getSSID();
                        password = mPageAddWifi.getPassword();
                        bValid = !ssid.isEmpty() && !password.isEmpty();
                        break;
                    case PAGE_WIFILIST:
                        break;
                }
                // This runs on the timer's thread, so the button state is passed through the
                // handler instead of being set here.
                mBtnStateHandler.sendEmptyMessage( bValid ? 1 : 0);
            }
        }, 100, 100);
    }


    @SuppressLint("HandlerLeak")
    private void setListener() {
        mBtnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the list page Cancel goes to the listener; on either input page it slides
                // back to the list, hides the connect bar, restores the title and hides the soft
                // keyboard.
                if (mHContainer.getChildIndex() == PAGE_WIFILIST) {
                    if (mListener != null) {
                        mListener.onBtnCancelClick();
                    }
                } else {
                    mHContainer.scrollSwitch(PAGE_WIFILIST);
                    mViewBar.setVisibility(View.GONE);
                    mTvTitle.setText(getResources().getString(R.string.str_wifi_available));
                    InputMethodManager inputManager = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow((mHContainer.getChildIndex() == PAGE_ADDWIFI) ?
                                    mPageAddWifi.getWindowToken() : mPageEnterPassword.getWindowToken(),
                            0);
                }
            }
        });
        mBtnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WiFiData data;
                // Data is taken from whichever input page is showing; the list page or any other
                // index only shows a toast.
                switch (mHContainer.getChildIndex()) {
                    case PAGE_WIFILIST:
                        Toast.makeText(getContext(), "please choose a wifi or in putwifi", Toast.LENGTH_SHORT).show();
                        return;
                    case PAGE_INPUTPASSWORD:
                        data = new WiFiData(mPageEnterPassword.getSSID(), mPageEnterPassword.getPassword());
                        break;
                    case PAGE_ADDWIFI:
                        data = new WiFiData(mPageAddWifi.getSSID(), mPageAddWifi.getPassword());
                        break;
                    default:
                        Toast.makeText(getContext(), "please choose a wifi or in putwifi", Toast.LENGTH_SHORT).show();
                        return;
                }
                // Only the SSID is checked here; the timer enables OK only while both SSID and
                // password are non-empty.
                if (data.ssid.isEmpty()) {
                    Toast.makeText(getContext(), "enter ssid ", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The data is sent before the listener is called, so by the time of onBtnOkClick
                // the network has already been passed to mLib.
                sendWiFiData(data);
                if (mListener != null) {
                    mListener.onBtnOkClick();
                }
            }
        });
        mViewFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mHContainer.scrollSwitch(PAGE_ADDWIFI);
                mViewBar.setVisibility(View.VISIBLE);
                mTvTitle.setText(getResources().getString(R.string.str_wifi_configure));
            }
        });
        // Each message carries a string array under "data", and the list is cleared and refilled,
        // so each reply replaces the previous one.
        mLib.setWifiListHandler(new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                mWiFiDataList.clear();
                String[] wiFiList = msg.getData().getStringArray("data");
                for (String wiFi : wiFiList) {
                    // A single trailing newline is cut, so "Lab\n" becomes "Lab".
                    if(wiFi.endsWith("\n"))
                        wiFi = wiFi.substring(0,wiFi.length()-1);
                    mWiFiDataList.add(wiFi);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        mLvWiFiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mHContainer.scrollSwitch(PAGE_INPUTPASSWORD);
                mViewBar.setVisibility(View.VISIBLE);
                // The tapped network name is fixed on the password page, so the user enters only
                // the password there.
                mPageEnterPassword.setFixedSSID(mAdapter.getItem(position));
                mTvTitle.setText(getResources().getString(R.string.str_wifi_configure));
            }
        });
        mViewBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the bar toggles the checkbox, which sendWiFiData reads to
                // decide whether this device also joins the network.
                mCbConnect.setChecked(!mCbConnect.isChecked());
            }
        });
    }

    private void connectToWiFi(String ssid, String password) {
        ConnectWifiManager connectWifiManager = new ConnectWifiManager(getContext());
        connectWifiManager.connectWifi(ssid, password);
    }

    private void sendWiFiData(WiFiData data) {
        // With the box checked, this device joins the network through ConnectWifiManager; in both
        // cases the name and password go to mLib and PopPanel.TOUPNAM_PARA_STA is set to 1.
        if (mCbConnect.isChecked()) {
            connectToWiFi(data.ssid, data.password);
        }
        mLib.PutWiFi(data.ssid,data.password);
        mLib.SetValue(PopPanel.TOUPNAM_PARA_STA, 1);

    }

    public void setTitleButtonListener(TitleButtonListener listener) {
        mListener = listener;
    }

    /**
     * Results arrive later through the handler set in setListener, and each reply replaces the
     * shown list.
     */
    public void requestWiFiList() {
        if (mLib != null) {
            mLib.GetWifiList();
        }
    }

    /**
     * Without this call the timer keeps posting to mBtnStateHandler every 100 ms, and mLib keeps a
     * handler that refers to this view.
     */
    public void onDismiss(){
        mTimer.cancel();
        mLib.setWifiListHandler(null);
    }

    /**
     * onBtnOkClick follows a successful send; onBtnCancelClick is called only from the list page.
     */
    public interface TitleButtonListener {
        void onBtnCancelClick();
        void onBtnOkClick();
    }

    /**
     * Holds a network name and password; isInit is true only when both were given to the
     * constructor.
     */
    public static class WiFiData {
        public String ssid = "";
        public String password = "";

        public boolean isInit = false;

        public WiFiData(String ssid) {
            this.ssid = ssid;
        }

        public WiFiData(String ssid, String password) {
            this(ssid);
            this.password = password;
            isInit = true;
        }
    }
}
