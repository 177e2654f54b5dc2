package com.melmelor.graphics.command;

import com.melmelor.graphics.BaseShape;

/**
 * Toggles whether the info is shown, so running it again is its own undo.
 */
public class InfoCmd extends Command{
    public InfoCmd(BaseShape shape) {
        super(shape);
    }
    @Override
    public void execute() {
        if (m_object != null){
            boolean blInfo = m_object.isInfoVisible();
            m_object.setInfoVisible(!blInfo);
        }
    }

    @Override
    public void undo() {
        execute();
    }
}
