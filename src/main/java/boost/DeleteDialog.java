/*
 * Titleless confirm dialog built from dialog_delete that reports each button press to one
 * Listener. The dialog never dismisses itself, so closing it is up to the listener.
 */
package boost;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.talrobex.dualspacepro.R;

/**
 * 删除确认对话框.
 */
public class DeleteDialog extends Dialog implements View.OnClickListener {

    private Listener listener;

    public DeleteDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete);
        findViewById(R.id.btn_delete_cancel).setOnClickListener(this);
        findViewById(R.id.btn_delete_confirm).setOnClickListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, both buttons do nothing and the dialog stays open.
        if (listener == null) {
            return;
        }
        // Any click other than confirm counts as cancel; only the two buttons are registered with
        // this handler.
        if (v.getId() == R.id.btn_delete_confirm) {
            listener.onConfirm();
        } else {
            listener.onCancel();
        }
    }

    public interface Listener {
        void onConfirm();

        void onCancel();
    }
}
