/*
 * Base for undoable edits on one shape, each subclass pairing an execute step with an undo step.
 */
package com.melmelor.graphics.command;

import com.melmelor.graphics.BaseShape;

public abstract class Command {
    protected BaseShape m_object;
    public Command(BaseShape shape)
    {
        m_object = shape;
    }
    public abstract void execute();
    public abstract void undo();
}
