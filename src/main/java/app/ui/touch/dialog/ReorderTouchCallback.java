/*
 * Allows the dialog's list to be reordered by vertical drag only. onMove swaps two entries in the
 * adapter's list and notifies the adapter. Swipes and long-press drags are off, so drags start
 * only from DragStartTouchListener. Drawing and clearing go to an ElevationCallback, which lifts
 * and translates the dragged row.
 */
package app.ui.touch.dialog;

import android.graphics.Canvas;
import android.util.Log;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.ItemTouchUIUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.touch.callback.ElevationCallback;

import java.util.Collections;

// 重写ItemTouchHelper.Callback回调对象中的方法
public class ReorderTouchCallback extends ItemTouchHelper.Callback {
    // 拖动中的item：抬高阴影并跟随手指
    public final ItemTouchUIUtil uiUtil = new ElevationCallback();


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // 交换adapter中保存的数据
        SolveMethodAdapter solveMethodAdapter = ((SolveMethodAdapter) recyclerView.getAdapter());
        int pos_from = viewHolder.getAdapterPosition(),
                pos_to = target.getAdapterPosition();
        // The swap comes before notifyItemMoved so the adapter's data already matches the new
        // order when the list lays out again.
        Collections.swap(solveMethodAdapter.items, pos_from, pos_to);

        // 通知item已移动，更新ui
        solveMethodAdapter.notifyItemMoved(pos_from, pos_to);


        // Returning true tells the helper that the move was applied.
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 只允许上下拖动，不允许滑动
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        Log.d(ReorderTouchCallback.class.getSimpleName(), "onSwiped");
    }

    @Override
    public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
        // Settle and return animations last 100 ms.
        return 100;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;

    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        super.onSelectedChanged(viewHolder, swipeDir);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // ElevationCallback restores the row's elevation and translation when it is released.
        uiUtil.clearView(viewHolder.itemView);
    }


    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                  RecyclerView.ViewHolder viewHolder, float dX, float dY,
                  int actionState, boolean isCurrentlyActive) {
        uiUtil.onDraw(c, recyclerView, viewHolder.itemView, dX, dY, actionState, isCurrentlyActive);
    }
}
