/*
 * Toggles whether a shape's info is shown; toggling twice returns to the start, so undo simply
 * runs execute again.
 */
package com.melmelor.graphics.command;

import com.melmelor.graphics.BaseShape;

public class InfoCmd extends Command{
    public InfoCmd(BaseShape shape) {
        super(shape);
    }
    @Override
    public void execute() {
        if (m_object != null){
            m_object.setInfoVisible(!m_object.isInfoVisible());
        }
    }

    @Override
    public void undo() {
        execute();
    }
}
