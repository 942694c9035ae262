package app.ui.touch.callback;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import b.o.d.l;

// 拖动时item视图处理的默认实现
public class DefaultTouchCallback implements l{
    @Override
    public void a(View view){
        // Returns the view to zero offset; the other two methods here do nothing.
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    @Override
    public void b(View view){

    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView,View viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){

    }
}
