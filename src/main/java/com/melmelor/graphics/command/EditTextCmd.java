/*
 * Replaces a text label's text as an undoable step, keeping the text the label had when the
 * command was built so undo can restore it.
 */
package com.melmelor.graphics.command;

import com.melmelor.graphics.TextRect;

public class EditTextCmd extends Command{
    public EditTextCmd(TextRect label, String szResult)
    {
        super(label);
        mStrNew = szResult;
        // The previous text is read here, so the command must be built before the label's text
        // changes.
        mStrPrevious = label.getText();
    }
    @Override
    public void execute() {
        m_object.setText(mStrNew);
        m_object.updateInfo();
    }

    @Override
    public void undo() {
        m_object.setText(mStrPrevious);
    }
    private final String mStrNew;
    private final String mStrPrevious;
}
