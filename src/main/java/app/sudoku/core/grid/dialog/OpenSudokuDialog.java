/*
 * Builds a bottom-styled dialog that lists names and handles every click in one onClick. Tapping a
 * name opens it, and the delete button deletes it. ArrayAdapter keeps the given list as its data,
 * so removing through the adapter also shortens the caller's names list.
 */
package app.sudoku.core.grid.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prilavel.shudu.R;

import java.util.List;

// 打开数独：列出已保存的名称，点名称打开，点“删除”删除并从列表中去掉
public class OpenSudokuDialog implements View.OnClickListener {

    public Dialog dialog;
    public View view;
    public List<String> names;
    public ArrayAdapter<String> adapter;
    public OpenListener openListener;
    public DeleteListener deleteListener;

    public OpenSudokuDialog(Context context, List<String> names, OpenListener openLis, DeleteListener deleteLis){
        this.names = names;
        this.openListener = openLis;
        this.deleteListener = deleteLis;
        this.view = LayoutInflater.from(context).inflate(R.layout.dialog_open_sudoku, null);
        dialog = new Dialog(context, R.style.dialog_layout_bottom);
        dialog.setContentView(view);

        ListView listView = view.findViewById(R.id.listSudokuNames);
        // 每行的名称和删除按钮都记下该行的名称
        adapter = new ArrayAdapter<String>(context, R.layout.item_open_sudoku, R.id.tvSudokuName, this.names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Listeners and tags are set on every getView call, recycled rows included, so a
                // reused row always carries its current item's name.
                View row = super.getView(position, convertView, parent);
                String name = getItem(position);
                View nameView = row.findViewById(R.id.tvSudokuName);
                nameView.setTag(name);
                nameView.setOnClickListener(OpenSudokuDialog.this);
                View deleteView = row.findViewById(R.id.btnSudokuDelete);
                deleteView.setTag(name);
                deleteView.setOnClickListener(OpenSudokuDialog.this);
                return row;
            }
        };
        listView.setAdapter(adapter);
    }

    public void show(){
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Both clickable views carry the name as their tag, so the view id alone decides the
        // action.
        String name = (String) v.getTag();
        if(v.getId() == R.id.tvSudokuName){
            // Only opening dismisses the dialog. Deleting keeps it open, so several names can be
            // removed in turn.
            dialog.dismiss();
            openListener.loadSudoku(name);
        }
        else if(v.getId() == R.id.btnSudokuDelete){
            deleteListener.deleteSudoku(name);
            // Removes the row and refreshes the list. With duplicate names, only the first match
            // is removed.
            adapter.remove(name);
        }
    }

    public interface OpenListener{
        public void loadSudoku(String name);
    }

    public interface DeleteListener{
        public void deleteSudoku(String name);
    }
}
