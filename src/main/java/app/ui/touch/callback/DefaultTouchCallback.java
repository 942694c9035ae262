/*
 * Base drag visuals for RecyclerView rows: clearView resets the view's translation, onSelected and
 * onDrawOver do nothing, and onDraw is left for subclasses to supply.
 */
package app.ui.touch.callback;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchUIUtil;
import androidx.recyclerview.widget.RecyclerView;

// 拖动时item视图处理的默认实现
public abstract class DefaultTouchCallback implements ItemTouchUIUtil{
    @Override
    public void clearView(View view){
        // Undoes the offsets that a subclass's onDraw applied while the row was dragged.
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    @Override
    public void onSelected(View view){

    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView,View viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){

    }
}
