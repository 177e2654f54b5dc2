/*
 * Turns the camera SDK's listener calls into messages on whichever Handlers the pages have
 * registered, and guards the SDK handle, the camera list and the active camera with the instance
 * lock. Init opens the SDK once. EnumCams refreshes the list that every index-taking getter and
 * ChangeActiveCamera read, so an index stays valid only until the next enumeration. Stream, WiFi
 * and parameter calls act on the active camera and do nothing while the SDK or the active camera
 * is unset. Fini drops all this state and reports a stream that was running as a lost camera,
 * while the EXIF methods touch no shared state.
 */
package com.melmelor.toupview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melmelor.file.TpExifDef;
import com.melmelor.toupview.popWindow.PopPanel;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import camsdk.CamSdk;
import camsdk.Camera;

/**
 * The app's wrapper of the camera SDK, one instance per process. It keeps the list of the last
 * enumeration, the active camera, and two Handler slots (camera callback, WiFi list) to which it
 * posts the SDK's events as the messages the pages read: 1411 list changed, 1412 preview picture,
 * the parameter events (1384 ...), TpConst.MSG_FRAME and TpConst.MSG_CAMERA_LOST. It also reads
 * and writes the picture files' EXIF MakerNote.
 */
public class TpLib {
    /**
     * Created lazily by getInstance under the class lock, so every caller shares one camera list
     * and one active camera.
     */
    private static TpLib mInstance = null;

    private CamSdk mSdk = null;
    /**
     * Result of the last EnumCams; it is replaced, never changed in place, and the index getters
     * refer to it.
     */
    private List<Camera> mCams = new ArrayList<>();
    /**
     * Set only by ChangeActiveCamera and cleared by Fini; a later EnumCams can leave it pointing
     * at a camera no longer in mCams.
     */
    private Camera mActive = null;
    /**
     * A single slot: setCamCallback replaces the previous handler, so only the page that set it
     * last receives frames and events.
     */
    private Handler mCamCallback = null;
    private Handler mWifiListHandler = null;

    private TpLib() {
    }

    public static synchronized TpLib getInstance() {
        if (mInstance == null)
            mInstance = new TpLib();
        return mInstance;
    }

    private final CamSdk.Listener mListener = new CamSdk.Listener() {
        @Override
        public void onListChanged() {
            send(1411, 0, null, null);
        }

        @Override
        public void onPreview(String id, byte[] jpeg) {
            Bundle bundle = new Bundle();
            bundle.putString("CameraID", id);
            // The JPEG bytes are stored under the camera id itself, so a reader first reads
            // "CameraID" to learn the key.
            bundle.putByteArray(id, jpeg);
            send(1412, 0, null, bundle);
        }

        @Override
        public void onFrame(String id, int[] argb, int w, int h) {
            // The int array is read as w*h ARGB pixels with a row stride of w.
            send(TpConst.MSG_FRAME, 0, Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888), null);
        }

        @Override
        public void onParam(String id, int pid, int value) {
            int code = eventCode(pid, value);
            // Codes of 0 are dropped, and so are events from any camera other than the active one,
            // so panels only see the active camera's values.
            if (code != 0 && isActive(id))
                send(code, value, null, null);
        }

        @Override
        public void onLost(String id) {
            send(TpConst.MSG_CAMERA_LOST, 0, null, null);
        }

        @Override
        public void onWifiList(String id, String[] ssids) {
            Handler handler;
            // The handler is read under the lock, but the message is sent outside it.
            synchronized (TpLib.this) {
                handler = mWifiListHandler;
            }
            if (handler == null)
                return;
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putStringArray("data", ssids);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    };

