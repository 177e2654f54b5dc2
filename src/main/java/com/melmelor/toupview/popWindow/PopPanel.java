/*
 * Base Fragment for camera-setting pop-up panels. It keeps a process-wide cache of TpParam objects
 * fetched from the TpLib singleton by initParam, plus static image-saving and toggle flags, so
 * every panel instance sees the same values. As a SeekbarListener it raises the static mBTouched
 * flag when a slider starts or moves, and clears it when the drag stops; destroy also clears it.
 * Helpers convert between a parameter value and a slider position, post notifications through an
 * optional Handler, and enlarge a button's touch area. init and onLanguageChanges are empty hooks,
 * run when the panel is shown again or when the configuration changes.
 */
package com.melmelor.toupview.popWindow;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.TouchDelegate;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melmelor.toupview.TpLib;
import com.melmelor.toupview.TpParam;

public class PopPanel extends Fragment implements  PanelSeekbar.SeekbarListener{
    public static final int TOUPNAM_PARA_EXPOTIME = 0x1; // 曝光时间
    public static final int TOUPNAM_PARA_AGAIN = 0x2; // 数字增益
    public static final int TOUPNAM_PARA_AEXPOTARGET = 0x3; // 自动曝光目标
    public static final int TOUPNAM_PARA_HFLIP = 0x25; // 水平翻转
    public static final int TOUPNAM_PARA_VFLIP = 0x24; // 垂直翻转
    public static final int TOUPNAM_PARA_TEMP = 0x4; // 色温
    public static final int TOUPNAM_PARA_TINT= 0x5; // 色调
    public static final int TOUPNAM_PARA_CONTRAST = 0x6; // 对比度
    public static final int TOUPNAM_PARA_HUE = 0x7; // 色度
    public static final int TOUPNAM_PARA_SATURATION = 0x8; // 饱和度
    public static final int TOUPNAM_PARA_BRIGHTNESS = 0x9; // 亮度
    public static final int TOUPNAM_PARA_GAMMA = 0xA; // 伽玛
    public static final int TOUPNAM_PARA_AEXPO = 0xB; // 自动曝光
    public static final int TOUPNAM_PARA_AWB = 0xC; // 自动白平衡
    public static final int TOUPNAM_PARA_BINSKIP = 0xD; // 二进制跳过
    public static final int TOUPNAM_PARA_HZ = 0xE; // 输出频率/帧率
    public static final int TOUPNAM_PARA_LOWLIGHTCOMPENSATION = 0x11; // 低光线补偿
    public static final int TOUPNAM_PARA_SHARPNESS = 0x12; //锐化
    public static final int TOUPNAM_PARA_WBBLUEGAIN = 0x15; // 白平衡蓝色增益
    public static final int TOUPNAM_PARA_WBGREENGAIN = 0x14; // 白平衡绿色增益
    public static final int TOUPNAM_PARA_WBREDGAIN = 0x13; // 白平衡红色增益
    public static final int TOUPNAM_PARA_DENOISE = 0x16; //降噪
    public static final int TOUPNAM_PARA_STA = 0x17;

    public static final int TOUPNAM_PARA_HFLIP_LOCAL = 0x82; // 水平翻转
    public static final int TOUPNAM_PARA_VFLIP_LOCAL = 0x81; // 垂直翻转

