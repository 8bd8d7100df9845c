/*
 * Wraps a child EditText with id editor, which is looked up after inflation, so getComment works
 * only once onFinishInflate has run. A TextWatcher on the editor sends a message with what = 12 to
 * an optional Handler on every non-empty change. Once enableLimit has been called, the watcher
 * also trims the text to a length chosen by TextUtil.isRestrictedText.
 */
package com.talrobex.dualspacepro.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talrobex.dualspacepro.R;
import com.talrobex.dualspacepro.util.TextUtil;

public class CommentEditorLayout extends LinearLayout {

    private static final int MAX_LINES = 10;
    /**
     * This field is static, so every instance shares it. It is recomputed right before each use,
     * so that sharing does not change where the text is cut.
     */
    private static int maxLength = 200;

    private Handler handler = null;
    private EditText editor;
    /**
     * Starts off and can only be switched on, by enableLimit. Nothing turns it off again.
     */
    private boolean lengthLimitEnabled = false;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public CommentEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        editor = findViewById(R.id.editor);
        editor.addTextChangedListener(textWatcher);
    }

    public String getComment() {
        return editor.getText().toString();
    }

    public void enableLimit() {
        lengthLimitEnabled = true;
    }

    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A fresh Message is sent on every non-empty edit, including the extra pass caused by
            // trimming, so the handler may get two messages for one edit.
            if (handler != null && s.toString().length() > 0) {
                Message msg = new Message();
                msg.what = 12;
                handler.sendMessage(msg);
            }

            if (lengthLimitEnabled) {
                if (TextUtil.isRestrictedText(s.toString())) {
                    // Example: restricted text of 20 characters gets a limit of 15, so characters
                    // 15 to 19 are deleted.
                    maxLength = 15;
                } else {
                    maxLength = 200;
                }
                if (s.length() > maxLength) {
                    // Deleting here fires afterTextChanged again. On that pass the length already
                    // equals maxLength, so nothing more is deleted and the recursion stops.
                    s.delete(maxLength, s.length());
                }
            }

        }

    };

}
