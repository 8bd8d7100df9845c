/*
 * Collects a feedback message and an optional contact, checks them, posts them through HttpClient
 * and reports the reply to the user. The send button calls sendFeedback, which checks the network
 * and a 20 to 1000 character limit, then copies the text into static fields and preferences before
 * submitFeedback queues a FeedbackRequest. That request's getPostData reads those static fields
 * along with device and CPU details. The reply reaches the activity's resultCallback field, which
 * onDestroy sets to null so that late replies are dropped. The submitting flag blocks a second
 * send and turns off the exit prompt while a request is pending.
 */
package com.talrobex.dualspacepro.feedback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrobex.dualspacepro.R;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.util.CpuInfo;
import com.talrobex.framework.utils.ContextUtils;
import com.talrobex.framework.utils.NetworkUtils;
import com.talrobex.framework.utils.DensityUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.boost.HttpClient;
import app.boost.RequestModule;
import app.boost.AppPrefs;
import app.boost.ViewId;
import app.boost.ViewInjector;
import app.boost.StatisticsManager;
import boost.ResultCallback;
import app.boost.Logger;

/**
 * 反馈页
 * <p>
 */
public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * ViewInjector.inject in onCreate fills these annotated fields, so they are null until that
     * call.
     */
    @ViewId(value = R.id.nav_back)
    View navBack;

    @ViewId(value = R.id.editor)
    EditText editor;

    @ViewId(value = R.id.editor_contact)
    EditText contactEditor;

    @ViewId(value = R.id.btn_send)
    Button sendButton;

    @ViewId(value = R.id.ll_sending_tips)
    View sendingTips;

    @ViewId(value = R.id.iv_circle)
    ImageView loadingCircle;

    @ViewId(value = R.id.tv_facebook_join)
    TextView facebookJoinText;

    /**
     * This becomes true once a send passes every check, and a failed reply sets it back to false.
     * A successful reply leaves it true and finishes the activity.
     */
    private boolean submitting;
    /**
     * These are static so that the static FeedbackRequest can read them when it builds the body.
     * Both are null until the first send in this process.
     */
    private static String feedbackMessage;
    private static String feedbackContact;

    /**
     * Returns the last text that passed the checks, an empty string after a failed reply, or null
     * before any send.
     */
    static String getFeedbackMessage() {
        return feedbackMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Must run before initViews, because initViews uses the injected views.
        ViewInjector.inject(this);
        initViews();
    }

    private void initViews() {
        // Adds the app name after the prompt as blue, underlined HTML, and Html.fromHtml turns
        // that markup into styled text.
        String facebook = getString(R.string.feedback_gz_facebook) + "<font color='#19affe'> <u>"
                + getString(R.string.app_name) + "</u></font>";
        facebookJoinText.setText(Html.fromHtml(facebook));
        // Fills in the contact saved by the last send, so the user does not have to type it again.
        String contact = AppPrefs.getFeedbackContact();
        if (!TextUtils.isEmpty(contact)) {
            contactEditor.setText(contact);
        }
        navBack.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        facebookJoinText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                sendFeedback();
                break;
            case R.id.nav_back:
                onBackPressed();
                break;
            case R.id.tv_facebook_join:
                openFacebookPage(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the spinner on every resume, even while a request is still pending. submitting
        // does not change here, so a second send stays blocked.
        hideSendingTips();
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only when the trimmed text is non-empty and nothing is being sent.
        // For example, text made only of spaces trims to empty, so back exits at once.
        String message = editor.getText().toString().trim();
        if (!submitting && !TextUtils.isEmpty(message)) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.feedback_exit_prompt_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        // Cancel closes the dialog and keeps the editor text.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            dialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // Every exit path passes through here, including finish() on a successful reply, so the
        // keyboard is always hidden.
        hideKeyboard();
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the hardware back key to the same prompt logic, and returning true consumes the
        // event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The intent uses the application context, and starting an activity from a non-activity
     * context needs FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent createIntent() {
        Intent intent = new Intent(SuperBoostApplication.getInstance(), FeedbackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void startSendingAnimation() {
        sendingTips.setVisibility(View.VISIBLE);
        // Pivots of 0.5 relative to itself spin the image around its centre. It makes one linear
        // turn per 1000 ms and repeats until hideSendingTips clears it.
        Animation animation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        loadingCircle.startAnimation(animation);
    }

    private void hideSendingTips() {
        if (loadingCircle != null) {
            loadingCircle.clearAnimation();
        }
        if (sendingTips != null) {
            sendingTips.setVisibility(View.GONE);
        }
    }

    void sendFeedback() {
        // The network check comes first, so a user who is offline with empty text sees the network
        // error, not the empty-text toast.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.network_send_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String message = editor.getText().toString().trim();
        String contact = contactEditor.getText().toString().trim();

        if (TextUtils.isEmpty(message)) {
            Toast.makeText(this, getString(R.string.empty_feedback),
                    Toast.LENGTH_SHORT).show();
        } else if (message.length() < 20) {
            Toast.makeText(this, String.format(getString(R.string.feedback_lack_words),
                    20 - message.length()), Toast.LENGTH_SHORT).show();
        } else if (message.length() > 1000) {
            Toast.makeText(this, getString(R.string.feedback_limit_words),
                    Toast.LENGTH_SHORT).show();
        } else if (!submitting) {
            // Until the reply, a second tap sends nothing and onBackPressed leaves without asking.
            submitting = true;
            // Must be set before submitFeedback, because getPostData reads these static fields
            // when the request is built.
            feedbackMessage = message;
            feedbackContact = contact;
            // The contact is saved before any reply comes back, so it is kept even if the send
            // fails.
            AppPrefs.setFeedbackContact(feedbackContact);
            hideKeyboard();
            submitFeedback();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void submitFeedback() {
        StatisticsManager.getInstance().sendStatistic("FEEDBACK", "self_feedback_click", false);
        // The anonymous callback reads the resultCallback field when the reply arrives, not when
        // the request is created. Once onDestroy sets the field to null, the reply is ignored.
        FeedbackRequest module = new FeedbackRequest(new ResultCallback<JSONObject, Void>() {
            @Override
            public Void onResult(JSONObject result) {
                if (resultCallback != null) {
                    resultCallback.onResult(result);
                }
                return null;
            }
        });
        HttpClient.getInstance().requestAsync(module);
        StatisticsManager.getInstance().sendStatistic("FEEDBACK", "feedback_submit", false);
        // The spinner starts only after the request is queued and stays until a reply or the next
        // onResume hides it.
        startSendingAnimation();
    }

    public static void openFacebookPage(Context context) {
        StatisticsManager.getInstance().sendStatistic("FEEDBACK", "gz_feedback_click", false);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // getPackageInfo throws when the Facebook app is not installed, which sends control to
            // the catch block and opens the web page instead. Any failure to start the fb: link
            // ends up there too.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent.setData(Uri.parse("fb://page/1000000000000000"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
        } catch (Exception e) {
            intent.setData(Uri.parse("https://www.facebook.com/examplepage/"));
            context.startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Only a reply with errno 0 counts as success. A null reply, or any other errno, shows the
     * failure toast and clears the stored message but leaves the editor text for another try, and
     * leaving asks again. Nothing happens once the activity is finishing.
     */
    ResultCallback<JSONObject, Void> resultCallback = new ResultCallback<JSONObject, Void>() {
        @Override
        public Void onResult(JSONObject result) {
            if (!isFinishing()) {
                hideSendingTips();
                if (result != null && result.optInt("errno", -1) == 0) {
                    // Uses the application context so the toast still shows after finish() tears
                    // down this activity.
                    Toast.makeText(SuperBoostApplication.getInstance(), getString(R.string.feedback_suc), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    submitting = false;
                    FeedbackActivity.feedbackMessage = "";
                    Toast.makeText(SuperBoostApplication.getInstance(), getString(R.string.feedback_fail), Toast.LENGTH_SHORT).show();
                }
            }
            return null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, the null check in submitFeedback's callback drops any reply that arrives
        // later.
        resultCallback = null;
    }

    /**
     * Request module named uploadUserFeedback. HttpClient takes its body from getPostData, and
     * onResult forwards the reply, which may be null, to the given callback.
     */
    public static class FeedbackRequest implements RequestModule {

        private static final String LOG_TAG = "FeedbackModule";

        @SuppressWarnings("WeakerAccess")
        public static final String ACTION = "uploadUserFeedback";

        private ResultCallback<JSONObject, Void> callback;

        public FeedbackRequest(ResultCallback<JSONObject, Void> callback) {
            this.callback = callback;
        }

        @Override
        public String getModuleName() {
            return ACTION;
        }

        @Override
        public JSONObject getPostData() {
            // A JSONException here is only logged. The fields put before it stay in the object,
            // and that partial object is still returned and sent.
            JSONObject obj = new JSONObject();
            try {
                obj.put("firmware_info", "");
                obj.put("sys_version", android.os.Build.VERSION.RELEASE);
                // Produces a value such as "1080x1920". Locale.ENGLISH keeps the digits ASCII
                // whatever the device locale is.
                obj.put("screen_resolution", String.format(Locale.ENGLISH, "%dx%d",
                        DensityUtils.getScreenWidth(ContextUtils.getContext()),
                        DensityUtils.getScreenHeight(ContextUtils.getContext())));


                obj.put("cpu_core", CpuInfo.getCpuCores());
                obj.put("cpu_model", CpuInfo.getCpuModel());
                obj.put("cpu_freq", CpuInfo.getCpuFreq());
                obj.put("cpu_hd", CpuInfo.getCpuHd());

                obj.put("message", FeedbackActivity.getFeedbackMessage());
                // Reads the static field directly, so the value is null if no send has happened in
                // this process.
                obj.put("contact", FeedbackActivity.feedbackContact);
                obj.put("gpu", "");
            } catch (JSONException e) {
                Logger.error(LOG_TAG, Log.getStackTraceString(e));
            }
            return obj;
        }

        @Override
        public boolean onResult(boolean cacheHit, JSONObject result) {
            if (this.callback != null) {
                this.callback.onResult(result);
            }
            return true;
        }
    }
}
