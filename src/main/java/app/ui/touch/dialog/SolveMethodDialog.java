/*
 * Builds a bottom-style dialog that lists strings the user can reorder by dragging, with Save and
 * Cancel buttons. The constructor inflates the layout and sets a vertical LinearLayoutManager. It
 * shares the items list with the adapter and attaches a TouchHelper driven by
 * ReorderTouchCallback. Save passes the reordered list to the SaveListener, and both buttons
 * dismiss the dialog.
 */
package app.ui.touch.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.touch.callback.TouchHelper;

import com.prilavel.shudu.R;

import java.util.List;

public class SolveMethodDialog implements SolveMethodAdapter.SolveMethodListener, View.OnClickListener {

    public Context context;

    public RecyclerView recyclerView;
    public SolveMethodAdapter adapter;
    public TouchHelper touchHelper;
    public SaveListener listener;
    public List<String> items;
    public Dialog dialog;
    public View view;


    public SolveMethodDialog(Context context, List<String> items, SaveListener lis){
        this.context = context;
        this.view =  LayoutInflater.from(context).inflate(R.layout.dialog_solvemethod_list, null);
        dialog = new Dialog(context, R.style.dialog_layout_bottom);

        TextView saverTitle = view.findViewById(R.id.saverTitle);
        this.items = items;
        this.listener = lis;

        recyclerView = view.findViewById(R.id.solveMethodList);
        // The adapter gets the same list object, so reorders from ReorderTouchCallback change
        // items here and reach onSolveMethodsChanged.
        adapter = new SolveMethodAdapter(context, this.items, this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(adapter);

        // DragStartTouchListener reads this field through the adapter's listener to start drags,
        // so it must be set before any row is touched.
        touchHelper = new TouchHelper(new ReorderTouchCallback());
        touchHelper.attachToRecyclerView(recyclerView);

        view.findViewById(R.id.btnSolveMethodSave).setOnClickListener(this);
        view.findViewById(R.id.btnSolveMethodCancel).setOnClickListener(this);
    }

    public final void dismissDialog(){
        // The isShowing check turns repeated calls, or calls before the dialog is shown, into
        // no-ops.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnSolveMethodSave){
            // Save passes the same list object that the drags reordered, so the listener sees the
            // new order; a null list skips the callback but still dismisses.
            if(items != null){
                listener.onSolveMethodsChanged(items);
            }
            dismissDialog();
        }
        else if(v.getId() == R.id.btnSolveMethodCancel){
            dismissDialog();
        }
    }

    public interface SaveListener{
        public void onSolveMethodsChanged(List<String> items);
    }
}
