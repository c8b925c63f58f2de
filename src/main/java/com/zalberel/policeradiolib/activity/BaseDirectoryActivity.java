/*
 * Base for directory list screens. Each time the activity starts, it shows a short progress toast
 * if the list adapter has no rows yet. It then either asks the subclass to reload its items or,
 * when the feed manager reports the database unavailable, shows an alert whose single button
 * dismisses it. A subclass must set a list adapter before onStart, because its row count is read
 * there.
 */
package com.zalberel.policeradiolib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import app.feeds.FeedManager;

public abstract class BaseDirectoryActivity extends NavigationListActivity {

    /**
     * Dialog id handled in onCreateDialog below; any other id goes to the superclass.
     */
    private static final int DIALOG_DATABASE_UNAVAILABLE = 200;

    @Override
    protected void onStart() {
        super.onStart();

        ListAdapter adapter = getListAdapter();

        // if our adapter is still empty, show a progress message
        if (adapter.getCount() == 0) {
            Toast.makeText(this, R.string.directory_progress_message, Toast.LENGTH_SHORT).show();
        }

        FeedManager feedManager = ((PoliceRadioApplication)getApplication()).getFeedManager();
        // When the database is unavailable no refresh is requested, so the list keeps whatever
        // rows it already had.
        if (feedManager.isDatabaseAvailable()) {
            refreshItemsAsync();
        } else {
            showDialog(DIALOG_DATABASE_UNAVAILABLE);
        }
    }

    /**
     * Called from onStart on every start, but only while the feed manager reports the database
     * available.
     */
    protected abstract void refreshItemsAsync();

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_DATABASE_UNAVAILABLE:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.database_alert_title).setMessage(
                        R.string.database_alert_message).setPositiveButton(R.string.ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                break;
            default:
                // Unrecognised ids fall through to the superclass so dialogs defined higher in the
                // hierarchy still get built.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

}
