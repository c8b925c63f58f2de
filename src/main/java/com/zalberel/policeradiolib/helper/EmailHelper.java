/*
 * Opens the user's e-mail app through a chooser with the recipient, subject and body already
 * filled in, sending the body either as plain text or with its HTML rendered to styled text. The
 * feedback path builds its subject from the full app name and sends to a fixed support address.
 * Every send returns true once the chooser starts. If launching throws, it returns false, logs
 * with the caller's tag and shows an error toast.
 */
package com.zalberel.policeradiolib.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.zalberel.policeradiolib.R;

public class EmailHelper {

    private static final String TAG = "EmailHelper";

    private static final String FEEDBACK_EMAIL_ADDRESS = "support@app-maker.example";

    private Context context;

    public EmailHelper(Context context) {
        this.context = context;
    }

    public boolean sendFeedbackEmail() {
        String appName = context.getString(R.string.app_name_full);
        String subject = context.getString(R.string.feedback_subject, appName);
        String message = context.getString(R.string.feedback_message);
        // The tag only labels the log line if launching fails.
        return sendPlain(FEEDBACK_EMAIL_ADDRESS, subject, message, "Feedback");
    }

    public boolean sendPlain(String addresses, String subject, String message, String tag) {
        return send(addresses, subject, message, tag);
    }

    public boolean sendHtml(String addresses, String subject, String message, String tag) {
        return send(addresses, subject, Html.fromHtml(message), tag);
    }

    private boolean send(String addresses, String subject, CharSequence message, String tag) {
        boolean success = false;

        try {
            // A null address list becomes an empty mailto, so the chooser still opens with no
            // recipient filled in.
            Uri uri = Uri.fromParts("mailto", (addresses != null) ? addresses : "", null);

            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto links.
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);

            context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_prompt)));

            success = true;
        } catch (Exception e) {
            Log.w(TAG, tag + ": Failed to launch e-mail client", e);
            Toast.makeText(context, R.string.email_error, 1000).show();
        }

        return success;
    }

}
