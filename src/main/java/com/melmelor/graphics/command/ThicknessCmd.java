/*
 * Changes a shape's line thickness as an undoable step, reading the shape's thickness when the
 * command is built so undo can put it back.
 */
package com.melmelor.graphics.command;

import com.melmelor.graphics.BaseShape;
import com.melmelor.toupview.TpConst;

public class ThicknessCmd extends Command{
    /**
     * Both default to THICKNESS_M and keep it when the shape is null, where execute and undo then
     * do nothing.
     */
    private TpConst.GRAPHIC_THICKNESS mBeforeThickness = TpConst.GRAPHIC_THICKNESS.THICKNESS_M;
    private TpConst.GRAPHIC_THICKNESS mAfterThickness = TpConst.GRAPHIC_THICKNESS.THICKNESS_M;
    public ThicknessCmd(BaseShape shape, TpConst.GRAPHIC_THICKNESS nAfterThickness) {
        super(shape);
        if (shape != null) {
            mBeforeThickness = shape.getThickness();
            mAfterThickness = nAfterThickness;
        }
    }
    @Override
    public void execute() {
        if (m_object != null) {
            m_object.setThickness(mAfterThickness);
        }
    }
    @Override
    public void undo() {
        if (m_object != null){
            m_object.setThickness(mBeforeThickness);
        }
    }
}
