package com.melmelor.toupview;

/**
 * Constants shared by the pages, the camera panels and the measuring shapes. The order of
 * GRAPHIC_LINECOLOR and GRAPHIC_THICKNESS is the order of the pickers' items.
 */
public class TpConst {

    /**
     * Camera callback codes TpLib adds for the live viewer, beside 1411 (camera list changed), 1412
     * (preview picture) and the parameter events: a live frame (obj is the Bitmap) and the loss of
     * the active camera.
     */
    public static final int MSG_FRAME = 1415;
    /**
     * Sent for any camera id, not only the active one, and also by Fini when the active camera was
     * streaming.
     */
    public static final int MSG_CAMERA_LOST = 1416;

    public enum ePage {PAGE_NONE, PAGE_CAMLIST, PAGE_TOUPVIEW, PAGE_BROWSER, PAGE_INFO}

    public enum eState {STATE_UNCERTAIN, STATE_SHOW, STATE_HIDE}

    public enum SHAPE_TYPE {
        TYPE_NONE, TYPE_DOT, TYPE_LINE, TYPE_DOUBLELINE, TYPE_ARROWLINE, TYPE_CORNER, TYPE_CIRCLE,
        TYPE_RECTANGLE, TYPE_POLYGON, TYPE_TEXT, TYPE_SCALEBAR, TYPE_CALIBRATION, TYPE_FOUCSGRAPHIC
    }

    /**
     * The position of each item is the index ColorPicker sends and draws from COLORS, so
     * reordering changes which colour an index means.
     */
    public enum GRAPHIC_LINECOLOR {
        COLOR_LINE1, COLOR_LINE2, COLOR_LINE3, COLOR_LINE4, COLOR_LINE5, COLOR_LINE6, COLOR_LINE7
    }

    /**
     * ThicknessPicker draws item i as a bar 2 * (i + 1) dp high, so THICKNESS_S is 2 dp and
     * THICKNESS_XXL 10 dp.
     */
    public enum GRAPHIC_THICKNESS {THICKNESS_S, THICKNESS_M, THICKNESS_L, THICKNESS_XL, THICKNESS_XXL}

    public enum POINT_STATE {STATE_NORMAL, STATE_ADD, STATE_SUB}
}
