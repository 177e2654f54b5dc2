/*
 * Connects the legacy Android camera to a ZXing reader so that barcodes can be decoded from
 * preview frames. A caller configures it through Builder, then calls initCamera and startPreview.
 * initCamera opens the camera, picks a preview size and works out a centred square crop.
 * startPreview starts the preview and a once-a-second autofocus timer. Each
 * requestDecodeNextPreview call arms a one-shot preview callback, and the captured frame goes to a
 * single worker thread where DecodeTask decodes the crop and reports to the DecodeCallback.
 * release stops autofocus, frees the camera and drops the callback.
 */
package com.melmelor.activity;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraConfigurationUtils;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ZxingDecoder
{
    private static final String TAG = "ZxingDecoder";
    /**
     * One worker thread, so decodes run one at a time, off the camera callback thread and in
     * arrival order.
     */
    private final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private DecodeCallback mDecodeCallback;
    private Camera mCamera;
    /**
     * Set when a frame is handed to the executor and cleared when its decode ends; while it is
     * set, requestDecodeNextPreview arms nothing, so at most one frame is pending.
     */
    private boolean mIsWork = false;
    /**
     * Stays null unless setResultType was called, in which case DecodeTask uses
     * ResultParser.parseResult instead.
     */
    private ResultParser mParser;
    private Reader mReader;
    /**
     * Dimensions of the preview frames, needed to index the YUV buffer in DecodeTask.
     */
    private Point mPreviewSize;
    private Rect mRegion;
    /**
     * Requested crop side in surface pixels from Builder.setRegion; zero unless set.
     */
    private int mRegionWidth;
    private AutoFocusManager mAutoFocusManager;

    /**
     * The one-shot callback fires for a single frame, so each decode needs a new call; this does
     * nothing before initCamera or after release.
     */
    public synchronized void requestDecodeNextPreview()
    {
        if(mCamera==null)
            return;
        if(!mIsWork)
        mCamera.setOneShotPreviewCallback(mPreviewCallback);
    }

    public boolean isInit()
    {return mCamera!=null;}

    /**
     * Returns at once if a camera is already open, so repeat calls keep the first setup; rotate is
     * passed to setDisplayOrientation in degrees.
     */
    public void initCamera(SurfaceHolder holder, int rotate)
    {
        if(mCamera!=null)
            return;
        mCamera= Camera.open();
        Rect rect= holder.getSurfaceFrame();
        // Swaps the sides so x is the longer one; a 1080x1920 portrait surface becomes 1920x1080
        // before a preview size is chosen.
        boolean portrait= rect.width()<rect.height();
        Point rotatePoint= new Point(rect.width(),rect.height());
        if(portrait)
            rotatePoint.set(rect.height(),rect.width());
        mPreviewSize=
                CameraConfigurationUtils.findBestPreviewSizeValue(mCamera.getParameters(),rotatePoint);

        Camera.Parameters p= mCamera.getParameters();
        try{
            p.setPreviewSize(mPreviewSize.x, mPreviewSize.y);
            mCamera.setParameters(p);
        }catch (RuntimeException e){
            Log.e(TAG, "initCamera: set preview size failed");
            // If the device rejects the chosen size, the size actually in use is read back so that
            // frames are cropped with the true dimensions.
            Camera.Size size= mCamera.getParameters().getPreviewSize();
            mPreviewSize.set(size.width,size.height);
        }

        mRegion=new Rect();
        // Scales the requested region width from surface pixels to preview pixels; for example, a
        // 400 region on a 1080-wide target with a 1920 preview gives 400*1920/1080 = 711, at most
        // the preview's shorter side. A region width of zero gives an empty region.
        int regionSide=Math.min(mRegionWidth*mPreviewSize.x/rotatePoint.x,
                Math.min(mPreviewSize.x,mPreviewSize.y));
        mCamera.setDisplayOrientation(rotate);
        // Centres a square of side regionSide in the preview frame; this crop is the only area
        // handed to the reader.
        mRegion.set((mPreviewSize.x-regionSide)/2,(mPreviewSize.y-regionSide)/2,
                (mPreviewSize.x+regionSide)/2,(mPreviewSize.y+regionSide)/2);
        // A failure here is only logged; initCamera still returns with the camera open.
        try{
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e){
            Log.e(TAG, "initCamera: set holder "+e);
        }
    }

    public void startPreview()
    {
        if(mCamera==null)
            return;
        mCamera.startPreview();
        // A new manager is made on each start after stopPreview cleared the old one, because a
        // cancelled Timer or TimerTask cannot be scheduled again.
        if(mAutoFocusManager==null) {
            mAutoFocusManager=new AutoFocusManager(mCamera);
            mAutoFocusManager.start();
        }
    }

    public void stopPreview()
    {
        if(mCamera==null)
            return;
        mCamera.stopPreview();
        if(mAutoFocusManager!=null) {
            mAutoFocusManager.stop();
            mAutoFocusManager=null;
        }
    }

    /**
     * Synchronized with requestDecodeNextPreview so a callback cannot be armed on a camera being
     * released. A decode still running on the executor finds the callback null and reports
     * nothing.
     */
    public synchronized void release()
    {
        if(mCamera==null)
            return;
        if(mAutoFocusManager!=null) {
            mAutoFocusManager.stop();
            mAutoFocusManager=null;
        }
        mCamera.release();
        mCamera=null;
        mDecodeCallback=null;
    }

    public interface DecodeCallback
    {
        void onSuccess(ParsedResult data);
        void onFailed();
    }

    public static class Builder
    {
        /**
         * The decoder is created up front and filled in by each setter; build returns this same
         * instance.
         */
        private final ZxingDecoder mDecoder= new ZxingDecoder();

        Builder()
        {
            mDecoder.mReader= new MultiFormatReader();
        }

        Builder setRegion(int width)
        {
            mDecoder.mRegionWidth=width;
            return this;
        }

        Builder setBarcodeFormat(BarcodeFormat format)
        {
            // Only QR_CODE swaps the reader; any other format keeps MultiFormatReader, which tries
            // all of its formats.
            if(format== BarcodeFormat.QR_CODE)
                mDecoder.mReader= new QRCodeReader();
            return this;
        }

        Builder setResultType()
        {
            // For content that is not a Wi-Fi network entry, WifiResultParser.parse gives null, so
            // the frame is reported through onFailed.
            mDecoder.mParser= new WifiResultParser();
            return this;
        }

        Builder setCallback(DecodeCallback cb)
        {
            mDecoder.mDecodeCallback=cb;
            return this;
        }

        ZxingDecoder build()
        {
            return mDecoder;
        }
    }

    private final Camera.PreviewCallback mPreviewCallback= new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            // Runs on the camera's callback thread; the frame buffer is passed to the worker along
            // with the task.
            mIsWork=true;
            EXECUTOR.execute(new DecodeTask(data));
        }
    };

    private class DecodeTask implements Runnable
    {
        byte[] data;

        DecodeTask(byte[] data)
        {
            this.data=data;
        }

        @Override
        public void run()
        {
            // Only the luminance bytes inside mRegion are read; false means the image is not
            // mirrored.
            PlanarYUVLuminanceSource source= new PlanarYUVLuminanceSource(data,
                    mPreviewSize.x,mPreviewSize.y,mRegion.left,mRegion.top,
                    mRegion.width(),mRegion.height(),false);
            BinaryBitmap bitmap= new BinaryBitmap(new HybridBinarizer(source));
            ParsedResult result;
            try{
                Result raw= mReader.decode(bitmap);
                if(mParser==null)
                    result= ResultParser.parseResult(raw);
                else
                    result= mParser.parse(raw);
            } catch (Exception e){
                Log.d(TAG, "decodeTask "+e);
                result=null;
            }
            // Cleared before the callback so that the callback can call requestDecodeNextPreview
            // at once; if it were cleared afterwards, that request would be ignored.
            mIsWork=false;
            // Read into a local so that a release setting the field to null cannot intervene
            // between the check and the call. Callbacks run on the executor thread, not the UI
            // thread.
            DecodeCallback callback=mDecodeCallback;
            if(callback!=null) {
                if(result==null)
                    callback.onFailed();
                else
                    callback.onSuccess(result);
            }
        }
    }

    /**
     * Asks the camera to autofocus every 1000 ms from a Timer thread, starting at once; a failed
     * request is logged and the next tick tries again.
     */
    private static class AutoFocusManager implements Camera.AutoFocusCallback
    {
        Camera mCamera;
        private final TimerTask mAutoFocusTask;
        private Timer mTimer;

        AutoFocusManager(Camera camera)
        {
            mCamera=camera;
            mAutoFocusTask=new TimerTask() {
                @Override
                public void run() {
                    try{
                        mCamera.autoFocus(AutoFocusManager.this);
                    } catch (RuntimeException re){
                        Log.e(TAG, "autoFocusTask "+re );
                    }
                }
            };
        }

        public void start()
        {
            mTimer=new Timer();
            mTimer.schedule(mAutoFocusTask,0,1000);
        }

        /**
         * Must follow start, since mTimer is only assigned there.
         */
        public void stop()
        {
            // The task and the Timer made in start are both cancelled, which ends its thread.
            mAutoFocusTask.cancel();
            mTimer.cancel();
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera)
        {
        }

    }
}
