package app.ui.touch.callback;

import androidx.recyclerview.widget.RecyclerView;

// 处理延迟分发的类
public class DeferredDispatchRunnable implements Runnable {
    // 所属的TouchHelper
    public final TouchHelper owner;
    // State对象
    public final TouchHelper.State state;
    // 当前位置
    public final int position;

    public DeferredDispatchRunnable(TouchHelper owner, TouchHelper.State state, int position) {
        this.owner = owner;
        this.state = state;
        this.position = position;
    }

    @Override
    public void run() {
        // Stops without reposting once the view is gone or detached, the state was removed, or the
        // holder's adapter position is NO_POSITION.
        if (owner.recyclerView != null && owner.recyclerView.isAttachedToWindow() &&
                !state.removed && state.holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            RecyclerView.ItemAnimator animator = owner.recyclerView.getItemAnimator();
            if (animator == null || !animator.isRunning()) {
                // 还有未结束的State时，稍后再分发
                boolean running = false;
                int size = owner.recoverStates.size();
                for (int i = 0; i < size; i++) {
                    if (!owner.recoverStates.get(i).finished) {
                        running = true;
                        break;
                    }
                }
                if (!running) {
                    owner.dispatcher.onSwiped(state.holder, position);
                    return;
                }
            }
            // Reposts itself while the animator is running or any recover state is unfinished;
            // dispatch happens at most once.
            owner.recyclerView.post(this);
        }

    }
}
