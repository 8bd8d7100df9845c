/*
 * Titleless, non-cancelable dialog built from dialog_rationale. Its only way out is the confirm
 * button, so the caller's listener must dismiss it.
 */
package app.boost;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.talrobex.dualspacepro.R;

/**
 * Explains why the storage permissions are needed before the system prompt. Its one button leads
 * on to the prompt, so it cannot be dismissed otherwise.
 */
public class RationaleDialog extends Dialog {

    private View confirmButton;

    public RationaleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rationale);
        // Back presses and outside taps are ignored, so the dialog stays until the listener closes
        // it.
        setCancelable(false);
        confirmButton = findViewById(R.id.btn_rationale_confirm);
    }

    public void setOnConfirmClickListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }
}
