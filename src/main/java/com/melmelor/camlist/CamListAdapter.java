/*
 * Binds a shared list of camera entries to recycled row views and forwards every user action as a
 * Message to the caller's Handler instead of handling it here. Each row is a square of side
 * mChildW with top and bottom margins of mChildHSpace. It shows either a name with a preview
 * bitmap or a name alone, plus an STA button when the entry supports it. Clicks send what = a
 * CLICK_ code and arg1 = position. Presses and releases send what 0 with arg1 0 or 1. After one
 * accepted click, clicks from every row are ignored for 500 ms.
 */
package com.melmelor.camlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmelor.toupview.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CamListAdapter extends BaseAdapter
{
    /**
     * Message what codes for clicks; arg1 carries the item's position.
     */
    static final int CLICK_BTN_SET =0;
    static final int CLICK_BTN_STA =1;
    static final int CLICK_IMG_PRE =2;

    /**
     * Applied in getView, so a new spacing affects rows as they are next bound.
     */
    private int mChildHSpace;
    /**
     * Side of each square row in pixels; it starts at the camera_width dimension.
     */
    private int mChildW;

    private final LayoutInflater mInflater;
    /**
     * The caller's list is held directly, so edits to it show once the adapter is refreshed.
     */
    private final ArrayList<CamListItem> mData;
    private final Handler mHandler;
    /**
     * Shared by all rows: cleared on the UI thread and set back on a Timer thread, hence volatile.
     */
    private volatile boolean mClickable=true;

    CamListAdapter(Context context, ArrayList<CamListItem> data, Handler handler)
    {
        super();
        mInflater=LayoutInflater.from(context);
        mData=data;
        mHandler=handler;
        mChildW=context.getResources().getDimensionPixelSize(R.dimen.camera_width);
    }

    public int getChildWidth() {
        return mChildW;
    }

    public void setChildWidth(int mChildW) {
        this.mChildW = mChildW;
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // The holder cached in the tag spares findViewById on recycled rows.
        if(convertView==null)
        {
            convertView=mInflater.inflate(R.layout.camera_items, null);
            holder= new ViewHolder();
            holder.tvCamName1=convertView.findViewById(R.id.txt_camName);
            holder.ivCamImg=convertView.findViewById(R.id.img_camPre);
            holder.tvCamName2=convertView.findViewById(R.id.nopreview_camName);
            holder.lyt=convertView.findViewById(R.id.preview_layout);
            holder.viewBtn=convertView.findViewById(R.id.btn_setsta);
            holder.viewContainer=convertView.findViewById(R.id.camera_item);
            convertView.setTag(holder);
        }
        else
            holder=(ViewHolder) convertView.getTag();
        // The cast means camera_item must sit in a RelativeLayout; width and height are both
        // mChildW, so each row is square.
        RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)holder.viewContainer.getLayoutParams();
        lp.width=lp.height=mChildW;
        lp.setMargins(0,mChildHSpace,0,mChildHSpace);
        holder.viewContainer.setLayoutParams(lp);
        if(mData.get(position).isSupportSTA())
        {
            holder.viewBtn.setVisibility(View.VISIBLE);
            holder.viewBtn.setOnClickListener(new OnItemChildClickListener(CLICK_BTN_STA, position));
        }
        else
            holder.viewBtn.setVisibility(View.GONE);
        // The preview layout and the no-preview name are shown one at a time, so a recycled row
        // never keeps both.
        if(mData.get(position).isSupportPreview()) {
            holder.lyt.setVisibility(View.VISIBLE);
            holder.tvCamName2.setVisibility(View.GONE);
            holder.tvCamName1.setText(mData.get(position).getName());
            holder.ivCamImg.setImageBitmap(mData.get(position).getPreview());
        }else{
            holder.lyt.setVisibility(View.GONE);
            holder.tvCamName2.setText(mData.get(position).getName());
            holder.tvCamName2.setVisibility(View.VISIBLE);
        }
        convertView.setOnClickListener(new OnItemChildClickListener(CLICK_IMG_PRE, position));
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // message 0 reports the touch state: arg1 0 on press, 1 on release
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        Message message=mHandler.obtainMessage();
                        message.what= 0;
                        message.arg1= 0;
                        mHandler.sendMessage(message);
                        break;
                    case MotionEvent.ACTION_UP:
                        message=mHandler.obtainMessage();
                        message.what= 0;
                        message.arg1= 1;
                        mHandler.sendMessage(message);
                        break;
                }
                // Returning false lets the event go on to the row's click listener.
                return false;
            }
        });

        return convertView;
    }

    private class OnItemChildClickListener implements View.OnClickListener
    {
        private final int type;
        private final int pos;

        private OnItemChildClickListener(int type, int pos) {
            this.type = type;
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            // A click that arrives while another is within its 500 ms window is dropped silently.
            if(!mClickable)
                return;
            mClickable = false;
            // A separate Timer per accepted click; its task re-enables clicks and cancels the
            // timer, ending its thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mClickable = true;
                    timer.cancel();
                }
            }, 500);
            Message message = mHandler.obtainMessage();
            message.what = type;
            message.arg1 = pos;
            mHandler.sendMessage(message);
        }
    }

    public void setVerticalSpacing(int space)
    {
        mChildHSpace=space;
    }

    public static class ViewHolder
    {
        TextView tvCamName1;
        TextView tvCamName2;
        LinearLayout lyt;
        ImageView ivCamImg;
        View viewBtn;
        View viewContainer;
    }
}
