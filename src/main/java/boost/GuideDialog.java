/*
 * Titleless dialog built from dialog_guide whose single confirm button takes the caller's
 * listener; the dialog keeps its default cancel behaviour, so back also closes it.
 */
package boost;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.talrobex.dualspacepro.R;

/**
 * 新功能引导对话框: how to add, open and manage clones.
 */
public class GuideDialog extends Dialog {

    private View confirmButton;

    public GuideDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_guide);
        confirmButton = findViewById(R.id.btn_guide_confirm);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }
}
