/*
 * Scroll listener that, when the user starts dragging the list and the owning TouchHelper has a
 * pending action, has the TouchHelper run it.
 */
package app.ui.touch.callback;

import androidx.recyclerview.widget.RecyclerView;

// 处理滚动状态监听的类
public class ScrollStateListener extends RecyclerView.OnScrollListener {
    // 所属的TouchHelper
    public final TouchHelper owner;

    public ScrollStateListener(TouchHelper owner) {
        this.owner = owner;
    }

    @Override
    // 当RecyclerView的滚动状态改变时调用的方法
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING && owner.pendingAction != null) {
            // 如果滚动状态改变为拖拽状态，并且有待处理的动作，则执行待处理的动作
            owner.runPendingAction();
        }
    }
}
