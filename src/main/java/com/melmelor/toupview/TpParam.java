package com.melmelor.toupview;

/**
 * One camera parameter as the panels use it: whether the camera has it, its range, default and
 * current value, and the slider position (value - imin) / fcoef.
 */
public class TpParam {
    public boolean bisAble;
    public int icurValue;
    public int imin;
    public int imax;
    public int idefault;
    /**
     * Set only by TpLib.getParam; changing icurValue afterwards does not update it.
     */
    public int icurPos;
    public float fcoef;
}
