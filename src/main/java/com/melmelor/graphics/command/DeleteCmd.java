/*
 * Removes one shape from a shared shape list as an undoable step after deselecting it; undo
 * deactivates it, refreshes its info and adds it back.
 */
package com.melmelor.graphics.command;

import com.melmelor.graphics.BaseShape;

import java.util.List;

public class DeleteCmd extends Command{
    private final List<BaseShape> mList;
    public DeleteCmd(BaseShape shape, List<BaseShape> list) {
        super(shape);
        mList = list;
    }
    @Override
    public void execute() {
        if (m_object != null) {
            m_object.click(false);
            mList.remove(m_object);
        }
    }

    @Override
    public void undo() {
        if (m_object != null){
            m_object.setActive(false);
            m_object.updateInfo();
            // add appends, so after undo the shape sits at the end of the list rather than at its
            // old position.
            mList.add(m_object);
        }
    }
}
