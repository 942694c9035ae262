package app.ui.touch.dialog;

import android.graphics.Canvas;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import b.o.d.j;

import java.util.Collections;

// 重写ItemTouchHelper.Callback回调对象中的方法
public class ReorderTouchCallback extends j.d_2 {


    @Override
    public boolean a(RecyclerView recyclerView, RecyclerView.a0 viewHolder, RecyclerView.a0 target) {
        // 交换adapter中保存的数据
        SolveMethodAdapter solveMethodAdapter = ((SolveMethodAdapter) recyclerView.getAdapter());
        // Positions are read before the swap, and the data changes before the notification so the
        // adapter already holds the new order.
        int pos_from = viewHolder.c(),
                pos_to = target.c();
        Collections.swap(solveMethodAdapter.items, pos_from, pos_to);

        // 通知item已移动，更新ui
        solveMethodAdapter.a.a(pos_from, pos_to);


        // Always true, so every requested move is accepted.
        return true;
    }

    @Override
    public int c(RecyclerView recyclerView, RecyclerView.a0 viewHolder) {
        // 只允许上下拖动，不允许滑动
        return 196611;
    }

    @Override
    public void b(RecyclerView.a0 viewHolder, int direction) {
        // A swipe only logs; the item list is left unchanged.
        Log.d(ReorderTouchCallback.class.getSimpleName(), "onSwiped");
    }

    @Override
    public long a(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
        // Fixed at 100 for every animation type and distance.
        return 100;
    }

    @Override
    public boolean e() {
        return false;

    }

    @Override
    public boolean f() {
        return false;
    }

    @Override
    public void a(RecyclerView.a0 viewHolder, int swipeDir) {
        super.a(viewHolder, swipeDir);
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.a0 viewHolder) {
        super.a(recyclerView, viewHolder);
    }


    @Override
    public void a(Canvas c, RecyclerView recyclerView,
                  RecyclerView.a0 viewHolder, float dX, float dY,
                  int actionState, boolean isCurrentlyActive) {
        super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
