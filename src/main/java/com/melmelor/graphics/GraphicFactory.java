/*
 * Creates measurement shapes at default positions around the screen centre and loads the localized
 * label strings and line colors they use. The constructor fills static fields, so every shape
 * reads the values of the most recently built factory. createGraphic picks a shape by type and
 * sizes it from the zoom. The scale bar and the calibration are kept per factory and reused
 * instead of being created on each request.
 */
package com.melmelor.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;

import com.melmelor.MainActivity;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpConst;

public class GraphicFactory {
    /**
     * Label prefixes that shapes read when formatting their info text, e.g. DoubleLine prefixes
     * its distance with mStrDist; each stays null until a factory loads it.
     */
    static String mStrLength = null;
    static String mStrDiameter = null;
    static String mStrAngle = null;
    static String mStrDist = null;
    static String mStrWidth = null;
    static String mStrHeight = null;
    static String mStrPerimeter = null;
    static String mStrArea = null;
    static String mStrWhiteBalance = null;
    static String mStrInput = null;
    static String mStrNum = null;

    /**
     * Line colors resolved from resources in the constructor; zero until a factory has been built.
     */
    public static int LINECOLOR_1 = 0;
    public static int LINECOLOR_2 = 0;
    public static int LINECOLOR_3 = 0;
    public static int LINECOLOR_4 = 0;
    public static int LINECOLOR_5 = 0;
    public static int LINECOLOR_6 = 0;
    public static int LINECOLOR_7 = 0;

    /**
     * Created on the first scale-bar request and returned, reactivated, on later ones; the zoom
     * only counts on that first creation.
     */
    public ScaleBar mScaleBar = null;
    /**
     * Cached the same way as mScaleBar.
     */
    private Calibration mCalibration = null;

    private final Context mContext;

    /**
     * Strings are loaded before colors; both go into static fields, so a second factory overwrites
     * values that existing shapes read.
     */
    public GraphicFactory(Context context) {
        mContext = context;
        this.loadStringResource();
        LINECOLOR_1 = context.getResources().getColor(R.color.line_color1);
        LINECOLOR_2 = context.getResources().getColor(R.color.line_color2);
        LINECOLOR_3 = context.getResources().getColor(R.color.line_color3);
        LINECOLOR_4 = context.getResources().getColor(R.color.line_color4);
        LINECOLOR_5 = context.getResources().getColor(R.color.line_color5);
        LINECOLOR_6 = context.getResources().getColor(R.color.line_color6);
        LINECOLOR_7 = context.getResources().getColor(R.color.line_color7);
    }

