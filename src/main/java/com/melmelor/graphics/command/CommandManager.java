/*
 * Runs, undoes and redoes commands with two stacks: a new command lands on the undo stack, undo
 * moves the top command to the redo stack, and redo moves it back. Each call that changes a stack
 * then reports, through an optional callback, whether undo and redo are now possible.
 */
package com.melmelor.graphics.command;

import java.util.Stack;

public class CommandManager{
    public interface OnCommandCallBack{
        /**
         * Receives the values canUndo and canRedo return right after the change.
         */
        public abstract void onCommand(final boolean bundo, final boolean bredo);
    }
    public CommandManager()
    {

    }
    /**
     * Null means no listener; every method that notifies checks for it first.
     */
    private OnCommandCallBack mCallback = null;
    public void setCallBack(OnCommandCallBack callback){
        mCallback = callback;
    }
    private final Stack<Command> mUndoCommand = new Stack<>();
    private final Stack<Command> mRedoCommand = new Stack<>();
    /**
     * Runs the command and puts it on the undo stack; a new edit empties the redo stack.
     */
    public void executeCommand(Command command)
    {
        // execute runs before the push, so if it throws, neither stack changes.
        command.execute();
        mUndoCommand.push(command);
        mRedoCommand.clear();
        if (mCallback != null) mCallback.onCommand(canUndo(), canRedo());
    }
    public void undo()
    {
        // With an empty undo stack this is a no-op and the callback is not called.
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
            // Redo pushes the command back onto the undo stack and keeps the rest of the redo stack.
            Command command = mRedoCommand.pop();
            command.execute();
            mUndoCommand.push(command);
            if (mCallback != null) mCallback.onCommand(canUndo(), canRedo());
        }
    }
    public boolean canUndo(){
        return !mUndoCommand.empty();
    }
    public boolean canRedo(){
        return !mRedoCommand.empty();
    }
    /**
     * Clearing one stack leaves the other as it is, so after clearUndo a pending redo can still
     * run and push onto the emptied undo stack.
     */
    public void clearUndo(){
        mUndoCommand.clear();
        if (mCallback != null) mCallback.onCommand(canUndo(), canRedo());
    }
    public void clearRedo(){
        mRedoCommand.clear();
        if (mCallback != null) mCallback.onCommand(canUndo(), canRedo());
    }
}