    public static final int TOUPNAM_PARA_WBROIHEIGHT = 0x23; // 白平衡高
    public static final int TOUPNAM_PARA_WBROIWIDTH= 0x22; // 白平衡宽
    public static final int TOUPNAM_PARA_WBROITOP = 0x21; // 白平衡顶部
    public static final int TOUPNAM_PARA_WBROILEFT = 0x20; // 白平衡左侧
    /**
     * Static state shared by all panels, kept for the life of the process rather than per
     * fragment.
     */
    public static boolean mBSaveWithBurn = false ;
    public static String mStrImgPrefix = "IMG" ;
    public static int mIImgIndex = 0 ;
    public static int mIImgSaveFormat = 0 ;
    public static int mIImgSaveType = 1 ;
    /**
     * Part of the parameter cache filled by initParam; each of these fields stays null until
     * initParam runs.
     */
    public static TpParam mExptimeParam = null ;
    public static TpParam mGainParam = null  ;
    public static int   mIFrequence = 2 ;
    public static TpParam mTargetParam = null ;
    public static TpParam mSharpnessParam = null ;
    public static TpParam mWbrParam = null  ;
    public static TpParam mWbgParam = null  ;
    public static TpParam mWbbParam = null  ;
    public static TpParam mDenoiseParam = null ;
    public static TpParam mTempParam = null ;
    public static TpParam mTintParam = null  ;
    public static TpParam mBrightnessParam = null ;
    public static TpParam mSaturationParam = null  ;
    public static TpParam mHueParam = null  ;
    public static TpParam mContrastParam = null  ;
    public static TpParam mGammaParam = null ;
    public static boolean mBSaveWithLayer = true;
    public static boolean mBAutoExp = false ;
    public static boolean mBAutoWB = false ;
    public static boolean mBHFlip = false ;
    public static boolean mBVFlip = false;
    /**
     * Set while a slider is being touched or moved, and cleared on release and by destroy.
     */
    static boolean mBTouched = false ;
    public static boolean mBLowLight = false ;


    /**
     * Target for notify; nothing is sent while this is null.
     */
    Handler mNotifyHandler = null ;
    /**
     * Created lazily by initParam; isPlaying also checks it.
     */
    static TpLib mLib = null;


