/*
 * Changes a shape's line color as an undoable step, reading the shape's color when the command is
 * built so undo can put it back.
 */
package com.melmelor.graphics.command;

import com.melmelor.graphics.BaseShape;
import com.melmelor.toupview.TpConst;

public class ColorCmd extends Command{
    /**
     * Both colors default to COLOR_LINE1 and keep it when the shape is null, where execute and
     * undo then do nothing.
     */
    private TpConst.GRAPHIC_LINECOLOR mBeforeColor = TpConst.GRAPHIC_LINECOLOR.COLOR_LINE1;
    private TpConst.GRAPHIC_LINECOLOR mAfterColor = TpConst.GRAPHIC_LINECOLOR.COLOR_LINE1;
    public ColorCmd(BaseShape shape, TpConst.GRAPHIC_LINECOLOR nAfterColor) {
        super(shape);
        if (shape != null) {
            mBeforeColor = shape.getLineColor();
            mAfterColor = nAfterColor;
        }
    }
    @Override
    public void execute() {
        if (m_object != null) {
            m_object.setColor(mAfterColor);
        }
    }

    @Override
    public void undo() {
        if (m_object != null) {
            m_object.setColor(mBeforeColor);
        }
    }
}
