/*
 * Runs the light-source frequency panel, where exactly one of three options (AC60, AC50, DC) shows
 * a check mark that follows mIFrequence. init hides all three marks, then shows the one matching
 * mIFrequence, and disables the options when nothing is playing. A click writes the chosen value
 * to TOUPNAM_PARA_HZ through mLib and reruns init. The panel's Handler, published as
 * mNotifyHandler, moves the check mark and updates mIFrequence when it receives one of three
 * message codes.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melmelor.toupview.R;

public class LightPanel extends PopPanel {
    private View  panelLight=null;
    /**
     * Clickable rows for the three choices; the ImageButtons below are only their check marks.
     */
    private LinearLayout btnAc50=null;
    private LinearLayout btnAc60=null;
    private LinearLayout btnDc=null;

    private ImageButton checkAc50=null;
    private ImageButton checkAc60=null;
    private ImageButton checkDc=null;
    private TextView textAc50=null;
    private TextView textAc60=null;
    private TextView textDc=null;


    /**
     * Created by setHandler each time the panel is shown.
     */
    private Handler mHandler=null;

    //>创建界面
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        panelLight=inflater.inflate(R.layout.panel_light,container,false);

        btnAc50=panelLight.findViewById(R.id.btn_AC50);
        btnAc60=panelLight.findViewById(R.id.btn_AC60);
        btnDc=panelLight.findViewById(R.id.btn_DC);
        checkAc50=panelLight.findViewById(R.id.check_ac50);
        checkAc60=panelLight.findViewById(R.id.check_ac60);
        checkDc=panelLight.findViewById(R.id.check_dc);
        textAc50=panelLight.findViewById(R.id.text_ac50);
        textAc60=panelLight.findViewById(R.id.text_ac60);
        textDc=panelLight.findViewById(R.id.text_dc);
        init();
        setHandler();
        setListener();
        return  panelLight;
    }
    //>初始化
    @Override
    public void init(){
        // Hides all three marks first, so at most one is visible after the switch; a value outside
        // 0 to 2 leaves none shown.
        checkDc.setVisibility(View.INVISIBLE);
        checkAc60.setVisibility(View.INVISIBLE);
        checkAc50.setVisibility(View.INVISIBLE);
        if(isPlaying()){
            btnAc60.setEnabled(true);
            btnAc50.setEnabled(true);
            btnDc.setEnabled(true);
            //光源频率: 0=AC60, 1=AC50, 2=DC
            switch (mIFrequence){
                case 1:
                    checkAc50.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    checkAc60.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    checkDc.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

        }
        else{
            btnAc60.setEnabled(false);
            btnAc50.setEnabled(false);
            btnDc.setEnabled(false);
        }
    }
    private void setHandler(){
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Every message clears all three marks before the switch, so the new choice
                // replaces the old one rather than adding to it.
                checkAc60.setVisibility(View.INVISIBLE);
                checkAc50.setVisibility(View.INVISIBLE);
                checkDc.setVisibility(View.INVISIBLE);
                switch(msg.what){
                    case 1399: //AC60
                        checkAc60.setVisibility(View.VISIBLE);
                        mIFrequence = 0;
                        break;
                    case 1400: //AC50
                        checkAc50.setVisibility(View.VISIBLE);
                        mIFrequence = 1;
                        break;
                    case 1401: //DC
                        checkDc.setVisibility(View.VISIBLE);
                        mIFrequence = 2;
                        break;
                    default:
                        // Any other message code redraws the marks from the current mIFrequence.
                        init();
                        break;

                }
            }
        };
        mNotifyHandler = mHandler;
    }
    private void setListener(){
        btnAc50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the option that is already checked returns early, so the same value is
                // not written to mLib again.
                if(checkAc50.getVisibility()==View.VISIBLE) return;
                mIFrequence = 1;
                // init runs after the write so the check mark moves to the new choice right away,
                // without waiting for a handler message.
                mLib.SetValue(TOUPNAM_PARA_HZ,mIFrequence);
                init();
            }
        });
        btnAc60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkAc60.getVisibility()==View.VISIBLE) return;
                mIFrequence = 0;
                mLib.SetValue(TOUPNAM_PARA_HZ,mIFrequence);
                init();
            }
        });
        btnDc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkDc.getVisibility()==View.VISIBLE) return;
                mIFrequence = 2;
                mLib.SetValue(TOUPNAM_PARA_HZ,mIFrequence);
                init();
            }
        });

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            init();
            setHandler();
        }
        else{
            // Clears the local handler field.
            mHandler=null;
        }

    }

    @Override
    public void onLanguageChanges() {
        super.onLanguageChanges();
        // Text is set again from the string resources so the labels pick up the new language.
        textAc60.setText(R.string.str_lbl_ac60);
        textAc50.setText(R.string.str_lbl_ac50);
        textDc.setText(R.string.str_lbl_dc);
    }
}
