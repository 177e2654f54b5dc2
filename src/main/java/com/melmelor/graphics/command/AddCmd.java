/*
 * Adds one shape to a shared shape list as an undoable step, refreshing its info before it is
 * added and deactivating and deselecting it on undo before taking it back out.
 */
package com.melmelor.graphics.command;

import com.melmelor.graphics.BaseShape;

import java.util.List;

public class AddCmd extends Command{
    private final List<BaseShape> mListShape;
    public AddCmd(BaseShape shape, List<BaseShape> listShape) {
        super(shape);
        mListShape = listShape;
    }
    @Override
    public void execute() {
        // A null shape makes both execute and undo do nothing.
        if (m_object != null) {
            m_object.updateInfo();
            mListShape.add(m_object);
        }
    }

    @Override
    public void undo() {
        if (m_object != null) {
            m_object.setActive(false);
            m_object.click(false);
            mListShape.remove(m_object);
        }
    }
}
