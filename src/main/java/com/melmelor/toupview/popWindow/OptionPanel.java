/*
 * Builds a saved image's file name from shared settings: a timestamp or a four-digit index, then
 * an extension, then an optional prefix.
 */
package com.melmelor.toupview.popWindow;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OptionPanel extends PopPanel {
    //>获取自定义图片的名称
    public static String getCustomedImgName(){
        String strRet=null;
        switch(mIImgSaveType){
            case 0:
                Date date=new Date();
                SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
                strRet=sdf.format(date);
                break;
            case 1:
                // The index is zero-padded to four digits; for example, 7 becomes "0007".
                DecimalFormat df=new DecimalFormat("0000");
                strRet=df.format(mIImgIndex);
                break;
            default:
                break;
        }
        switch(mIImgSaveFormat){
            case 0:
                strRet+=".JPG";
                break;
            case 1:
                strRet+=".JPEG";
                break;
            default:
                break;
        }
        //添加图片名称前缀
        if(!mStrImgPrefix.isEmpty()){
            // With prefix "scan", index 7 and format 0, the name is "scan_0007.JPG".
            strRet=mStrImgPrefix+"_"+strRet;
        }

        return strRet;
    }
}
