/*
 * Shows the app's own pictures as a four-column grid and lets the user check and delete them. The
 * list lives in the static mData: queryFileItem fills it from ImageManager.query, keeps only paths
 * TpLib accepts and sorts them by serial number. FileAdapter draws that same list, so a grid
 * position is an index into mData. A long press enters edit mode, taps then toggle checks, and the
 * delete button asks for confirmation whose answer reaches warnCallback. A tap outside edit mode
 * goes to the host activity, which must implement fileActivityListener.
 */
package com.melmelor.file;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melmelor.MainActivity;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

/** @noinspection unused*/
public class FilePage extends Fragment {
    private static final String TAG = "FilePage";
    /**
     * Static, so the list outlives this fragment and is shared through getFileItemList; it is
     * cleared and refilled in place, never replaced, so the adapter keeps seeing the current
     * contents.
     */
    private static final LinkedList<ImageManager.FileItem> mData = new LinkedList<>();
    private View mFileView = null;
    private fileActivityListener mListener;
    private Context mContext;
    private ImageManager mImageManager;

    public static int mItemWidth;
    public static int mItemHeight;
    private GridView mPicView;
    private ImageButton mBtnDelete;
    private FileAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: findViews finds the grid and creates mImageManager before configMenu and
        // queryFileItem use them, and the adapter must exist before setListeners attaches it.
        mFileView = inflater.inflate(R.layout.lyt_file, container, false);
        findViews();
        configMenu();
        queryFileItem();

        mAdapter = new FileAdapter(mContext, mData);
        // Column width is the screen width less the button size and four large margins, split over
        // four columns with integer division; e.g. (1080 - 120 - 4*20) / 4 = 220.
        int cw = (MainActivity.ScreenWidth - getResources().getDimensionPixelSize(R.dimen.network_btn_size) - getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge) * 4) / 4;
        mAdapter.setChildWidth(cw);

        setListeners();
        return mFileView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter.releaseCache();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The cast fails unless the host implements fileActivityListener, and the failure is
            // rethrown with the context's text.
            mListener = (fileActivityListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onResume() {
        // Reloads on every return, so pictures added or removed elsewhere appear, then invalidates
        // the grid so it redraws from mData.
        queryFileItem();

        mAdapter.notifyDataSetInvalidated();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Leaving the page drops edit mode, zeroes the checked count and hides the delete button,
        // so the page comes back in browse mode.
        mAdapter.setEditState(false);
        mAdapter.setCheckedItemCount(0);
        mBtnDelete.setVisibility(View.INVISIBLE);
        mBtnDelete.setActivated(false);

        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void configMenu() {
        mPicView.setNumColumns(4);
        mPicView.setGravity(Gravity.CENTER);
    }

    private void findViews() {
        mBtnDelete = mFileView.findViewById(R.id.btn_delete);
        mBtnDelete.setVisibility(View.GONE);

        mPicView = mFileView.findViewById(R.id.file_grid);

        mItemWidth = getResources().getDimensionPixelSize(R.dimen.img_width);
        mItemHeight = getResources().getDimensionPixelSize(R.dimen.img_height);

        mImageManager = new ImageManager(Objects.requireNonNull(getContext()));
    }

    private void setListeners() {
        mBtnDelete.setOnClickListener(listener_delete);
        mPicView.setAdapter(mAdapter);
        mPicView.setOnItemClickListener(listener_itemClick);
        mPicView.setOnItemLongClickListener(listener_itemLongClick);
    }

    public void queryFileItem() {

        ArrayList<ImageManager.FileItem> fileItems = mImageManager.query();
        mData.clear();
        for (ImageManager.FileItem item : fileItems) {
            if (isPrivatePicture(item.getPath())) {
                mData.add(item);
            }
        }
        //按序号降序
        Collections.sort(mData, new Comparator<ImageManager.FileItem>() {
            @Override
            public int compare(ImageManager.FileItem o1, ImageManager.FileItem o2) {
                // Subtraction gives descending order: o1 with 12 and o2 with 7 yield -5, so 12
                // comes first. The sort is stable, so equal numbers, like 0 for names without
                // digits, keep the query's order.
                return o2.getSn() - o1.getSn();
            }
        });
    }

    private final MainActivity.OnWarnCallback warnCallback = new MainActivity.OnWarnCallback() {
        @Override
        public void onAccept() {
            // Confirmed: checked items leave the media store and mData, then the grid redraws.
            deleteCheckedItem();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onReject() {
            // Declined: every check mark is cleared, since the delete button has already left edit
            // mode.
            for (int i = 0; i < mData.size(); i++) {
                mData.get(i).setChecked(false);
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    private final AdapterView.OnItemClickListener listener_itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In edit mode a tap toggles the check and moves the adapter's count one step the same
            // way, keeping it equal to the number of checked items.
            if (mAdapter.isbEditState()) {
                boolean checked = !mData.get(position).isChecked();
                mData.get(position).setChecked(checked);
                int checkedItemCount = mAdapter.getCheckedItemCount();
                if (checked) {
                    checkedItemCount++;
                } else {
                    checkedItemCount--;
                }
                mAdapter.setCheckedItemCount(checkedItemCount);
                mAdapter.notifyDataSetChanged();
            } else {
                mListener.startBrowserActivity(position);
            }
        }
    };

    private final AdapterView.OnItemLongClickListener listener_itemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Only enters edit mode; returning false reports the long press as not consumed.
            if (!mAdapter.isbEditState()) {
                mAdapter.setEditState(true);
                mBtnDelete.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }
            return false;
        }
    };

    private final View.OnClickListener listener_delete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The confirmation appears only when something is checked; either way the button then
            // toggles edit mode, zeroes the count and hides itself, while the items' check flags
            // stay set for warnCallback.
            if (mAdapter.isbEditState() && mAdapter.getCheckedItemCount() > 0) {
                MainActivity.Alert2(v.getContext(), getResources().getString(R.string.str_warn), v.getResources().getString(R.string.str_browser_delete), null, null, warnCallback);
            }
            mAdapter.setEditState(!mAdapter.isbEditState());
            mAdapter.notifyDataSetChanged();
            mAdapter.setCheckedItemCount(0);
            v.setVisibility(View.GONE);
        }
    };

    public void deleteCheckedItem() {
        // The iterator lets items be removed during the walk without a
        // ConcurrentModificationException; each checked item is deleted from the media store, then
        // from mData.
        Iterator<ImageManager.FileItem> iterator = mData.iterator();
        while (iterator.hasNext()) {
            ImageManager.FileItem item = iterator.next();
            if (item.isChecked()) {
                mImageManager.deleteImageFileItem(item);
                iterator.remove();
            }
        }
        mAdapter.setCheckedItemCount(0);
    }

    public static boolean isPrivatePicture(String path) {
        return TpLib.getInstance().IsPrivatePicture(path);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Show and hide by fragment transaction don't trigger onResume or onPause, so they are
            // called here to run the same reload and reset.
            onResume();
        } else {
            onPause();
        }
    }


    private void postUpdate() {
        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    static LinkedList<ImageManager.FileItem> getFileItemList() {
        // Returns the live shared list, not a copy.
        return mData;
    }

    public interface fileActivityListener {
        void startBrowserActivity(int pos);
    }
}
