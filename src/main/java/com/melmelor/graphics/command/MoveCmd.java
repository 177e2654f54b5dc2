/*
 * Records a shape's geometry before and after a drag so the move can be undone and redone. The
 * constructor copies the key-button points, the plain points and the label position as the before
 * state; Update must then be called once the drag ends to copy the same data as the after state.
 * execute writes the after copies back into the shape and undo writes the before copies, each then
 * rebuilding the shape's path.
 */
package com.melmelor.graphics.command;

import android.graphics.PointF;

import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.component.KeyButton;

import java.util.Vector;

public class MoveCmd extends Command{
    /**
     * Stays null when the shape had no label position, and the label is then left as it is by undo
     * or execute.
     */
    private PointF mBeforeInfoLoc = null;
    private PointF mAfterInfoLoc = null;
    /**
     * Each vector holds new PointF copies, not the shape's own objects, so later changes to the
     * shape leave the snapshots fixed.
     */
    private final Vector<PointF> mBeforeNormalPtVec = new Vector<>();
    private final Vector<PointF> mBeforeKeyPtVec = new Vector<>();
    private final Vector<PointF> mAfterNormalPtVec = new Vector<>();
    private final Vector<PointF> mAfterKeyPtVec = new Vector<>();

    public MoveCmd(BaseShape shape) {
        super(shape);
        if (shape != null) {
            Vector<KeyButton> vec = m_object.getKeyPoint();
            for (int i =0;i < vec.size();i++){
                PointF pt = vec.get(i).getPt();
                mBeforeKeyPtVec.add(new PointF(pt.x,pt.y));
            }
            Vector<PointF> vecn = m_object.getNormalPoint();
            for (int i =0;i < vecn.size();i++){
                mBeforeNormalPtVec.add(new PointF(vecn.get(i).x,vecn.get(i).y));
            }
            PointF loc = m_object.getLabelPos();
            if (loc != null)
                mBeforeInfoLoc = new PointF(loc.x,loc.y);
        }
    }
    /**
     * Must be called exactly once: the after vectors are appended to and never cleared, so e.g. a
     * second call on a shape with 3 key buttons leaves 6 entries, which execute's size check then
     * rejects.
     */
    public void Update()
    {
        if (m_object != null) {
            Vector<KeyButton> vec = m_object.getKeyPoint();
            for (int i =0;i < vec.size();i++) {
                PointF pt = vec.get(i).getPt();
                mAfterKeyPtVec.add(new PointF(pt.x, pt.y));
            }
            Vector<PointF> vecn = m_object.getNormalPoint();
            for (int i =0;i < vecn.size();i++){
                mAfterNormalPtVec.add( new PointF(vecn.get(i).x,vecn.get(i).y));
            }
            PointF loc = m_object.getLabelPos();
            if (loc != null)
                mAfterInfoLoc = new PointF(loc.x,loc.y);
        }
    }
    @Override
    public void execute() {
        if (m_object != null) {
            if (mAfterInfoLoc != null){
                m_object.setLabelPos(mAfterInfoLoc);
            }
            Vector<KeyButton> vec = m_object.getKeyPoint();
            Vector<PointF> vecn = m_object.getNormalPoint();
            // If the point counts differ from the snapshot, e.g. a key button was added after
            // Update, execute stops here having moved only the label.
            if (mAfterKeyPtVec.size() != vec.size() || mAfterNormalPtVec.size() != vecn.size()) return;
            for (int i =0;i < vec.size();i++) {
                // For a limited button the limit is lifted for the write and then set again with
                // the value it had, so the button ends with its old limit.
                if(vec.get(i).isLimited())
                {
                    PointF pf = vec.get(i).getLimited();
                    vec.get(i).unLimited();
                    vec.get(i).setPt(new PointF(mAfterKeyPtVec.get(i).x, mAfterKeyPtVec.get(i).y));
                    vec.get(i).setLimited(pf);
                }else
                {
                    vec.get(i).setPt(new PointF(mAfterKeyPtVec.get(i).x, mAfterKeyPtVec.get(i).y));
                }
            }
            for (int i =0;i < vecn.size();i++){
                // Puts a copy of the snapshot into the vector, so later drags of the shape leave
                // the snapshot as it was.
                vecn.set(i,new PointF(mAfterNormalPtVec.get(i).x,mAfterNormalPtVec.get(i).y));
            }
            // The path is rebuilt once, after all points are written, not once per point.
            m_object.updatePath();
        }
    }
    @Override
    public void undo() {
        if (m_object != null) {
            // The label is restored before the size check, so on a count mismatch only the label
            // moves back.
            if (mBeforeInfoLoc != null) {
                m_object.setLabelPos(mBeforeInfoLoc);
            }
            Vector<KeyButton> vec = m_object.getKeyPoint();
            Vector<PointF> vecn = m_object.getNormalPoint();
            if (mBeforeKeyPtVec.size() != vec.size() || mBeforeNormalPtVec.size() != vecn.size())
                return;
            for (int i =0;i < vec.size();i++) {
                if (vec.get(i).isLimited()) {
                    PointF pf = vec.get(i).getLimited();
                    vec.get(i).unLimited();
                    vec.get(i).setPt(new PointF(mBeforeKeyPtVec.get(i).x, mBeforeKeyPtVec.get(i).y));
                    vec.get(i).setLimited(pf);
                } else {
                    vec.get(i).setPt(new PointF(mBeforeKeyPtVec.get(i).x, mBeforeKeyPtVec.get(i).y));
                }
            }
            for (int i =0;i < vecn.size();i++) {
                vecn.set(i,new PointF(mBeforeNormalPtVec.get(i).x,mBeforeNormalPtVec.get(i).y));
            }
            m_object.updatePath();
       }
    }
}
