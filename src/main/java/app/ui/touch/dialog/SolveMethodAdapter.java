/*
 * Shows a list of strings as rows in the solve-method dialog, and makes each row's label start a
 * drag when touched. The list reference is kept as given, so swaps made by ReorderTouchCallback
 * change the caller's list in place. The listener is stored for DragStartTouchListener, which
 * casts it to SolveMethodDialog to reach its TouchHelper.
 */
package app.ui.touch.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavel.shudu.R;

import java.util.List;

public class SolveMethodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<String> items;
    public Context context;
    public SolveMethodListener listener;

    public SolveMethodAdapter(Context context, List<String> items, SolveMethodListener listener){
        this.items = items;
        this.context = context;
        this.listener = listener;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_solvemethod, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        TextView label = viewHolder.label;
        label.setText(items.get(position));
        // Each bind replaces the label's touch listener with one tied to this holder and adapter.
        label.setOnTouchListener(new DragStartTouchListener(this, viewHolder));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Marker interface with no methods; it only gives the listener field its type.
     */
    public interface SolveMethodListener {

    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView label;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ImageView operaImg = itemView.findViewById(R.id.imgOperation);
            label = itemView.findViewById(R.id.tvSolveMethod);
        }
    }
}
