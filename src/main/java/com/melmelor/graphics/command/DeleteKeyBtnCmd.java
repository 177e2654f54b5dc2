/*
 * Removes a key button from a shape's key-point vector as an undoable step, deactivating the
 * button and deselecting the shape first and rebuilding the path after each change.
 */
package com.melmelor.graphics.command;

import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.component.KeyButton;

import java.util.Vector;

public class DeleteKeyBtnCmd extends Command{
    /**
     * Slot that undo reinserts the button at; it comes from the caller, e.g. 2 for the third
     * button, and is not looked up in the vector.
     */
    private int mIndex = 0;
    private Vector<KeyButton> mVec;
    private KeyButton mBtn;

    public DeleteKeyBtnCmd(BaseShape shape, int nIndex, KeyButton pBtn) {
        super(shape);
        mIndex = nIndex;
        mVec = shape.getKeyPoint();
        mBtn = pBtn;
    }
    @Override
    public void execute() {
        if (m_object != null) {
            mBtn.setButtonActive(false);
            m_object.click(false);
            mVec.remove(mBtn);
            m_object.updatePath();
        }
    }

    @Override
    public void undo() {
        if(m_object != null) {
            mVec.add(mIndex, mBtn);
            m_object.updatePath();
        }
    }
}