    /** The camera callback code of a parameter change, 0 for a parameter without one. */
    private static int eventCode(int pid, int value) {
        switch (pid) {
            case PopPanel.TOUPNAM_PARA_EXPOTIME: return 1387;
            case PopPanel.TOUPNAM_PARA_AGAIN: return 1388;
            case PopPanel.TOUPNAM_PARA_AEXPOTARGET: return 1386;
            case PopPanel.TOUPNAM_PARA_TEMP: return 1384;
            case PopPanel.TOUPNAM_PARA_TINT: return 1385;
            case PopPanel.TOUPNAM_PARA_AEXPO: return 1398;
            case PopPanel.TOUPNAM_PARA_AWB: return 1397;
            // The frequency value picks one of three codes: for example, 1 gives 1400, which
            // ToupView turns into mIFrequence 1.
            case PopPanel.TOUPNAM_PARA_HZ: return 1399 + value;
            case PopPanel.TOUPNAM_PARA_LOWLIGHTCOMPENSATION: return 1404;
            case PopPanel.TOUPNAM_PARA_SHARPNESS: return 1405;
            case PopPanel.TOUPNAM_PARA_DENOISE: return 1406;
            case PopPanel.TOUPNAM_PARA_WBREDGAIN: return 1407;
            case PopPanel.TOUPNAM_PARA_WBGREENGAIN: return 1408;
            case PopPanel.TOUPNAM_PARA_WBBLUEGAIN: return 1409;
            // The local and the camera-side flips report the same event code, so the viewer
            // handles them alike.
            case PopPanel.TOUPNAM_PARA_HFLIP: case PopPanel.TOUPNAM_PARA_HFLIP_LOCAL: return 1413;
            case PopPanel.TOUPNAM_PARA_VFLIP: case PopPanel.TOUPNAM_PARA_VFLIP_LOCAL: return 1414;
            default: return 0;
        }
    }

    private synchronized boolean isActive(String id) {
        return mActive != null && mActive.id.equals(id);
    }

    private void send(int what, int arg1, Object obj, Bundle data) {
        Handler handler;
        synchronized (this) {
            // The handler is read under the lock and the message is sent after releasing it, so a
            // concurrent setCamCallback only decides which handler receives this message.
            handler = mCamCallback;
        }
        if (handler == null)
            return;
        // arg2 is always 0, and obj carries the Bitmap only for frames.
        Message msg = handler.obtainMessage(what, arg1, 0, obj);
        if (data != null)
            msg.setData(data);
        handler.sendMessage(msg);
    }

    public synchronized void Init() {
        if (mSdk == null)
            mSdk = CamSdk.open(mListener);
    }

    public void Fini() {
        CamSdk sdk;
        boolean streaming;
        synchronized (this) {
            sdk = mSdk;
            if (sdk == null)
                return;
            // Whether a stream is running is read before close, because afterwards there is no SDK
            // to ask; the loss is reported after the lock is released.
            streaming = sdk.isStreaming(mActive);
            mSdk = null;
            mCams = new ArrayList<>();
            mActive = null;
        }
        sdk.close();
        if (streaming)
            send(TpConst.MSG_CAMERA_LOST, 0, null, null);
    }

    public synchronized int EnumCams() {
        // Without an open SDK the list becomes empty and the count is 0.
        mCams = mSdk == null ? new ArrayList<>() : mSdk.enumerate();
        return mCams.size();
    }

    private synchronized Camera cam(int index) {
        // An out-of-range index gives null, which the getters turn into null or false.
        return index >= 0 && index < mCams.size() ? mCams.get(index) : null;
    }

    public String GetCamName(int index) {
        Camera c = cam(index);
        return c == null ? null : c.name;
    }

    public String GetCamID(int index) {
        Camera c = cam(index);
        return c == null ? null : c.id;
    }

    public synchronized String GetCamID() {
        // Returns "NONE" rather than null, so callers can compare a camera id against it directly.
        return mActive == null ? "NONE" : mActive.id;
    }

    public boolean GetSupportSTA(int index) {
        Camera c = cam(index);
        return c != null && c.supportSTA;
    }

    public boolean GetSupportPreview(int index) {
        Camera c = cam(index);
        return c != null && c.supportPreview;
    }

    /** Makes the camera at index the active one; a running stream of another camera stops. */
    public synchronized boolean ChangeActiveCamera(int index) {
        Camera c = cam(index);
        if (c == null || mSdk == null)
            return false;
        // The stream stops only when switching to a different camera; picking the active one again
        // keeps its stream running.
        if (c != mActive && mSdk.isStreaming(mActive))
            mSdk.stopStream();
        mActive = c;
        return true;
    }

    public synchronized void CapturePreviewImg() {
        if (mSdk != null && mActive != null)
            mSdk.capturePreview(mActive);
    }

    public synchronized void setCamCallback(Handler handler) {
        mCamCallback = handler;
    }

    public synchronized boolean AddIp(String ip, int mask) {
        return mSdk != null && mSdk.addIp(ip, mask);
    }

    public synchronized void GetWifiList() {
        if (mSdk != null && mActive != null)
            mSdk.getWifiList(mActive);
    }

