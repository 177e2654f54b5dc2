/*
 * Inserts a key button into a shape's key-point vector at a fixed index as an undoable step,
 * rebuilding the shape's path after each change.
 */
package com.melmelor.graphics.command;

import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.component.KeyButton;

import java.util.Vector;

public class AddKeyBtnCmd extends Command{
    private int mIndex = 0;
    private Vector<KeyButton> mVec;
    private KeyButton mBtn;

    public AddKeyBtnCmd(BaseShape shape, int nIndex, KeyButton pBtn) {
        super(shape);
        mIndex = nIndex;
        mVec = shape.getKeyPoint();
        mBtn = pBtn;
    }
    @Override
    public void execute() {
        if (m_object != null) {
            mVec.add(mIndex, mBtn);
            m_object.updatePath();
        }
    }
    @Override
    public void undo() {
        if (m_object != null) {
            mBtn.setButtonActive(false);
            m_object.click(false);
            // Vector.remove(Object) drops the first element equal to the button, not whatever sits
            // at mIndex, so undo finds it even if the slot has shifted.
            mVec.remove(mBtn);
            m_object.updatePath();
        }
    }
}
