/*
 * Shows a bottom-styled dialog with an editable name, prefilled and fully selected so typing
 * replaces it. Both buttons share onClick, and either one closes the dialog.
 */
package app.sudoku.core.grid.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.prilavel.shudu.R;

// 保存数独：可修改建议的名称，点“保存”后把名称交给SaveListener
public class SaveSudokuDialog implements View.OnClickListener {

    public Dialog dialog;
    public View view;
    public EditText nameEdit;
    public SaveListener listener;

    public SaveSudokuDialog(Context context, String defaultName, SaveListener lis){
        this.listener = lis;
        this.view = LayoutInflater.from(context).inflate(R.layout.dialog_save_sudoku, null);
        dialog = new Dialog(context, R.style.dialog_layout_bottom);
        dialog.setContentView(view);

        nameEdit = view.findViewById(R.id.editSudokuName);
        nameEdit.setText(defaultName);
        nameEdit.selectAll();

        view.findViewById(R.id.btnSudokuSave).setOnClickListener(this);
        view.findViewById(R.id.btnSudokuSaveCancel).setOnClickListener(this);
    }

    public void show(){
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // 名称是否为空由调用方检查
        if(v.getId() == R.id.btnSudokuSave){
            // Passes the text exactly as typed, without trimming.
            listener.saveSudoku(nameEdit.getText().toString());
        }
        // Runs for both buttons, after the save callback.
        dialog.dismiss();
    }

    public interface SaveListener{
        public void saveSudoku(String name);
    }
}