    /**
     * Fetches the library singleton on first use, then re-reads all fifteen parameters on every
     * call, replacing the cached objects. Call it before getParam, which otherwise returns null.
     */
    public static void initParam() {
        if (mLib == null) {
            mLib = TpLib.getInstance();
        }
        mExptimeParam = mLib.getParam(TOUPNAM_PARA_EXPOTIME);
        mGainParam = mLib.getParam(TOUPNAM_PARA_AGAIN);
        mTargetParam = mLib.getParam(TOUPNAM_PARA_AEXPOTARGET);
        mSharpnessParam = mLib.getParam(TOUPNAM_PARA_SHARPNESS);
        mDenoiseParam = mLib.getParam(TOUPNAM_PARA_DENOISE);
        mWbrParam = mLib.getParam(TOUPNAM_PARA_WBREDGAIN);
        mWbgParam = mLib.getParam(TOUPNAM_PARA_WBGREENGAIN);
        mWbbParam = mLib.getParam(TOUPNAM_PARA_WBBLUEGAIN);
        mTempParam = mLib.getParam(TOUPNAM_PARA_TEMP);
        mTintParam = mLib.getParam(TOUPNAM_PARA_TINT);
        mBrightnessParam = mLib.getParam(TOUPNAM_PARA_BRIGHTNESS);
        mSaturationParam = mLib.getParam(TOUPNAM_PARA_SATURATION);
        mHueParam = mLib.getParam(TOUPNAM_PARA_HUE);
        mContrastParam = mLib.getParam(TOUPNAM_PARA_CONTRAST);
        mGammaParam = mLib.getParam(TOUPNAM_PARA_GAMMA);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clears only the touch flag; the cached parameters and settings stay as they are.
     */
    public  static  void destroy()
    {
        mBTouched = false ;
        return;
    }


    /**
     * Maps an ID to its cached object. IDs with no case here, such as the flip, auto-exposure,
     * white-balance ROI or frequency IDs, return null, and so does every ID before initParam runs.
     */
    public TpParam getParam(int para_id) {
        TpParam ret = null ;
        switch (para_id)
        {
            case TOUPNAM_PARA_EXPOTIME:
                ret = mExptimeParam ; break ;
            case TOUPNAM_PARA_AGAIN:
                ret = mGainParam ;  break ;
            case TOUPNAM_PARA_AEXPOTARGET:
                ret = mTargetParam ;  break ;
            case TOUPNAM_PARA_SHARPNESS:
                ret = mSharpnessParam ;  break ;
            case TOUPNAM_PARA_DENOISE:
                ret = mDenoiseParam ;  break ;
            case TOUPNAM_PARA_TEMP:
                ret = mTempParam ;  break ;
            case TOUPNAM_PARA_TINT:
                ret = mTintParam ;  break ;
            case TOUPNAM_PARA_BRIGHTNESS:
                ret = mBrightnessParam ;  break ;
            case TOUPNAM_PARA_SATURATION:
                ret = mSaturationParam ;  break ;
            case TOUPNAM_PARA_HUE:
                ret = mHueParam ;  break ;
            case TOUPNAM_PARA_CONTRAST:
                ret = mContrastParam ;  break ;
            case TOUPNAM_PARA_GAMMA:
                ret = mGammaParam ;  break ;
            case TOUPNAM_PARA_WBREDGAIN:
                ret = mWbrParam ;  break ;
            case TOUPNAM_PARA_WBGREENGAIN:
                ret = mWbgParam ;  break ;
            case TOUPNAM_PARA_WBBLUEGAIN:
                ret = mWbbParam ;  break ;
            default:
        }
        return ret ;
    }

    /**
     * Posts asynchronously to the handler's thread: what carries the ID, and the bundle holds
     * NOTIFY set to true and the int under DATA.
     */
    public void notify(int id , int data) {
        if (mNotifyHandler != null)
        {
            Message message = mNotifyHandler.obtainMessage() ;
            message.what = id ;
            Bundle bundle = new Bundle() ;
            bundle .putBoolean("NOTIFY",true);
            bundle .putInt("DATA",data);
            message .setData(bundle);
            mNotifyHandler.sendMessage(message);
        }
    }

    void setPause() {
        mBTouched = true;
    }

    void setResume() {
        mBTouched = false;
    }

    /**
     * Converts a value to a slider position: the offset from imin divided by fcoef, truncated
     * toward zero, so imin 10, fcoef 0.5 and icurValue 20 give 20. With a zero fcoef the quotient
     * is infinite or NaN, and the int cast turns it into Integer.MAX_VALUE, Integer.MIN_VALUE or
     * 0.
     */
    int calcuPos(TpParam param) {
        return (int)(((float)(param .icurValue - param .imin) / param .fcoef)) ;
    }

    /**
     * Inverse of calcuPos: position times fcoef plus imin, truncated, so position 20 with fcoef
     * 0.5 and imin 10 gives 20 again. Because both directions truncate, fcoef 3 with offset 5
     * gives position 1, which maps back to imin + 3.
     */
    int posToValue(TpParam param) {
        return (int)(((float)param .icurPos * param .fcoef + (float)param .imin)) ;
    }

    /**
     * True only when the library exists and reports itself alive.
     */
    boolean isPlaying() {
        if (mLib == null  || !mLib. IsAlive())
            return false ;
        return true ;
    }

    /**
     * Empty hook, run by onHiddenChanged each time the panel is shown again.
     */
    public void init() {
    }

    /**
     * child's getLeft and getTop are in its parent's coordinates, which is what a TouchDelegate on
     * v expects, so v should be that parent. Call it after layout, because the bounds are 0 before
     * then. A child at (10,20) sized 40x30 with exSize 8 gives the area (2,12)-(58,58). A view
     * holds one delegate, so a second call on the same v replaces the first.
     */
    public static  void expandButton(View v, View child, int exSize)
    {
        Rect delegateArea = new Rect();
        delegateArea.left = child .getLeft();
        delegateArea.top = child .getTop();
        delegateArea.bottom = delegateArea .top + child .getHeight();
        delegateArea.right = delegateArea .left + child .getWidth();
        //增加扩展区域
        delegateArea.left = delegateArea.left - exSize;
        delegateArea.top = delegateArea.top - exSize;
        delegateArea.bottom = delegateArea.bottom + exSize;
        delegateArea.right = delegateArea.right + exSize;
        TouchDelegate touchDelegate = new TouchDelegate(delegateArea, child);
        v.setTouchDelegate(touchDelegate);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Refreshes through init before calling super when the panel reappears; hiding does
        // nothing extra.
        if (!hidden){
            init();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Each reported change sets the touch flag, as start does; only onSeekbarStop clears it.
     */
    public void onSeekbarChange(int key, int Value) {
        this.setPause();
    }

    @Override
    public void onSeekbarStart(int key, int Value) {
        this.setPause();
    }

    @Override
    public void onSeekbarStop(int key, int Value) {
        this.setResume();
    }

    /**
     * Passes every configuration change to the language hook, which is empty here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onLanguageChanges();
    }

    public void onLanguageChanges(){

    }
}
