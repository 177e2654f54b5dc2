/*
 * Holds one camera entry for the list adapter: its name, id, index and preview bitmap, and whether
 * it supports STA and preview. By default the name and id are empty, the index is 0, preview is on
 * and STA is off. The adapter reads these flags to choose the row layout and whether to show the
 * STA button.
 */
package com.melmelor.camlist;

import android.graphics.Bitmap;

public class CamListItem
{
    private String mStrName="";
    private String mStrId="";
    private int mIndex=0;
    private Bitmap mPreview=null;

    private boolean mSupportSTA=false;
    /**
     * When false, the adapter shows the name alone and never reads mPreview.
     */
    private boolean mSupportPreview=true;

    CamListItem(String name, Bitmap preview)
    {
        mStrName=name;
        mPreview=preview;
    }

    public void setName(String name)
    {
        mStrName=name;
    }

    public void setID(String id)
    {
        mStrId=id;
    }

    public void setImage(Bitmap image)
    {
        mPreview=image;
    }

    public void setIndex(int index)
    {
        mIndex=index;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public String getName()
    {
        return mStrName;
    }

    public String getID()
    {
        return mStrId;
    }

    public Bitmap getPreview()
    {
        return mPreview;
    }

    public boolean isSupportSTA() {
        return mSupportSTA;
    }

    public void setSupportSTA(boolean mSupportSTA) {
        this.mSupportSTA = mSupportSTA;
    }

    public boolean isSupportPreview() {
        return mSupportPreview;
    }

    public void setSupportPreview(boolean mSupportPreview) {
        this.mSupportPreview = mSupportPreview;
    }
}
