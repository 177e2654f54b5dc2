/*
 * Hosts the app's tabbed shell, in which a tab bar switches between a camera list, a live camera
 * view, a file page and an info page. All four are fragments in one container, and each is shown
 * or hidden rather than recreated. The static mEPage records the visible page, and setFragment and
 * hideFragment use it to hide the old page, show or add the new one, and move the tab highlight.
 * Callbacks from the pages drive the flow: picking a camera builds a ToupView, losing it returns
 * to the list, and a scanned QR code offers to join a Wi-Fi network. Screen sizes, storage paths
 * and the shared TpLib are static so other classes can read them.
 */
package com.melmelor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melmelor.activity.InfoPage;
import com.melmelor.activity.ScanActivity;
import com.melmelor.camlist.CamListPage;
import com.melmelor.file.BrowserActivity;
import com.melmelor.file.FilePage;
import com.melmelor.toupview.R;
import com.melmelor.toupview.ToupView;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.TpLib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements CamListPage.CamListListener, View.OnClickListener, ToupView.ToupViewListener, FilePage.fileActivityListener {

    /**
     * Request code passed to startActivityForResult for ScanActivity and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_SCANQRCODE = 1;
    private FragmentManager mFragmentManager;
    /**
     * Static, so it outlives a single activity instance; onDestroy resets it to PAGE_NONE so that
     * the next instance's first setFragment call is not skipped as a repeat of the page already
     * shown.
     */
    private static TpConst.ePage mEPage = TpConst.ePage.PAGE_NONE;
    /**
     * Camera ID currently loaded in mainPage, with "NONE" meaning no camera view exists;
     * startToupView compares against it to reuse the current view.
     */
    private String activeCameraID = "NONE";

    private ImageView btnMainView;
    private ImageView btnFileList;
    private ImageView btnCamList;
    private ImageView btnInfo;

    /**
     * Shared library wrapper, obtained once per process, with Init called in onCreate and Fini in
     * onDestroy.
     */
    public static TpLib mLib;
    /**
     * ScreenWidth holds the longer display side and ScreenHeight the shorter, in pixels, so both
     * read as landscape values whatever the current orientation.
     */
    public static int ScreenWidth;
    public static int ScreenHeight;
    public static int ScreenHeightInDp;
    public static float ScaleDensity;
    /**
     * Threshold in dp for ScreenHeightInDp; above it, Tip and Alert2 size their width from the
     * screen, and below it from their own height.
     */
    public static final int SmallScreenLimit = 600;

 //   核心页面
    private ToupView mainPage = null;

    private FilePage filePage = null;

    private CamListPage camlistPage = null;

    private InfoPage infoPage = null;

    /**
     * Root for the app's own files and its cache, filled in onCreate from getPrivatePath and
     * getPrivateCachePath.
     */
    public static String mStrDefaultDir ;
    public static  String mStrCacheDir;

   @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

       // While the camera view is showing, touches go straight to mainPage.onTouch when it sets
       // mDispatchEvent or when more than one finger is down, skipping normal view dispatch; every
       // other case takes the default path.
       if(mEPage == TpConst.ePage.PAGE_TOUPVIEW && (mainPage.mDispatchEvent || ev.getPointerCount()>1))
           return mainPage.onTouch(mainPage.getView(), ev);
       else
           return  super.dispatchTouchEvent(ev);
   }

   @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // Keeps the screen on while this window is visible; the next three lines let the window
         // paint the status bar itself in the theme background colour.
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.theme_background));

        setContentView(R.layout.lyt_main);

        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Example: a 1080x2340 panel gives ScreenWidth 2340 and ScreenHeight 1080 in either
        // orientation, and at density 2.625 ScreenHeightInDp is (int)(1080 / 2.625) = 411.
        ScreenWidth = Math.max(dm.widthPixels, dm.heightPixels);
        ScreenHeight = Math.min(dm.widthPixels, dm.heightPixels);
        ScaleDensity = dm.scaledDensity;
        ScreenHeightInDp = (int)(ScreenHeight/dm.density);

        // mLib is static, so a recreated activity reuses the same instance, yet Init still runs
        // again to pair with the Fini from the previous onDestroy.
        if(mLib == null)
            mLib = TpLib.getInstance();

        mLib.Init();

        findViews();

        mStrDefaultDir = getPrivatePath();
        mStrCacheDir = getPrivateCachePath();

       requestPermission();

    }

    /**
     * Wires the four tab buttons to onClick and opens the camera list as the first page.
     * mFragmentManager and the buttons must be set before setFragment runs, since it uses both.
     * The camera-view tab starts disabled until startToupView enables it.
     */
    private void findViews(){

        btnCamList = findViewById(R.id.btn_camlist);
        btnCamList.setOnClickListener(this);
        btnMainView = findViewById(R.id.btn_mainview);
        btnMainView.setEnabled(false);
        btnMainView.setOnClickListener(this);
        btnFileList = findViewById(R.id.btn_filelist);
        btnFileList.setOnClickListener(this);
        btnInfo = findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(this);
        mFragmentManager = getSupportFragmentManager();
        setFragment(TpConst.ePage.PAGE_CAMLIST);

    }

    @Override
    protected  void onPause(){
        super.onPause();
   }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy(){

        // Resetting the static page marker lets a later instance show its first page, and Fini
        // then releases the library before the activity is torn down.
        mEPage = TpConst.ePage.PAGE_NONE;
        if(mLib!= null){
            mLib.Fini();
        }
        super.onDestroy();
    }

    /**
     * Switches the visible page in one transaction: it hides the current page through
     * hideFragment, then shows the target or adds it on first use, activates its tab and records
     * it in mEPage. A request for the page already shown returns before any change. Example: the
     * first move from PAGE_CAMLIST to PAGE_BROWSER hides camlistPage, adds a new FilePage,
     * activates btnFileList and hides the info button.
     */
    private void setFragment( TpConst.ePage page) {

        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        if(page == mEPage)
           return;

        hideFragment(transaction);
        switch (page) {
         case PAGE_CAMLIST:
                if (camlistPage == null) {
                    camlistPage = new CamListPage();
                    transaction.add(R.id.main_container, camlistPage);
                }
                else
                    transaction.show(camlistPage);
                btnCamList.setActivated(true);
                mEPage = page;
                break;
          case PAGE_TOUPVIEW:
                     // No page is created in this case; mainPage is built only in startToupView,
                     // which is also what enables the tab that leads here.
                     transaction.show(mainPage);
                btnMainView.setActivated(true);
                mEPage = page;
                break;
          case PAGE_BROWSER:
                    if (filePage == null) {
                        filePage = new FilePage();
                        transaction.add(R.id.main_container, filePage);
                    }
                    else
                        transaction.show(filePage);
                btnFileList.setActivated(true);
                mEPage = page;
                break;
            case PAGE_INFO:
                    if (infoPage== null) {
                        infoPage = new InfoPage();
                        transaction.add(R.id.main_container, infoPage);
                    }
                    else
                        transaction.show(infoPage);
                btnInfo.setActivated(true);
                mEPage = page;
                break;
       }

        // The info tab is visible only on the camera list and on the info page itself.
        if(mEPage == TpConst.ePage.PAGE_CAMLIST || mEPage == TpConst.ePage.PAGE_INFO){
             btnInfo.setVisibility(View.VISIBLE);
        }else
            btnInfo.setVisibility(View.GONE);

        transaction.commit();

    }


    /**
     * Collects every missing runtime permission into one list and asks for all of them in a single
     * system request with code 100. Nothing is requested when all are already granted.
     */
    private void requestPermission(){
        List<String> permissionLists = new ArrayList<>();
        if (!haveReadAndWritePermission()) {
            permissionLists.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionLists.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if(!haveCameraPermission()){
            permissionLists.add(Manifest.permission.CAMERA);
        }

        if(!haveLocationPermission()){
            permissionLists.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
            permissionLists.add(Manifest.permission.ACCESS_WIFI_STATE);
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            permissionLists.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
            permissionLists.add(Manifest.permission.CHANGE_WIFI_STATE);
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            permissionLists.add(Manifest.permission.CHANGE_NETWORK_STATE);

        if (permissionLists.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    permissionLists.toArray(new String[permissionLists.size()]), 100);
        }
    }

    /**
     * True only when both storage permissions are granted. API 23 and above uses the activity's
     * own checkSelfPermission, and older versions go through PermissionChecker.
     */
    boolean haveReadAndWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        else
            return  PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean haveLocationPermission(){

        return PermissionChecker.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean haveCameraPermission(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        else
            return PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tests real write access. It creates mStrDefaultDir if absent, then creates and deletes a
     * temp file in it. It returns false if either creation step fails, and otherwise returns the
     * result of the delete.
     */
    private boolean reCheckPermission(){
        File file = new File(mStrDefaultDir);
        if (!file.exists()) {
            if (!file.mkdir()) {
                return  false;
            }
        }
        File temp;
        try{
            temp = File.createTempFile("permission", ".tmp", file);
        } catch (IOException e) {
            return  false;
        }
        if(null == temp)
            return  false;

        return    temp.delete();
    }

    /*
  提示对话框
*/
    public interface OnWarnCallback {
        /**
         * Called by the OK button of both Tip and Alert2, just before the dialog is dismissed.
         */
        void onAccept();

        /**
         * Called only by Alert2's cancel button; Tip hides that button, so it never reaches here.
         */
        void onReject();
    }

    /**
     * Shows a single-button alert with a fixed title and the message from string resource Sid. It
     * returns silently if inflation yields null, and the dialog is shown only while its owner
     * activity is not finishing. The window is sized after the show call.
     */
    public static void Tip(Activity activity, final int Sid, final OnWarnCallback callback){

        View view = View.inflate(activity, R.layout.panel_edit, null);
        if (view == null) {
            return;
        }

        final Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOwnerActivity(activity);

        TextView editTitle = view.findViewById(R.id.editTitle_text);
        TextView editNote = view.findViewById(R.id.editNote_text);

        Button ok = view.findViewById(R.id.btn_ok);
        Button cancel = view.findViewById(R.id.btn_cancel);
        editTitle.setText(activity.getResources().getString(R.string.str_alert));
        editTitle.setMinHeight(activity.getResources().getDimensionPixelSize(R.dimen.popWindow_titleHeight));
        editNote.setText(Sid);
        editNote.setVisibility(View.VISIBLE);
        ok.setBackground(activity.getDrawable(R.drawable.dialog_mainbtn_background));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != callback)
                    callback.onAccept();
                dialog.dismiss();
            }
        });
        // Hiding cancel leaves OK as the only button, so a Tip can only ever report onAccept.
        cancel.setVisibility(View.GONE);
        final Activity ownerActivity = dialog.getOwnerActivity();
        if (ownerActivity != null && !ownerActivity.isFinishing()) {
            dialog.show();
        }

        // Example: the height is four network_btn_size units. With ScreenHeightInDp 800 and
        // ScreenWidth 2560 the width is 2560 / 4 = 640 px. On a 411 dp phone with a height of 480
        // px, the width is 480 * 3 / 2 = 720 px.
        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        wl.height = activity.getResources().getDimensionPixelSize(R.dimen.network_btn_size) * 4;
        wl.width = (ScreenHeightInDp > SmallScreenLimit ) ? (ScreenWidth / 4) : ((wl.height * 3) / 2);
        dialog.getWindow().setAttributes(wl);
    }

    /**
     * Two-button confirm dialog with a caller-given title and message. The text input in
     * panel_edit is hidden here. A null OK or Cancel string keeps the layout's default label. Each
     * button calls its callback method and then dismisses the dialog.
     */
    public static void Alert2(Context mContext, String info, String Content, String OK, String Cancel, final OnWarnCallback callback) {

        View view = View.inflate(mContext, R.layout.panel_edit, null);
        final Dialog dialog = new Dialog(mContext, R.style.dialog);
        EditText editContent = view.findViewById(R.id.edt_input);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        TextView editTitle = view.findViewById(R.id.editTitle_text);
        TextView editNote = view.findViewById(R.id.editNote_text);

        editNote.setText(Content);
        editTitle.setText(info);
        editContent.setVisibility(View.GONE);
        editNote.setVisibility(View.VISIBLE);
        editTitle.setVisibility(View.VISIBLE);

        Button ok = view.findViewById(R.id.btn_ok);
        Button cancel = view.findViewById(R.id.btn_cancel);
        if(null != OK)
            ok.setText(OK);
        if(null != Cancel)
            cancel.setText(Cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != callback)
                    callback.onAccept();
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != callback)
                    callback.onReject();
                dialog.dismiss();
            }
        });

        dialog.show();

        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        wl.height = mContext.getResources().getDimensionPixelSize(R.dimen.network_btn_size) * 4;
        wl.width = (ScreenHeightInDp > SmallScreenLimit ) ? (ScreenWidth / 4) :((wl.height * 3) / 2);
        dialog.getWindow().setAttributes(wl);

    }

    /**
     * Re-initialises the shared library by calling Fini and then Init; it does nothing until
     * onCreate has set mLib.
     */
    public static void restartToupnam() {
        if (mLib != null) {
            mLib.Fini();
            mLib.Init();
        }
    }

    @Override
    public void onClick(View view) {
        // Maps each tab button to its page; setFragment ignores a tap on the tab that is already
        // showing.
        switch (view.getId()) {
            case R.id.btn_camlist:
                setFragment(TpConst.ePage.PAGE_CAMLIST);
                break;
            case R.id.btn_filelist:
                setFragment(TpConst.ePage.PAGE_BROWSER);
                break;
            case R.id.btn_mainview:
                setFragment(TpConst.ePage.PAGE_TOUPVIEW);
                break;
            case R.id.btn_info:
                setFragment(TpConst.ePage.PAGE_INFO);
                break;
            default:
                break;
        }
    }

        @Override
    public void onBackPressed() {
        // Back sends the user to the home screen rather than finishing this activity, so its pages
        // and the open camera view are left in place.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Undoes setFragment's work for the current mEPage by clearing that tab's highlight and hiding
     * its page if added. When mEPage is PAGE_NONE, as on the first call, nothing happens.
     */
    private void hideFragment(FragmentTransaction transaction) {
        switch (mEPage) {
            case PAGE_CAMLIST:
                btnCamList.setActivated(false);
                if (camlistPage != null && camlistPage.isAdded())
                    transaction.hide(camlistPage);
                break;
            case PAGE_TOUPVIEW:
                btnMainView.setActivated(false);
                if (mainPage != null && mainPage.isAdded())
                    transaction.hide(mainPage);
                break;
            case PAGE_BROWSER:
                btnFileList.setActivated(false);
                if (filePage != null && filePage.isAdded())
                    transaction.hide(filePage);
                break;
            case PAGE_INFO:
                btnInfo.setActivated(false);
                if (infoPage != null && infoPage.isAdded())
                    transaction.hide(infoPage);
                break;
            default:
                break;
        }
    }

    @Override
    public void startScanQRcode(){
        // The scanner opens only when camera permission is granted. Otherwise requestPermission
        // runs again and asks for the camera along with anything else missing, and the user has to
        // tap again.
        if(haveCameraPermission()) {

            Intent intent =new Intent(this, ScanActivity.class);
            startActivityForResult(intent, REQUEST_SCANQRCODE);
        }else
            requestPermission();
    }

    @Override
    public void startToupView(String CameraID,int action){

        btnMainView.setEnabled(true);
        if(CameraID.equals(activeCameraID)){
            setFragment(TpConst.ePage.PAGE_TOUPVIEW);
            return;
        }

        if(mainPage!= null && mainPage.isAdded())
            getSupportFragmentManager().beginTransaction().remove(mainPage).commit();
        mainPage = ToupView.newInstance(CameraID,action);
        getSupportFragmentManager().beginTransaction().add(R.id.main_container, mainPage).commit();
        activeCameraID = CameraID;
       setFragment(TpConst.ePage.PAGE_TOUPVIEW);

    }

    @Override
    public void handleLostEvent(){

        // Removes the camera view, disables its tab and returns to the list. Clearing
        // activeCameraID makes the next startToupView build a fresh view even for the same camera.
        mFragmentManager.beginTransaction().remove(mainPage).commit();
        btnMainView.setEnabled(false);
       setFragment(TpConst.ePage.PAGE_CAMLIST);
       activeCameraID = "NONE";
    }

    @Override
    public void startBrowserActivity(int action){

        // The action value is passed to BrowserActivity under the extra key "index".
        Intent intent = new Intent(this,BrowserActivity.class);
        intent.putExtra("index", action);
        startActivity(intent);
    }

    @Override
    public void hideTab(boolean enableTab){
        // true shows the whole tab bar, and false removes it from the layout.
        findViewById(R.id.tab_menu).setVisibility(enableTab? View.VISIBLE:View.GONE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // On a successful scan, reads the SSID and password from the result and stops if the SSID
        // is empty. Otherwise it asks through Alert2, and ConnectWifiManager joins the network
        // only on OK; reject does nothing.
        if(requestCode == REQUEST_SCANQRCODE){
            if(resultCode == Activity.RESULT_OK){

                String ssid = data.getStringExtra(ScanActivity.EXTRA_SSID);
                String passwd = data.getStringExtra(ScanActivity.EXTRA_PASSWORD);
                if(ssid.isEmpty())
                    return;
                String content = getResources().getString(R.string.str_alert_connectwlan) +  " \' " + ssid+" \' ?";
                OnWarnCallback callback = new OnWarnCallback() {
                    @Override
                    public void onAccept() {
                        new ConnectWifiManager(MainActivity.this).connectWifi(ssid, passwd);
                    }

                    @Override
                    public void onReject() {

                    }
                };

               Alert2(this, getResources().getString(R.string.str_warn),content, null, null, callback);
            }
        }

        // super runs for every request code, including after the scan branch.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the app's external files directory when external storage is emulated, and the internal
     * files directory otherwise.
     */
    private String getPrivatePath() {
        if (Environment.isExternalStorageEmulated()) {
            return  getExternalFilesDir(null).toString();
        }
        else {
            return  getFilesDir().toString();
        }
    }

    /**
     * Same choice as getPrivatePath, but for the cache directory.
     */
    private String getPrivateCachePath() {
        if (Environment.isExternalStorageEmulated()) {
            return getExternalCacheDir().toString();
        }
        else {
           return getCacheDir().toString();
        }
    }


}
