/*
 * Drives the two ways a listener picks a category for a feed's breaking news. In the activity, a
 * single tap submits the category and finishes with RESULT_OK. In the dialog fragment, the checked
 * item is submitted only on OK and tells the host through its listener. After each choice,
 * background work is finished so the submission has reached FeedManager before it is read back.
 */
package com.zalberel.policeradiolib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.feeds.FeedManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.ServerTest;
import testing.TestSupport;

public class BreakingNewsDialogTest extends ServerTest {

    /**
     * A host that listens for the chosen category.
     */
    public static class Host extends FragmentActivity implements BreakingNewsDialogFragment.CategorySelectionListener {
        int chosen;

        public void onCategoryChosen() {
            chosen++;
        }
    }

    /**
     * Shows the fragment with the feed id as its tag, then idles the main looper so the dialog
     * exists before getDialog is read.
     */
    private static AlertDialog show(Host host, String feedId) {
        BreakingNewsDialogFragment fragment = BreakingNewsDialogFragment.newInstance(feedId);
        fragment.show(host.getSupportFragmentManager(), feedId);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void dialogActivitySendsThePickedCategory() {
        FeedManager feedManager = TestSupport.app().getFeedManager();
        Intent intent = new Intent().putExtra(BreakingNewsDialogActivity.EXTRA_FEED_ID, "102");
        BreakingNewsDialogActivity dialog = Robolectric.buildActivity(BreakingNewsDialogActivity.class, intent).setup().get();
        // The category list holds 14 entries.
        assertEquals(14, dialog.getListAdapter().getCount());

        // Tapping position 1 submits "Violence" as the feed's category with one vote, sets
        // RESULT_OK and finishes the activity.
        dialog.getListView().performItemClick(null, 1, 1);
        TestSupport.finishBackgroundWork();

        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());
        assertEquals("Violence", feedManager.getBreakingNews("102").getCategory());
        assertEquals(1, feedManager.getBreakingNews("102").getVotes());
    }

    @Test
    public void dialogFragmentSendsTheCheckedCategoryOnOk() {
        FeedManager feedManager = TestSupport.app().getFeedManager();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AlertDialog dialog = show(host, "104");
        // OK stays disabled until an item is checked.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        ListView list = dialog.findViewById(android.R.id.list);
        // Position 2 is "Accident"; checking it enables OK and leaves the other rows unchecked.
        list.performItemClick(null, 2, 2);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(((CheckedTextView) list.getAdapter().getView(2, null, list)).isChecked());
        assertFalse(((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.finishBackgroundWork();
        assertEquals(1, host.chosen);
        assertEquals("Accident", feedManager.getBreakingNews("104").getCategory());

        // Second dialog for feed 106: an item is checked but Cancel is pressed, so the host count
        // stays at 1 and no news is stored for that feed.
        dialog = show(host, "106");
        ((ListView) dialog.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.finishBackgroundWork();
        assertEquals(1, host.chosen);
        assertNull(feedManager.getBreakingNews("106"));
    }
}
