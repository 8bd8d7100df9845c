/*
 * An untitled dialog built from dialog_update whose two buttons get their actions from the caller.
 * Until a setter is called, tapping a button does nothing.
 */
package boost;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.talrobex.dualspacepro.R;

/**
 * 更新对话框: a newer version of the app is available.
 */
public class UpdateDialog extends Dialog {

    private View cancelButton;
    private View confirmButton;

    public UpdateDialog(Context context) {
        super(context);
        // The title feature is dropped before the content is set, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
        cancelButton = findViewById(R.id.btn_update_cancel);
        confirmButton = findViewById(R.id.btn_update_confirm);
    }

    /**
     * This takes a View.OnClickListener, unlike Dialog's DialogInterface overload of the same
     * name. It handles only taps on the cancel button, not a back-key cancel.
     */
    public void setOnCancelListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }
}
