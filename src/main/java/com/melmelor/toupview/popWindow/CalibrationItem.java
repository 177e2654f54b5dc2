package com.melmelor.toupview.popWindow;

/**
 * A named calibration: unit is an index into GraphicLayer.mUnit and tmpScale the image pixels per
 * unit. The default item measures in pixels.
 */
public class CalibrationItem {
    public String name;
    public int unit;
    public float tmpScale;

    public CalibrationItem() {
        // Scale 1 means one image pixel per unit, so lengths stay in pixels.
        this("", 0, 1.0f);
    }

    public CalibrationItem(String name, int unit, float scale) {
        this.name = name;
        this.unit = unit;
        this.tmpScale = scale;
    }
}
