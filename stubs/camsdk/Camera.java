/*
 * Stand-in for the camera SDK and the WiFi microscope cameras behind it: one simulated camera.
 * It holds its parameter table, renders a synthetic specimen that follows those parameters, runs
 * its auto exposure and white-balance push, and keeps the STA credentials it was given.
 */
package camsdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class Camera {
    public final String name;
    public final String id;
    public String address;
    public final boolean supportSTA;
    public final boolean supportPreview;
    /** Found by discovery; otherwise only AddIp on its address finds it. */
    boolean discoverable;
    public boolean powered = true;
    /** Between an STA switch and rejoining a network the camera cannot be found. */
    boolean joining;
    /** Networks in the camera's radio range. */
    final String[] sees;
    public String staSsid;
    public String staPassword;

    /** id -> {min, max, default, coef x 100}; value table beside it. */
    private final Map<Integer, int[]> table = new LinkedHashMap<>();
    private final Map<Integer, Integer> values = new LinkedHashMap<>();
    /** Colour of the lamp lighting the specimen (r, g, b). */
    private final float[] lamp;
    private int[] scene;
    private int sceneW, sceneH;
    /** Mean r, g, b of the last rendered frame. */
    final float[] mean = new float[3];

    Camera(String name, String id, String address, boolean sta, boolean preview, boolean discoverable,
           boolean tempTint, boolean sensorFlip, float[] lamp, String... sees) {
        this.name = name;
        this.id = id;
        this.address = address;
        this.supportSTA = sta;
        this.supportPreview = preview;
        this.discoverable = discoverable;
        this.lamp = lamp;
        this.sees = sees;
        put(1, 100, 500000, 10000, 100);   // exposure time, us
        put(2, 100, 1600, 100, 100);       // gain, percent
        put(3, 16, 235, 120, 100);         // auto exposure target
        if (tempTint) {
            put(4, 2000, 15000, 6503, 100);
            put(5, 200, 2500, 1000, 100);
        } else {
            put(19, -127, 127, 0, 100);
            put(20, -127, 127, 0, 100);
            put(21, -127, 127, 0, 100);
        }
        put(6, -100, 100, 0, 100);         // contrast
        put(7, -180, 180, 0, 100);         // hue
        put(8, 0, 255, 128, 100);          // saturation
        put(9, -64, 64, 0, 100);           // brightness
        put(10, 20, 180, 100, 100);        // gamma
        put(11, 0, 1, 1, 100);             // auto exposure on
        put(12, 0, 2, 0, 100);             // white-balance mode: manual, auto, ROI
        put(14, 0, 2, 2, 100);             // light: 60 Hz, 50 Hz, DC
        put(17, 0, 1, 0, 100);             // low-light compensation
        put(18, 0, 500, 0, 500);           // sharpness
        put(22, 0, 100, 0, 100);           // denoise
        put(23, 0, 1, 0, 100);             // STA mode
        if (sensorFlip) {
            put(36, 0, 1, 0, 100);
            put(37, 0, 1, 0, 100);
        }
        put(129, 0, 1, 0, 100);            // flips done in the SDK
        put(130, 0, 1, 0, 100);
        put(32, 0, 639, 0, 100);           // white-balance ROI
        put(33, 0, 479, 0, 100);
        put(34, 1, 640, 640, 100);
        put(35, 1, 480, 480, 100);
    }

    private void put(int pid, int min, int max, int def, int coef) {
        table.put(pid, new int[]{min, max, def, coef});
        values.put(pid, def);
    }

    /** {min, max, default, coef x 100, current}, or null when the camera lacks the parameter. */
    public synchronized int[] param(int pid) {
        int[] r = table.get(pid);
        return r == null ? null : new int[]{r[0], r[1], r[2], r[3], values.get(pid)};
    }

    public synchronized int get(int pid) {
        Integer v = values.get(pid);
        return v == null ? 0 : v;
    }

    /** Stores the value clamped to its range; answers whether it changed. */
    synchronized boolean set(int pid, int v) {
        int[] r = table.get(pid);
        if (r == null)
            return false;
        v = Math.max(r[0], Math.min(r[1], v));
        return values.put(pid, v) != v;
    }

    synchronized void resetWbRoi() {
        set(32, 0); set(33, 0); set(34, 640); set(35, 480);
    }

    private static float wbGain(int v) {
        return (float) Math.pow(2, v / 128.0);
    }

    /** Renders a w x h ARGB frame of the specimen under the current parameters. */
    public synchronized int[] render(int w, int h) {
        if (scene == null || sceneW != w || sceneH != h)
            buildScene(w, h);
        float e = get(1) * (get(2) / 100f) / 10000f;
        float r, g, b;
        if (table.containsKey(4)) {
            float t = get(4) / 6503f;
            r = t; b = 1 / t; g = 1000f / get(5);
        } else {
            r = wbGain(get(19)); g = wbGain(get(20)); b = wbGain(get(21));
        }
        r *= lamp[0] * e; g *= lamp[1] * e; b *= lamp[2] * e;
        boolean hf = (get(37) ^ get(130)) == 1, vf = (get(36) ^ get(129)) == 1;
        int[] out = new int[w * h];
        long sr = 0, sg = 0, sb = 0;
        for (int y = 0; y < h; y++) {
            int sy = vf ? h - 1 - y : y;
            for (int x = 0; x < w; x++) {
                int s = scene[sy * w + (hf ? w - 1 - x : x)];
                int pr = Math.min(255, (int) (((s >> 16) & 255) * r));
                int pg = Math.min(255, (int) (((s >> 8) & 255) * g));
                int pb = Math.min(255, (int) ((s & 255) * b));
                sr += pr; sg += pg; sb += pb;
                out[y * w + x] = 0xff000000 | (pr << 16) | (pg << 8) | pb;
            }
        }
        int n = w * h;
        mean[0] = sr / (float) n; mean[1] = sg / (float) n; mean[2] = sb / (float) n;
        return out;
    }

    /** A bright field with a few stained cells; the layout depends on the camera's id. */
    private void buildScene(int w, int h) {
        scene = new int[w * h];
        sceneW = w; sceneH = h;
        java.util.Random rnd = new java.util.Random(id.hashCode());
        int cells = 6;
        float[][] c = new float[cells][];
        for (int i = 0; i < cells; i++)
            c[i] = new float[]{rnd.nextFloat() * w, rnd.nextFloat() * h, (0.06f + rnd.nextFloat() * 0.1f) * h,
                    0.3f + rnd.nextFloat() * 0.5f, 0.2f + rnd.nextFloat() * 0.4f, 0.4f + rnd.nextFloat() * 0.5f};
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float v = 0.75f - 0.25f * ((x - w / 2f) * (x - w / 2f) + (y - h / 2f) * (y - h / 2f)) / (w * w / 4f);
                float pr = v, pg = v, pb = v;
                for (float[] k : c) {
                    float d = (x - k[0]) * (x - k[0]) + (y - k[1]) * (y - k[1]);
                    if (d < k[2] * k[2]) {
                        float edge = d > 0.8f * k[2] * k[2] ? 0.5f : 1f;
                        pr *= k[3] * edge; pg *= k[4] * edge; pb *= k[5] * edge;
                    }
                }
                scene[y * w + x] = ((int) (pr * 255) << 16) | ((int) (pg * 255) << 8) | (int) (pb * 255);
            }
    }

    /** One auto-exposure step from the last frame's brightness; answers whether it moved. */
    synchronized boolean autoExposureStep() {
        float luma = 0.299f * mean[0] + 0.587f * mean[1] + 0.114f * mean[2];
        int target = get(3);
        if (get(11) != 1 || Math.abs(luma - target) <= 4)
            return false;
        float ratio = Math.max(0.5f, Math.min(2f, target / Math.max(luma, 1f)));
        float product = get(1) * (float) get(2) * ratio;
        int[] exp = table.get(1), gain = table.get(2);
        int t = (int) Math.max(exp[0], Math.min(exp[1], product / gain[0]));
        boolean moved = set(1, t);
        return set(2, (int) (product / t)) | moved;
    }

    /** White-balance push: gains that make the mean colour of the ROI (or the frame) grey. */
    synchronized void whiteBalancePush(int[] frame, int w, int h, boolean roi) {
        int x0 = 0, y0 = 0, x1 = w, y1 = h;
        if (roi) {
            x0 = Math.min(get(32), w - 1); y0 = Math.min(get(33), h - 1);
            x1 = Math.min(w, x0 + get(34)); y1 = Math.min(h, y0 + get(35));
        }
        double sr = 1, sg = 1, sb = 1;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int p = frame[y * w + x];
                sr += (p >> 16) & 255; sg += (p >> 8) & 255; sb += p & 255;
            }
        if (table.containsKey(4)) {
            set(4, (int) (get(4) * Math.sqrt(sb / sr)));
            set(5, (int) (get(5) * sg / Math.sqrt(sr * sb)));
        } else {
            double grey = (sr + sg + sb) / 3;
            set(19, get(19) + (int) Math.round(128 * Math.log(grey / sr) / Math.log(2)));
            set(20, get(20) + (int) Math.round(128 * Math.log(grey / sg) / Math.log(2)));
            set(21, get(21) + (int) Math.round(128 * Math.log(grey / sb) / Math.log(2)));
        }
    }
}
