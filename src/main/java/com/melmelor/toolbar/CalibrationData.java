/*
 * Loads a list of calibration items from SharedPreferences, tracks which one is selected, and
 * writes the list back on request. The constructor puts a fresh default CalibrationItem at
 * position 0 and the stored items after it, so stored item i sits at list position i+1 and
 * mCaliCount is one less than the list size. addItem and deleteItem change only the in-memory
 * list. saveToSharedPreference must be called to persist those changes.
 */
package com.melmelor.toolbar;

import android.content.SharedPreferences;

import com.melmelor.toupview.popWindow.CalibrationItem;

import java.util.ArrayList;
import java.util.List;

//标定数据，保存在 SharedPreferences 中。列表第 0 项为默认项。
public class CalibrationData {
    public List<CalibrationItem> mCaliArray;
    public int mCaliCount;
    public int mCaliIndex;

    private final SharedPreferences mSharedPreferences;

    CalibrationData(SharedPreferences sp)
    {
        mSharedPreferences = sp;

        mCaliCount = mSharedPreferences.getInt("cali_count", 0);
        mCaliArray = new ArrayList<>();
        mCaliArray.add(new CalibrationItem());
        // Stored items are read in order from "item_0"; a missing name key yields "NA".
        for (int i = 0; i < mCaliCount; ++i) {
            String name = mSharedPreferences.getString("item_"+i, "NA");
            // Scale and unit keys are built from the item name, so two items with the same name
            // share one scale and one unit entry.
            float scale = mSharedPreferences.getFloat(name+"_scale", 1.0f);
            int unit = mSharedPreferences.getInt(name+"_unit", 0);
            mCaliArray.add(new CalibrationItem(name, unit, scale)); //get from file
        }
        mCaliIndex = mSharedPreferences.getInt("Config_CaliIndex", 0);
    }

    public CalibrationItem getCalibrationItem() {
        return mCaliArray.get(mCaliIndex);
    }

    public void addItem(CalibrationItem calInfo) {
        mCaliCount++;
        mCaliArray.add(calInfo);
        mCaliIndex = mCaliArray.size()-1;
    }

    public void deleteItem(int index)
    {
        // The upper bound is mCaliCount rather than the list size; with two stored items the list
        // has three entries and indexes 0 to 2 pass.
        if (index >= 0 && index <= mCaliCount) {
            mCaliArray.remove(index);
            mCaliCount--;
            //删除当前选中项时回到默认项
            if (mCaliIndex > index) {
                // Removing an entry before the selection shifts it down; with 3 selected, deleting
                // 1 makes the selection 2, so it still points at the same item.
                mCaliIndex--;
            } else if (mCaliIndex == index) {
                mCaliIndex = 0;
            }
        }
    }

    public void saveToSharedPreference() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("cali_count", mCaliCount).apply();
        editor.putInt("Config_CaliIndex", mCaliIndex).commit();
        for (int i = 0; i < mCaliCount; ++i) {
            // The offset of one skips the default entry, which is never written.
            CalibrationItem item = mCaliArray.get(i+1);
            editor.putString("item_"+i, item.name).commit();
            editor.putInt(item.name+"_unit", item.unit).commit();
            editor.putFloat(item.name + "_scale", item.tmpScale).commit();
        }
    }
}
