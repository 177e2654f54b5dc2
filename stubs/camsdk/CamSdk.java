/*
 * Stand-in for the camera SDK and the WiFi microscope cameras behind it: the SDK session.
 * The cameras and the WiFi networks around them live in this process (WORLD, NETWORKS); nothing
 * opens a socket. Discovery, add by address, preview pictures, the live stream, parameter
 * events, the WiFi list and the switch to STA mode run on the session's own worker thread.
 */
package camsdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CamSdk {
    public static final int FRAME_W = 640, FRAME_H = 480;
    /** Time a camera needs to leave its own network and join another. */
    public static final int REJOIN_MS = 2000;

    /** Everything the session reports, called on its worker thread. */
    public interface Listener {
        void onListChanged();
        void onPreview(String id, byte[] jpeg);
        void onFrame(String id, int[] argb, int w, int h);
        void onParam(String id, int pid, int value);
        void onLost(String id);
        void onWifiList(String id, String[] ssids);
    }

    /** The cameras in reach, and the WiFi networks with their passwords. */
    public static final List<Camera> WORLD = new ArrayList<>();
    public static final Map<String, String> NETWORKS = new LinkedHashMap<>();

    static {
        resetWorld();
    }

    public static synchronized void resetWorld() {
        WORLD.clear();
        NETWORKS.clear();
        NETWORKS.put("LabBench", "slide2024");
        NETWORKS.put("Office-2G", "office-pass");
        NETWORKS.put("Guest", "welcome1");
        WORLD.add(new Camera("SimCam 1080P", "SC1080-0A17", "192.0.2.10", true, true, true,
                true, true, new float[]{1.25f, 1f, 0.7f}, "LabBench", "Office-2G", "Guest"));
        WORLD.add(new Camera("SimCam 4K", "SC4K-3B02", "192.0.2.11", true, true, true,
                false, false, new float[]{0.9f, 1f, 1.2f}, "LabBench", "Guest"));
        WORLD.add(new Camera("SimCam Lite", "SCL-7C55", "198.51.100.23", false, false, false,
                true, false, new float[]{1f, 1f, 1f}, "Office-2G"));
    }

    private final Listener mListener;
    private final ScheduledExecutorService mWorker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camsdk");
        t.setDaemon(true);
        return t;
    });
    private final Set<Camera> mAdded = new HashSet<>();
    private Camera mStreaming;
    private ScheduledFuture<?> mStream;

    private CamSdk(Listener listener) {
        mListener = listener;
    }

    public static CamSdk open(Listener listener) {
        return new CamSdk(listener);
    }

    public synchronized void close() {
        stopStream();
        mWorker.shutdownNow();
    }

    private boolean reachable(Camera c) {
        return c.powered && !c.joining;
    }

    /** A discovery sweep: the cameras answering now, in a stable order. */
    public List<Camera> enumerate() {
        List<Camera> found = new ArrayList<>();
        synchronized (CamSdk.class) {
            for (Camera c : WORLD)
                if (reachable(c) && (c.discoverable || mAdded.contains(c)))
                    found.add(c);
        }
        return found;
    }

    /** Looks for cameras at ip (mask 32) or in the subnet ip.* (mask 24). */
    public boolean addIp(String ip, int mask) {
        boolean found = false;
        synchronized (CamSdk.class) {
            for (Camera c : WORLD)
                if (reachable(c) && (mask == 32 ? c.address.equals(ip) : c.address.startsWith(ip + "."))) {
                    mAdded.add(c);
                    found = true;
                }
        }
        if (found)
            post(mListener::onListChanged, 300);
        return found;
    }

    public void capturePreview(Camera c) {
        if (!c.supportPreview)
            return;
        post(() -> {
            if (!reachable(c))
                return;
            int[] px = c.render(FRAME_W / 2, FRAME_H / 2);
            Bitmap bmp = Bitmap.createBitmap(px, FRAME_W / 2, FRAME_H / 2, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            mListener.onPreview(c.id, out.toByteArray());
        }, 0);
    }

    /** Streams about 10 frames a second; with auto exposure on, each frame moves time and gain. */
    public synchronized boolean startStream(Camera c) {
        if (!reachable(c))
            return false;
        stopStream();
        mStreaming = c;
        mStream = mWorker.scheduleAtFixedRate(() -> {
            if (!reachable(c)) {
                lose(c);
                return;
            }
            int[] px = c.render(FRAME_W, FRAME_H);
            mListener.onFrame(c.id, px, FRAME_W, FRAME_H);
            if (c.autoExposureStep()) {
                mListener.onParam(c.id, 1, c.get(1));
                mListener.onParam(c.id, 2, c.get(2));
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
        return true;
    }

    public synchronized void stopStream() {
        if (mStream != null)
            mStream.cancel(false);
        mStream = null;
        mStreaming = null;
    }

    public synchronized boolean isStreaming(Camera c) {
        return c != null && mStreaming == c;
    }

    private void lose(Camera c) {
        synchronized (this) {
            if (mStreaming != c)
                return;
            stopStream();
        }
        mListener.onLost(c.id);
    }

    /** Writes a parameter; the camera reports what changed, a WB write also pushes. */
    public void setValue(Camera c, int pid, int value) {
        if (pid == 23 && value == 1) {
            switchToSta(c);
            return;
        }
        if (c.set(pid, value))
            mListener.onParam(c.id, pid, c.get(pid));
        if (pid == 12 && value != 0) {
            int[] px = c.render(FRAME_W, FRAME_H);
            c.whiteBalancePush(px, FRAME_W, FRAME_H, value == 2);
            for (int p : new int[]{4, 5, 19, 20, 21})
                if (c.param(p) != null)
                    mListener.onParam(c.id, p, c.get(p));
        }
    }

    public void getWifiList(Camera c) {
        post(() -> {
            if (!reachable(c))
                return;
            String[] ssids = new String[c.sees.length];
            for (int i = 0; i < ssids.length; i++)
                ssids[i] = c.sees[i] + "\n";
            mListener.onWifiList(c.id, ssids);
        }, 200);
    }

    public void putWifi(Camera c, String ssid, String password) {
        c.staSsid = ssid;
        c.staPassword = password;
    }

    /**
     * The camera leaves its access point for the network of its credentials: it drops off the
     * list and answers again after REJOIN_MS, on that network when the password fits, else back
     * on its own access point.
     */
    private void switchToSta(Camera c) {
        if (!c.supportSTA || c.staSsid == null)
            return;
        synchronized (CamSdk.class) {
            c.joining = true;
        }
        lose(c);
        mListener.onListChanged();
        post(() -> {
            synchronized (CamSdk.class) {
                boolean joined = c.staPassword.equals(NETWORKS.get(c.staSsid)) && contains(c.sees, c.staSsid);
                c.set(23, joined ? 1 : 0);
                if (joined) {
                    c.address = "203.0.113." + c.address.substring(c.address.lastIndexOf('.') + 1);
                    c.discoverable = true;
                }
                c.joining = false;
            }
            mListener.onListChanged();
        }, REJOIN_MS);
    }

    private static boolean contains(String[] a, String s) {
        for (String x : a)
            if (x.equals(s))
                return true;
        return false;
    }

    private void post(Runnable r, long delayMs) {
        if (!mWorker.isShutdown())
            mWorker.schedule(r, delayMs, TimeUnit.MILLISECONDS);
    }
}
