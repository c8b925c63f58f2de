/*
 * Exercises two rating helpers and two email helpers against the application's shared preferences
 * and Robolectric's recorded activities and toasts. The newer RatingHelper works from the
 * "rating_preferences" store (launch count, next prompt date, version, rated and declined flags),
 * so each step edits that store and builds a new helper over it. The older helper is asked
 * repeatedly on one instance and prompts from the third call. Both email helpers wrap a SENDTO
 * mail in a chooser, and when starting it throws they return false and show the email_error toast.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalberel.policeradio.R;
import com.zalberel.policeradiolib.PoliceRadioApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import testing.AppTest;
import testing.TestSupport;

public class RatingAndEmailTest extends AppTest {

    /**
     * The shared application; its preferences carry over between the helpers built within one
     * test.
     */
    private final PoliceRadioApplication app = TestSupport.app();

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences ratingPreferences() {
        return app.getSharedPreferences("rating_preferences", 0);
    }

    @Test
    public void ratingPromptComesFromTheThirdLaunchOnceItsDateHasPassed() {
        RatingHelper rating = app.getRatingHelper();
        // Three asks in a row stay false while no prompt date has passed.
        assertFalse(rating.shouldShowPrompt());
        assertFalse(rating.shouldShowPrompt());
        assertFalse(rating.shouldShowPrompt());

        // Puts the next prompt date one second in the past, then builds a new helper so the check
        // runs against the edited store.
        ratingPreferences().edit().putLong("NEXT_PROMPT_DATE", System.currentTimeMillis() - 1000).commit();
        rating = new RatingHelper(app);
        assertTrue(rating.shouldShowPrompt());
        // Marking the current version rated stops this same instance from prompting.
        rating.setRatedCurrentVersion(true);
        assertFalse(rating.shouldShowPrompt());

        // A new version starts over.
        ratingPreferences().edit().putInt("CURRENT_VERSION", 0).commit();
        // With CURRENT_VERSION set to 0, the stored version no longer matches, so this helper
        // resets the launch count to 1 and clears the rated flag, as the next two asserts read
        // back.
        rating = new RatingHelper(app);
        assertFalse(rating.shouldShowPrompt());
        assertEquals(1, ratingPreferences().getInt("LAUNCH_COUNT", 0));
        assertFalse(ratingPreferences().getBoolean("RATED_CURRENT_VERSION", true));

        rating.setDeclinedToRate(true);
        // A date of -1 and five launches would otherwise be due, so the false result comes from
        // the declined flag alone.
        ratingPreferences().edit().putLong("NEXT_PROMPT_DATE", -1).putInt("LAUNCH_COUNT", 5).commit();
        assertFalse(new RatingHelper(app).shouldShowPrompt());

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // openMarket reports true once the market intent starts; the shadow records that intent so
        // its data URI can be checked.
        assertTrue(rating.openMarket(activity));
        assertEquals("market://details?id=com.zalberel.policeradio", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void olderRatingHelperAsksFromTheThirdLaunchUntilRated() {
        // Fully qualified because this older helper has the same simple name as
        // app.ui.RatingHelper.
        com.zalberel.policeradiolib.helper.RatingHelper rating = new com.zalberel.policeradiolib.helper.RatingHelper(app);
        assertFalse(rating.promptOnThisLaunch());
        assertFalse(rating.promptOnThisLaunch());
        // The third call on one instance is the first to prompt, with no prompt date involved.
        assertTrue(rating.promptOnThisLaunch());
        rating.setRatedCurrentVersion(true);
        assertFalse(rating.promptOnThisLaunch());

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertTrue(rating.startMarketActivity(activity));
        assertEquals("market://details?id=com.zalberel.policeradio", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackMailsOpenAChooser() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertTrue(new EmailHelper(activity).sendFeedback());
        // The started activity is the chooser; the mail intent itself is carried in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the recipient is the scheme-specific part.
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback on " + app.getString(R.string.app_name_full), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The older helper mails a different address and puts the feedback_message string in the
        // body.
        assertTrue(new com.zalberel.policeradiolib.helper.EmailHelper(activity).sendFeedbackEmail());
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app-maker.example", mail.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.feedback_message), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackMailFailuresShowTheErrorToast() {
        // A context whose startActivity always throws ActivityNotFoundException, as when nothing
        // can handle the mail intent.
        ContextWrapper noMail = new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                throw new ActivityNotFoundException();
            }
        };
        assertFalse(new EmailHelper(noMail).sendEmailHtml("a@mail.example", "Hi", "<b>Hi</b>", "Test"));
        assertEquals(app.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        // Clears the recorded toast so the next assert cannot pass on the first helper's toast.
        ShadowToast.reset();
        // The older helper takes a null recipient and still fails into the same error toast.
        assertFalse(new com.zalberel.policeradiolib.helper.EmailHelper(noMail).sendHtml(null, "Hi", "<b>Hi</b>", "Test"));
        assertEquals(app.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
    }
}
