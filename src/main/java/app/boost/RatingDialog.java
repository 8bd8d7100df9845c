/*
 * Titleless dialog built from dialog_rating. The submit label follows the star count, and all
 * three buttons get their click handling from the caller through the setters.
 */
package app.boost;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;

import com.talrobex.dualspacepro.R;

/**
 * 五星评分对话框. Five stars label the submit button with R.string.submit (the store listing);
 * fewer stars relabel it as feedback. FiveStarActivity picks the path by that label.
 */
public class RatingDialog extends Dialog {

    private Button submitButton;
    private View closeButton;
    private View cancelButton;

    public RatingDialog(Context context) {
        super(context);
        // Must come before setContentView, since requesting a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rating);
        submitButton = findViewById(R.id.btn_rating_submit);
        closeButton = findViewById(R.id.iv_rating_close);
        cancelButton = findViewById(R.id.btn_rating_cancel);
        RatingBar ratingBar = findViewById(R.id.rb_rating);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // Only a full rating keeps the submit label: out of 5 stars, 5.0 gives
                // R.string.submit and 4.5 gives the feedback label. Until the first change, the
                // button shows its layout text.
                submitButton.setText(rating >= bar.getNumStars() ? R.string.submit : R.string.dialog_rating_feedback);
            }
        });
    }

    public void setSubmitListener(View.OnClickListener listener) {
        // Each setter replaces any earlier listener; without one the button does nothing and the
        // dialog stays open.
        submitButton.setOnClickListener(listener);
    }

    public void setCloseListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
