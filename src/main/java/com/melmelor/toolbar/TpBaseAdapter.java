/*
 * A generic list adapter that inflates each row from a set layout id and builds its view holder by
 * reflection. It creates an instance of the holder class, fills its named fields with the views of
 * the matching ids, and caches it as the row's tag. Subclasses bind data in addDataToView.
 * setFields, setViewIds, setClass and setLayoutId must all be called before the first getView,
 * with names and ids paired by position.
 */
package com.melmelor.toolbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Field;
import java.util.List;

public abstract class TpBaseAdapter<T> extends BaseAdapter {

    private final List<T> mList;
    private final LayoutInflater mInflater;

    private String[] mFields; //ViewHolder 中字段名的数组
    private int[] mViewIds;  //存放控件的 ID 的一个数组
    private int mLayoutId; //布局文件的 ID
    private Class<?> mClassOfE;//ViewHolder 的 Class
    public TpBaseAdapter(Context context, List<T> list) {
        mInflater = LayoutInflater.from(context);
        this.mList = list;
    }

    /**
     * 存储 ViewHolder 中的字段名
     */
    public void setFields(String[] fields) {
        this.mFields = fields;
    }

    /**
     * 存储控件 ID
     */
    public void setViewIds(int[] viewIds) {
        this.mViewIds = viewIds;
    }

    /**
     * 设置 ViewHolder 的 Class 对象
     */
    public void setClass(Class<?> c) {
        this.mClassOfE = c;
    }

    /**
     * 设置自定义 item 布局文件的 ID
     */
    public void setLayoutId(int layoutId) {
        this.mLayoutId = layoutId;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, but getItem has no such check.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id follows the row slot, not the data item.
        return position;
    }

    /**
     * 子类实现数据和控件进行绑定
     *
     * @param position 当前的位置
     * @param holder   存放了控件的 ViewHolder
     */
    public abstract void addDataToView(int position, Object holder);

    /**
     * 初始化 ViewHolder，把需要使用到的控件放到 ViewHolder 里面
     */
    public Object initViewHolder(View convertView) {
        // Returns null when the two arrays differ in length or a reflective step fails. With
        // fields {"name","icon"} and two ids, holder.name gets the first id's view and holder.icon
        // the second. The holder class needs a no-argument constructor for newInstance.
        Object displayViewHolder = null;
        try {
            if (mFields.length != mViewIds.length) {
                return null;
            }
            //动态创建对象
            displayViewHolder = mClassOfE.newInstance();
            Field[] fields = new Field[mFields.length];
            for (int i = 0, len = fields.length; i < len; i++) {
                //获取名字是 mFields[i] 的字段
                fields[i] = mClassOfE.getDeclaredField(mFields[i]);
                //设置使用反射调用时取消权限检查
                fields[i].setAccessible(true);
                //mViewIds 要和 mFields 要一一对应起来
                fields[i].set(displayViewHolder, convertView.findViewById(mViewIds[i]));
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
            e.printStackTrace();
            return null;
        }
        return displayViewHolder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Object obj;
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutId, null);
            obj = initViewHolder(convertView);
            if (obj != null) {
                convertView.setTag(obj);
            }
        } else {
            // A reused row brings back its cached holder, which is null if building it failed; it
            // is passed on as is.
            obj = convertView.getTag();
        }

        //第二项设为选中状态
        if (position == 1) {
            convertView.setSelected(true);
        } else {
            // A recycled view is reset, so only the second row shows as selected.
            convertView.setSelected(false);
        }
        // holder may be null here, so subclasses receive whatever initViewHolder produced.
        addDataToView(position, obj);

        return convertView;
    }
}
