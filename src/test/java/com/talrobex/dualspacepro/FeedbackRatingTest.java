/*
 * Checks the feedback screen end to end against the local server, and the rating prompt's trigger
 * and its two outcomes. Robolectric doesn't launch the activities the app starts, so the tests
 * pull the started intents from the queue, build the wanted activity from one and act on it. What
 * feedback reached the server is read from its stored lines. The rating test reaches
 * FiveStarActivity through MainActivity's resume and then follows each rating to the screen it
 * opens.
 */
package com.talrobex.dualspacepro;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.talrobex.dualspacepro.feedback.FeedbackActivity;
import com.talrobex.dualspacepro.ui.CommentEditorLayout;
import com.talrobex.dualspacepro.ui.activity.FiveStarActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import app.boost.AppPrefs;
import boost.ResultCallback;

import static com.talrobex.dualspacepro.AppTestSupport.received;
import static com.talrobex.dualspacepro.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback screen and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackRatingTest {

    /**
     * Long enough to pass the length check, and distinctive enough to find among the server's
     * stored lines.
     */
    private static final String MESSAGE = "Clones of my chat app forget the login after a restart.";

    @BeforeClass
    public static void startServer() throws IOException {
        AppTestSupport.startServer();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The next started activity of CLS, skipping others (ads). */
    private static Intent nextStarted(Class<?> cls) {
        // Every intent taken here is consumed, so ones skipped on the way are gone for later
        // calls; the result is null once the queue is empty.
        for (Intent next; (next = nextStarted()) != null; ) {
            if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private static FeedbackActivity openFeedback() {
        return Robolectric.buildActivity(FeedbackActivity.class, FeedbackActivity.createIntent()).setup().get();
    }

    private static String send(FeedbackActivity activity, String message, String contact) {
        ((EditText) activity.findViewById(R.id.editor)).setText(message);
        ((EditText) activity.findViewById(R.id.editor_contact)).setText(contact);
        activity.findViewById(R.id.btn_send).performClick();
        // The toast is read right after the click, so when the click shows none this returns an
        // earlier toast.
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean feedbackReceived(String text) {
        try {
            // A substring match over every stored line, so the message and the contact can be
            // checked separately.
            return received("feedback").stream().anyMatch(line -> line.contains(text));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void feedbackFromTheMoreButtonIsSentAndItsContactKept() throws Exception {
        MainActivity main = CloneMenuTest.openMain().get();
        main.findViewById(R.id.dots_more).performClick();
        // The more button starts the feedback screen through an intent, and the test builds the
        // activity from that same intent.
        Intent intent = nextStarted(FeedbackActivity.class);
        assertNotNull(intent);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();

        send(activity, MESSAGE, "me@example.com");
        // The page closes only after the send completes, which takes looper time, so the wait
        // polls for it.
        waitFor(() -> activity.isFinishing());
        assertTrue(feedbackReceived(MESSAGE) && feedbackReceived("me@example.com"));

        FeedbackActivity again = openFeedback();
        // A fresh page comes prefilled with the contact from the last send.
        assertEquals("me@example.com", ((EditText) again.findViewById(R.id.editor_contact)).getText().toString());
        ((EditText) again.findViewById(R.id.editor)).setText("half a thought");
        // With unsent text, back opens a confirmation instead of closing the page.
        again.onBackPressed();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing() && !again.isFinishing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());

        // The finishing page still handles clicks, and this link starts an ACTION_VIEW intent for
        // an https page.
        again.findViewById(R.id.tv_facebook_join).performClick();
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://www.facebook.com/"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void feedbackOfTheWrongLengthOrAnErrorReplyLeavesThePageOpen() throws Exception {
        FeedbackActivity activity = openFeedback();
        // Trimmed, the text has 19 characters, and the toast is formatted with 1 as the count of
        // characters still missing.
        assertEquals(activity.getString(R.string.feedback_lack_words, 1), send(activity, "  nineteen characters  ", ""));
        char[] tooLong = new char[1001];
        Arrays.fill(tooLong, 'x');
        assertEquals(activity.getString(R.string.feedback_limit_words), send(activity, new String(tooLong), ""));
        // Half a second of real time plus one looper pass gives any request that was wrongly sent
        // time to reach the server before the check below.
        Thread.sleep(500);
        waitFor(() -> true);
        assertFalse(activity.isFinishing());
        assertFalse(feedbackReceived("nineteen characters") || feedbackReceived("xxxxxxxxxxxxxxxxxxxx"));

        // A reply with an error code is a failure: the page stays.
        Field callback = FeedbackActivity.class.getDeclaredField("resultCallback");
        callback.setAccessible(true);
        ((ResultCallback<JSONObject, Void>) callback.get(activity)).onResult(new JSONObject().put("errno", 1));
        assertEquals(activity.getString(R.string.feedback_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // With its limit on, the editor keeps at most 200 characters.
        EditText editor = activity.findViewById(R.id.editor);
        ((CommentEditorLayout) editor.getParent()).enableLimit();
        editor.setText(new String(tooLong));
        // 1001 characters set while the limit is on end up as 200.
        assertEquals(200, editor.length());
    }

    @Test
    public void ratingIsAskedOnceItsConditionsHoldAndLeadsToStoreOrFeedback() throws Exception {
        // The store package has to be on the device, since the five-star outcome targets it.
        AppTestSupport.installDeviceApp("com.android.vending", "Play Store");
        ActivityController<MainActivity> main = CloneMenuTest.openMain();
        // These nine entries plus the one added below make ten, and only after the tenth does the
        // resume cycle start FiveStarActivity.
        for (int i = 0; i < 9; i++) {
            AppPrefs.incrementEnterAppCount();
        }
        // A full background-and-return cycle gives MainActivity its chance to check the rating
        // conditions on resume.
        main.pause().stop().restart().start().resume();
        assertNull(nextStarted(FiveStarActivity.class));

        AppPrefs.incrementEnterAppCount();
        main.pause().stop().restart().start().resume();
        Intent intent = nextStarted(FiveStarActivity.class);
        assertNotNull(intent);
        FiveStarActivity activity = Robolectric.buildActivity(FiveStarActivity.class, intent).setup().get();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rb_rating)).setRating(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rating_submit).performClick();
        assertTrue(activity.isFinishing());
        assertNotNull(nextStarted(FeedbackActivity.class));
        assertFalse(AppPrefs.getFiveStartSubmit());

        // Built again from the same intent, since the first instance has already finished.
        activity = Robolectric.buildActivity(FiveStarActivity.class, intent).setup().get();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rb_rating)).setRating(5);
        Button submit = ShadowDialog.getLatestDialog().findViewById(R.id.btn_rating_submit);
        assertEquals(activity.getString(R.string.submit), submit.getText().toString());
        submit.performClick();
        Intent store = nextStarted();
        // Five stars open the store page for the app's own package, limited to the store package.
        assertEquals("market://details?id=com.talrobex.dualspacepro", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // Once a five-star rating is submitted, the flag is set and the prompt is not offered
        // again.
        assertTrue(AppPrefs.getFiveStartSubmit() && !FiveStarActivity.shouldShowRating());
    }
}