    /**
     * Synchronized, so two threads cannot both find a cache field null and create two scale bars
     * or calibrations. Default sizes shrink with zoom, e.g. zoom 2 gives 100 by 50. A type without
     * a case here returns null.
     */
    public synchronized BaseShape createGraphic(TpConst.SHAPE_TYPE type, float zoom) {
        BaseShape obj = null;
        float default_length = 200 / zoom;
        float default_height = 100 / zoom;

        switch (type) {
            /*create a dot*/
            case TYPE_DOT:
                obj = new Dot(new PointF(MainActivity.ScreenWidth / 2.0f, MainActivity.ScreenHeight / 2.0f), zoom);
                break;
            /*create a line*/
            case TYPE_LINE:
                obj = new Line(new PointF((MainActivity.ScreenWidth - default_length) / 2, MainActivity.ScreenHeight / 2.0f), new PointF((MainActivity.ScreenWidth + default_length) / 2, MainActivity.ScreenHeight / 2.0f), zoom);

                break;
            /*create a double line*/
            case TYPE_DOUBLELINE:
                // The corners span default_length by default_height around the centre: the first
                // line is the top edge, the second the bottom edge, and the dashed line joins
                // their midpoints, so the starting dashed length is default_height.
                obj = new DoubleLine(new PointF((MainActivity.ScreenWidth - default_length) / 2, (MainActivity.ScreenHeight - default_height) / 2), new PointF((MainActivity.ScreenWidth - default_length) / 2, (MainActivity.ScreenHeight + default_height) / 2), new PointF((MainActivity.ScreenWidth + default_length) / 2, (MainActivity.ScreenHeight + default_height) / 2), new PointF((MainActivity.ScreenWidth + default_length) / 2, (MainActivity.ScreenHeight - default_height) / 2), new PointF(MainActivity.ScreenWidth / 2, (MainActivity.ScreenHeight - default_height) / 2), new PointF(MainActivity.ScreenWidth / 2, (MainActivity.ScreenHeight + default_height) / 2), zoom);

                break;
            /*create a arrowline*/
            case TYPE_ARROWLINE:
                obj = new ArrowLine(new PointF((MainActivity.ScreenWidth - default_length) / 2, MainActivity.ScreenHeight / 2.0f), new PointF((MainActivity.ScreenWidth + default_length) / 2, MainActivity.ScreenHeight / 2.0f), zoom);
                break;
            /*create a Corner*/
            case TYPE_CORNER:
                obj = new Corner(new PointF((MainActivity.ScreenWidth - default_length) / 2, MainActivity.ScreenHeight / 2.0f), new PointF((MainActivity.ScreenWidth + default_length) / 2, (MainActivity.ScreenHeight - default_height) / 2), new PointF((MainActivity.ScreenWidth + default_length) / 2, (MainActivity.ScreenHeight + default_height) / 2), zoom);
                break;
            /*create a circle */
            case TYPE_CIRCLE:
                // The second point lies default_length / 2 to the right of the centre.
                obj = new Circle(new PointF(MainActivity.ScreenWidth / 2.0f, MainActivity.ScreenHeight / 2.0f), new PointF((MainActivity.ScreenWidth + default_length) / 2, MainActivity.ScreenHeight / 2.0f), zoom);
                break;
            /*create a rectangle*/
            case TYPE_RECTANGLE:
                obj = new Rectangle(new PointF((MainActivity.ScreenWidth - default_length) / 2, (MainActivity.ScreenHeight - default_height) / 2), new PointF((MainActivity.ScreenWidth + default_length) / 2, (MainActivity.ScreenHeight + default_height) / 2), zoom);
                break;
            /*create a polygon*/
            case TYPE_POLYGON:
                obj = new Polygon(new PointF(MainActivity.ScreenWidth / 2.0f, MainActivity.ScreenHeight / 2.0f), default_length, default_height, zoom);
                break;
            case TYPE_TEXT:
                // The text box is twice default_length wide, unlike the rectangle, and
                // default_height tall.
                obj = new TextRect(new PointF(MainActivity.ScreenWidth / 2.0f - default_length, (MainActivity.ScreenHeight - default_height) / 2), new PointF(MainActivity.ScreenWidth / 2.0f + default_length, (MainActivity.ScreenHeight+ default_height) / 2), zoom);
                break;
            // Reuses the cached scale bar and marks it active so it comes back selected.
            case TYPE_SCALEBAR: {
                if (this.mScaleBar == null) {
                    this.mScaleBar = new ScaleBar(new PointF(MainActivity.ScreenWidth / 2.0f, MainActivity.ScreenHeight / 2.0f), zoom);
                }
                this.mScaleBar.setActive(true);

                obj = this.mScaleBar;
            }
            break;
            // Same reuse as the scale bar, with the points placed like a default line.
            case TYPE_CALIBRATION: {
                if (this.mCalibration == null) {
                    this.mCalibration = new Calibration(
                            new PointF((MainActivity.ScreenWidth - default_length) / 2, MainActivity.ScreenHeight / 2.0f),
                            new PointF((MainActivity.ScreenWidth + default_length) / 2, MainActivity.ScreenHeight / 2.0f), zoom);
                }
                this.mCalibration.setActive(true);
                obj = this.mCalibration;
            }
            break;

        }
        return obj;
    }

    /**
     * Refills the static label prefixes from the context's resources; the constructor calls it,
     * and calling it again replaces the strings every shape reads.
     */
    public void loadStringResource() {
        Resources res = this.mContext.getResources();
        mStrLength = res.getString(R.string.str_lbl_length);
        mStrDiameter = res.getString(R.string.str_lbl_diameter);
        mStrDist = res.getString(R.string.str_lbl_distance);
        mStrWidth = res.getString(R.string.str_lbl_width);
        mStrHeight = res.getString(R.string.str_lbl_height);
        mStrPerimeter = res.getString(R.string.str_lbl_perimeter);
        mStrArea = res.getString(R.string.str_lbl_area);
        mStrAngle = res.getString(R.string.str_lbl_angle);
        mStrNum = res.getString(R.string.str_lbl_dotnumb);
        mStrInput = res.getString(R.string.str_lbl_tip);
        mStrWhiteBalance = res.getString(R.string.str_lbl_wb);
    }
}
