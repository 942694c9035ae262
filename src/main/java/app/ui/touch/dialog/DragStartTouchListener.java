/*
 * Starts a reorder drag as soon as a finger goes down on a row's label, since long-press drag is
 * off. It reaches the TouchHelper through the adapter's listener, so that listener must be a
 * SolveMethodDialog for the cast to work.
 */
package app.ui.touch.dialog;

import android.view.MotionEvent;
import android.view.View;

import app.ui.touch.callback.TouchHelper;

public class DragStartTouchListener implements View.OnTouchListener {
    public final SolveMethodAdapter.ViewHolder holder;
    public final SolveMethodAdapter adapter;

    public DragStartTouchListener(SolveMethodAdapter adapter, SolveMethodAdapter.ViewHolder viewHolder){
        this.adapter = adapter;
        this.holder = viewHolder;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent){
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
            SolveMethodDialog listener = (SolveMethodDialog) adapter.listener;
            TouchHelper touchHelper = listener.touchHelper;
            // startDrag only logs when dragging is not enabled or the holder's view has another parent.
            touchHelper.startDrag(holder);
        }

        // Returning false passes the event on to the label's other handlers.
        return false;
    }
}
