/*
 * Lifts a dragged row above its siblings, moves it with the finger, and restores it when the drag
 * ends. While active, onDraw saves the view's original elevation in a view tag once per drag.
 * clearView reads that tag, restores the elevation, clears the tag and resets the translation
 * through the base class.
 */
package app.ui.touch.callback;

import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavel.shudu.R;

// 设置item的阴影效果
public class ElevationCallback extends DefaultTouchCallback {
    @Override
    public void clearView(View view){
        final Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
        if (tag != null && tag instanceof Float) {
            ViewCompat.setElevation(view, (Float) tag);
        }
        // Clearing the tag lets the next drag record a fresh original elevation.
        view.setTag(R.id.item_touch_helper_previous_elevation, null);
        super.clearView(view);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
        if(isCurrentlyActive){
            // 如果item正在被拖动，则将其阴影设为高于其他所有item，并记下原来的阴影
            Object originalElevation = viewHolder.getTag(R.id.item_touch_helper_previous_elevation);
            // The tag doubles as a flag: once it is set, later frames of the same drag skip the
            // sibling scan.
            if(originalElevation == null){
                originalElevation = ViewCompat.getElevation(viewHolder);
                // Example: siblings at elevations 2 and 4 give the dragged view 5; with no other
                // children it gets 1.
                float maxElevation = 0f;
                int n = recyclerView.getChildCount();
                for(int i = 0; i < n; i ++){
                    View child = recyclerView.getChildAt(i);
                    if(child == viewHolder){
                        continue;
                    }
                    final float elevation = ViewCompat.getElevation(child);
                    if(elevation > maxElevation){
                        maxElevation = elevation;
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.setElevation(maxElevation + 1);
                }
                viewHolder.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
            }
        }
        viewHolder.setTranslationX(dX);
        viewHolder.setTranslationY(dY);
    }

}
