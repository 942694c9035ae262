/*
 * Extends ItemTouchHelper to keep the callback and the attached RecyclerView, and registers a
 * ScrollStateListener built with this helper. pendingAction is set by other code and run once
 * through runPendingAction.
 */
package app.ui.touch.callback;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

// 列表的拖动助手：记下所属的RecyclerView，并在其上注册滚动状态监听
public class TouchHelper extends ItemTouchHelper {
    public RecyclerView recyclerView;
    public List<State> recoverStates = new ArrayList<>();
    public ItemTouchHelper.Callback dispatcher;
    // 待处理的动作，列表开始拖拽滚动时执行
    public Runnable pendingAction;

    public TouchHelper(ItemTouchHelper.Callback callback) {
        super(callback);
        this.dispatcher = callback;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Attaching null leaves recyclerView null and adds no listener. Each non-null attach adds
        // another listener, even when it is the same view.
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new ScrollStateListener(this));
        }
    }

    public void runPendingAction() {
        // pendingAction must be non-null here. It is cleared before it runs, so each action runs
        // once and may itself set a new pendingAction.
        Runnable action = pendingAction;
        pendingAction = null;
        action.run();
    }

    // 一个item的恢复状态
    public static class State {
        public RecyclerView.ViewHolder holder;
        public boolean removed;
        public boolean finished;
    }
}
