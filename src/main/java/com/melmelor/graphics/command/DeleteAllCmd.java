/*
 * Empties the shared shape list as one undoable step, holding the removed shapes in a private list
 * so undo can put them back in their old order.
 */
package com.melmelor.graphics.command;

import com.melmelor.graphics.BaseShape;

import java.util.ArrayList;
import java.util.List;

public class DeleteAllCmd extends Command{
    private final List<BaseShape> mCurList;
    private final List<BaseShape> mDeleteList = new ArrayList<>();
    public DeleteAllCmd(BaseShape shape, List<BaseShape> listShape) {
        super(shape);
        mCurList = listShape;
    }
    @Override
    public void execute() {
        mDeleteList.addAll(mCurList);
        mCurList.clear();
    }

    @Override
    public void undo() {
        // Undo restores only while the list is still empty; if shapes were added meanwhile, it
        // does nothing and keeps holding the saved shapes.
        if (mCurList != null && mCurList.isEmpty()){
            mCurList.addAll(mDeleteList);
            mDeleteList.clear();
        }

    }
}
