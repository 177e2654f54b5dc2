/*
 * A compound slider row that inflates a title, a value label, a seek bar and minus/plus buttons,
 * and keeps an integer value within minValue..maxValue. The seek bar works on the offset from
 * minValue. Drags, button steps and setValue all rebuild currentValue and redraw the label in the
 * chosen show mode. A single SeekbarListener, set by attach, receives change, start and stop
 * events tagged with the Key set by setKey, so one listener can serve several sliders. Set the
 * range and mode before calling setValue, because clamping and formatting read those fields.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmelor.toupview.R;

public class PanelSeekbar extends LinearLayout {
    /**
     * Display modes, chosen through showmode and read by update.
     */
    static final int SHOW_NORMAL  = 0 ;
    static final int SHWO_IN_DECIMAL  = 1 ;
    static final int SHOW_TIME  = 2 ;

    private TextView mTitle = null ;
    private TextView mValue = null ;
    private SeekBar mSeekbar = null ;
    private ImageButton btnMinus = null  ;
    private ImageButton btnPlus = null  ;
    private SeekbarListener mListener = null ;

    private int maxValue = 100 ;
    private int minValue = 0 ;
    private int currentValue = 0 ;
    private int showMode = SHOW_NORMAL ;
    /**
     * Tag passed back in every listener call so the listener can tell sliders apart; this class
     * never interprets it.
     */
    private int Key = 0 ;
    /**
     * This class keeps its own enabled flag, and both setEnabled and isEnabled read and write only
     * this flag.
     */
    private boolean isEnable = true ;
    /**
     * Holds the resource id of the seekbarTitle attribute so onLanguageChanges can reload the
     * text; it stays 0 when the attribute was a plain string or was absent.
     */
    private int titleResource = 0;

    interface  SeekbarListener {
        void onSeekbarChange(int key,int Value) ;
        void onSeekbarStart(int key,int Value) ;
        void onSeekbarStop(int key,int Value) ;
    }
    /**
     * Both buttons share this listener. In time mode a press steps by 100, which is 0.1 ms on the
     * label; otherwise it steps by 1. The new value then goes through setValue, which clamps it
     * and moves the bar, so minus at value 0 with min 0 gives -1, which is clamped back to 0.
     */
    private View.OnClickListener adjustClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.seekbar_minus:
                    if (showMode == SHOW_TIME)
                        currentValue -= 100 ;
                    else
                        currentValue -= 1 ;
                    setValue(currentValue);
                    break;
                case R.id.seekbar_plus:
                    if (showMode == SHOW_TIME)
                        currentValue += 100 ;
                    else
                        currentValue += 1 ;

                    setValue(currentValue);
                    break;
            }
        }
    };

    public PanelSeekbar(Context context) {
        this(context, null);
    }

    public PanelSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanelSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every constructor ends up here. Inflating with attachToRoot true adds the children to this
     * layout, so findViewById on this finds them.
     */
    public PanelSeekbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater.from(context).inflate(R.layout.lyt_seekbar, this, true);
        mTitle = findViewById(R.id.seekbar_title);
        mValue = findViewById(R.id.seekbar_value);
        mSeekbar = findViewById(R.id.seekbar_bar);
        btnMinus = findViewById(R.id.seekbar_minus);
        btnPlus= findViewById(R.id.seekbar_plus);
        // Reads the title both as text and as a resource id, then recycles the TypedArray, which
        // must not be used afterwards.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PanelSeekbar);
        if (typedArray != null) {
            String s = typedArray.getString(R.styleable.PanelSeekbar_seekbarTitle) ;
            titleResource = typedArray.getResourceId(R.styleable.PanelSeekbar_seekbarTitle,0);

            if (!TextUtils.isEmpty(s))
                mTitle.setText(s);
            typedArray.recycle();
        }

        setListener();
    }

    private void setListener(){
        btnPlus.setOnClickListener(adjustClick);
        btnMinus.setOnClickListener(adjustClick);
        // Reached by drags and also when setValue moves the bar, because fromUser is ignored. The
        // value is rebuilt from the offset, so minValue 10 and progress 25 give 35.
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentValue = minValue + progress ;
                update();
                if (mListener != null)
                    mListener.onSeekbarChange(Key,currentValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null)
                    mListener.onSeekbarStart(Key,currentValue);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null)
                    mListener.onSeekbarStop(Key,currentValue);
            }
        });
    }

    /**
     * The bar maximum is the span max - min, so changing either end rescales it; min -50 with max
     * 50 gives a bar of 0..100. currentValue is not re-clamped here.
     */
    public void setMaxValue(int max)
    {
        maxValue = max ;
        mSeekbar.setMax(maxValue - minValue);
    }

    public void setMinValue(int min)
    {
        minValue = min ;
        mSeekbar.setMax(maxValue - minValue);
    }

    public void setTitle(String t)
    {
        mTitle.setText(t);
    }

    public int getCurrentValue()
    {
        return currentValue ;
    }

    @Override
    public void setEnabled(boolean enable) {
        // Returns early when the state is unchanged; otherwise it enables or disables all three
        // controls together.
        if (this .isEnable == enable)
            return ;
        btnMinus.setEnabled(enable);
        btnPlus.setEnabled(enable);
        mSeekbar.setEnabled(enable);
        isEnable = enable;
    }

    /**
     * Clamps to minValue..maxValue, then moves the bar to the offset; with min -50, a value of 20
     * becomes progress 70. SeekBar calls onProgressChanged only when that offset actually changes,
     * which also reports to the listener. update runs in every case, so the label is always
     * current.
     */
    public void setValue(int value) {
        if (value > maxValue)
            value = maxValue ;
        if (value < minValue)
            value = minValue;

        currentValue = value ;

        mSeekbar.setProgress(currentValue - minValue);
        update();
    }

    /**
     * Time mode divides by 1000 and shows one decimal plus ms, so 12345 becomes 12.3 ms. Decimal
     * mode divides by 100 with two decimals, so 150 becomes 1.50. String.format uses the default
     * locale, so the decimal separator may be a comma.
     */
    private void update(){
        switch (showMode) {
            case SHOW_TIME:
                mValue.setText(String.format("%.1f",((float)currentValue )/1000F) +" ms" );
                break ;
            case SHWO_IN_DECIMAL:
                mValue.setText(String.format("%.2f",((float)currentValue )/100F));
                break ;
            case SHOW_NORMAL:
                mValue.setText(String.valueOf(currentValue));
                break ;
            default:
                mValue.setText(String.valueOf(currentValue));
        }
    }

    public void setKey(int key) {
        Key = key ;
    }

    /**
     * Keeps the panel only if it is a SeekbarListener; a null argument fails instanceof and leaves
     * any earlier listener in place.
     */
    public void attach(PopPanel panel)
    {
        if (panel instanceof SeekbarListener)
            mListener = panel;
    }

    @Override
    public boolean isEnabled() {
        return isEnable;
    }

    /**
     * Changes only the format; the label is redrawn on the next update.
     */
    public void showmode(int mode)
    {
        showMode = mode ;
    }

    /**
     * Reloads the title from its resource so it follows a locale change; a title given as a plain
     * string or through setTitle is left as it is.
     */
    public void onLanguageChanges() {
        if(titleResource != 0){
            mTitle.setText(titleResource);
        }
    }
}
