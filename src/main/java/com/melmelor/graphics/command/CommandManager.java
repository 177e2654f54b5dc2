package com.melmelor.graphics.command;

import java.util.Stack;

public class CommandManager{
    public interface OnCommandCallBack{
        public abstract void onCommand(final boolean bundo, final boolean bredo);
    }
    public CommandManager()
    {

    }
    private OnCommandCallBack mCallback = null;
    public void setCallBack(OnCommandCallBack callback){
        mCallback = callback;
    }
    private final Stack<Command> mUndoCommand = new Stack<>();
    private final Stack<Command> mRedoCommand = new Stack<>();
    /**
     * Runs the command and puts it on the undo stack; the redo stack is left as it is.
     */
    public void executeCommand(Command command)
    {
        command.execute();
        mUndoCommand.push(command);
        // Tells the listener after each change whether undo and redo are now possible.
        if (mCallback != null) mCallback.onCommand(canUndo(), canRedo());
    }
    public void undo()
    {
        // Undo on an empty stack does nothing, and the listener is not called.
        if(!mUndoCommand.empty()){
            Command command = mUndoCommand.pop();
            command.undo();
            mRedoCommand.push(command);
            if (mCallback != null) mCallback.onCommand(canUndo(), canRedo());
        }
    }
    public void redo()
    {
        if(!mRedoCommand.isEmpty()){
            // Redo goes through executeCommand, so the command is pushed back onto the undo stack.
            executeCommand(mRedoCommand.pop());
        }
    }
    public boolean canUndo(){
        return !mUndoCommand.empty();
    }
    public boolean canRedo(){
        return !mRedoCommand.empty();
    }
    public void clearUndo(){
        mUndoCommand.clear();
        if (mCallback != null) mCallback.onCommand(canUndo(), canRedo());
    }
    public void clearRedo(){
        mRedoCommand.clear();
        if (mCallback != null) mCallback.onCommand(canUndo(), canRedo());
    }
}
