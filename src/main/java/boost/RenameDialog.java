/*
 * A borderless dialog with a name field and cancel and confirm buttons, both of which are reported
 * to one Listener. The caller calls setTitle to prefill the field and setListener before showing
 * it. The buttons never dismiss the dialog themselves, so the listener decides when to close it.
 */
package boost;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.talrobex.dualspacepro.R;

/**
 * 重命名对话框. Confirm hands the typed name to the listener and leaves the dialog open, so the
 * caller closes it only once the name is accepted.
 */
public class RenameDialog extends Dialog implements View.OnClickListener {

    private EditText nameEdit;
    private Listener listener;

    public RenameDialog(Context context) {
        super(context);
        // The window feature must be requested before setContentView. Android rejects a feature
        // request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rename);
        nameEdit = findViewById(R.id.et_rename);
        findViewById(R.id.btn_rename_cancel).setOnClickListener(this);
        findViewById(R.id.btn_rename_confirm).setOnClickListener(this);
    }

    /**
     * 设置当前名字: prefills the editor with it.
     */
    public void setTitle(String name) {
        nameEdit.setText(name);
        // Puts the cursor after the last character, so typing appends to the prefilled name.
        nameEdit.setSelection(nameEdit.length());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener both buttons do nothing, so the dialog cannot be closed through them.
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.btn_rename_confirm) {
            listener.onConfirm(nameEdit.getText().toString());
        } else {
            listener.onCancel();
        }
    }

    public interface Listener {
        void onConfirm(String name);

        void onCancel();
    }
}
