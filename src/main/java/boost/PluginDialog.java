/*
 * Titleless dialog built from dialog_plugin that shows which app needs the plugin. It also carries
 * that app's package name, so the caller's install listener can read it back through
 * getPackageName.
 */
package boost;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talrobex.dualspacepro.R;

/**
 * 64位插件安装对话框: the clone needs the 64-bit plugin before it can run.
 */
public class PluginDialog extends Dialog {

    private View closeButton;
    private View installButton;
    private TextView messageText;
    /**
     * Stored only for the caller; nothing in the dialog reads it, and it stays null until set.
     */
    private String packageName;

    public PluginDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_plugin);
        closeButton = findViewById(R.id.iv_plugin_close);
        installButton = findViewById(R.id.btn_plugin_install);
        messageText = findViewById(R.id.tv_plugin_message);
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        // Clicks only reach the listeners; the dialog doesn't dismiss itself.
        closeButton.setOnClickListener(listener);
    }

    public void setOnInstallListener(View.OnClickListener listener) {
        installButton.setOnClickListener(listener);
    }

    /** 需要插件的应用包名 */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setAppName(String appName) {
        // The name is formatted into the dialog_plugin_message string; until this is called, the
        // text keeps its layout value.
        messageText.setText(getContext().getString(R.string.dialog_plugin_message, appName));
    }
}
