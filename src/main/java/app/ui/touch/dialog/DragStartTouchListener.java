package app.ui.touch.dialog;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import b.o.d.j;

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
            // Throws ClassCastException unless the adapter's listener is a SolveMethodDialog.
            SolveMethodDialog listener = (SolveMethodDialog) adapter.listener;
            RecyclerView.a0 viewHolder = holder;
            j touchHelper = listener.touchHelper;
            boolean hasDragFlag = touchHelper
                    .m_2.d(touchHelper.r, viewHolder);
            if(!hasDragFlag){
                Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled");
            }
            else{
                // A holder whose view has another parent is only logged and never dragged.
                if (viewHolder.a.getParent() != touchHelper.r) {
                    Log.e("ItemTouchHelper", "Start drag has been called with a view holder which is not a child of "
                            + "the RecyclerView which is controlled by this ItemTouchHelper.");
                }
                else{
                    touchHelper.a();
                    touchHelper.i = 0f;
                    touchHelper.h = 0f;
                    touchHelper.c(viewHolder, j.ACTION_STATE_DRAG);
                    }
            }
        }

        // Returning false leaves the event unconsumed, so the label's own touch handling still
        // runs.
        return false;
    }
}