    public synchronized void setWifiListHandler(Handler handler) {
        mWifiListHandler = handler;
    }

    public synchronized void PutWiFi(String ssid, String password) {
        if (mSdk != null && mActive != null)
            mSdk.putWifi(mActive, ssid, password);
    }

    /** Writes parameter id of the active camera (23 = 1 switches it to STA mode). */
    public void SetValue(int id, int value) {
        CamSdk sdk;
        Camera c;
        synchronized (this) {
            sdk = mSdk;
            // Both references are copied under the lock and the SDK call is made outside it.
            c = mActive;
        }
        if (sdk != null && c != null)
            sdk.setValue(c, id, value);
    }

    public synchronized int GetValue(int id) {
        // Returns 0 when there is no active camera, which looks the same as a real value of 0.
        return mActive == null ? 0 : mActive.get(id);
    }

    /** A fresh TpParam from the active camera's table; bisAble false when it lacks id. */
    public synchronized TpParam getParam(int id) {
        TpParam param = new TpParam();
        param.fcoef = 1;
        // The camera's table row holds min, max, default, coefficient times 100, and current
        // value, in that order.
        int[] p = mActive == null ? null : mActive.param(id);
        if (p == null)
            return param;
        param.bisAble = true;
        param.imin = p[0];
        param.imax = p[1];
        param.idefault = p[2];
        param.fcoef = p[3] / 100f;
        param.icurValue = p[4];
        // Position is steps from min: p[3]=50 gives fcoef 0.5, so with min 0 and current 10 the
        // position is 20.
        param.icurPos = (int) ((param.icurValue - param.imin) / param.fcoef);
        return param;
    }

    public synchronized boolean IsAlive() {
        return mSdk != null && mSdk.isStreaming(mActive);
    }

    /** Starts the active camera's live stream; frames come as TpConst.MSG_FRAME. */
    public synchronized boolean StartStream() {
        return mSdk != null && mActive != null && mSdk.startStream(mActive);
    }

    public synchronized void StopStream() {
        if (mSdk != null)
            mSdk.stopStream();
    }

    /** Stores data as the EXIF MakerNote of jpeg, written to scratchFile then moved over jpeg. */
    public void SaveExifToFile(String jpeg, String scratchFile, byte[] data) {
        File src = new File(jpeg);
        File tmp = new File(scratchFile);
        try {
            TiffOutputSet set = null;
            ImageMetadata metadata = Imaging.getMetadata(src);
            if (metadata instanceof JpegImageMetadata) {
                TiffImageMetadata exif = ((JpegImageMetadata) metadata).getExif();
                if (exif != null)
                    set = exif.getOutputSet();
            }
            if (set == null)
                set = new TiffOutputSet();
            // The old MakerNote is removed first, so the file ends up with exactly one.
            set.getOrCreateExifDirectory().removeField(ExifTagConstants.EXIF_TAG_MAKER_NOTE);
            set.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_MAKER_NOTE, data);
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
                // The rewrite copies the compressed image data unchanged and replaces only the
                // EXIF segment.
                new ExifRewriter().updateExifMetadataLossless(src, out, set);
            }
            // If the rename fails, the scratch file is deleted and the original JPEG stays as it
            // was.
            if (!tmp.renameTo(src))
                tmp.delete();
        } catch (Exception e) {
            e.printStackTrace();
            // On any error the original has not been touched yet, because only the rename replaces
            // it.
            tmp.delete();
        }
    }

    /** The EXIF MakerNote bytes of jpeg, or null when it has none or cannot be read. */
    public byte[] ExtractExifFromFile(String jpeg) {
        try {
            ImageMetadata metadata = Imaging.getMetadata(new File(jpeg));
            if (!(metadata instanceof JpegImageMetadata))
                return null;
            TiffField field = ((JpegImageMetadata) metadata).findExifValueWithExactMatch(ExifTagConstants.EXIF_TAG_MAKER_NOTE);
            // A picture with no MakerNote gives null, just as an unreadable or non-JPEG file does.
            return field == null ? null : field.getByteArrayValue();
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the picture's MakerNote starts with the mark TpExifManager writes. */
    public boolean IsPrivatePicture(String path) {
        byte[] note = ExtractExifFromFile(path);
        // The length check comes first, so the comparison never reads past the end of a short
        // note.
        return note != null && note.length >= TpExifDef.GUID.getSize() && TpExifDef.guidMakerNote.cmp(note);
    }
}
