/*
 * Opens the user's mail app through a chooser with an address, a subject and a body filled in. The
 * text and HTML entry points both end in sendEmail, and the HTML one first turns markup into
 * styled text. Any failure is logged with the caller's label and shown as a toast, and the method
 * returns false instead of throwing.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.zalberel.policeradio.R;

public class EmailHelper {
    private Context context;

    public EmailHelper(Context context) {
        this.context = context;
    }

    private boolean sendEmail(String to, String subject, CharSequence body, String logContext) {
        try {
            // A null address becomes empty so the mailto URI can still be built, leaving the
            // recipient blank.
            if (to == null) {
                to = "";
            }
            Uri uri = Uri.fromParts("mailto", to, null);
            // ACTION_SENDTO with a mailto URI limits the choices to apps that handle email.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            // The chooser title comes from resources; if no app can take the intent, the catch
            // below reports the failure.
            this.context.startActivity(Intent.createChooser(emailIntent, this.context.getString(R.string.email_prompt)));
            return true;
        } catch (Exception ex) {
            Log.w("EmailHelper", logContext + ": Failed to launch e-mail client", ex);
            Toast.makeText(this.context, R.string.email_error, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public boolean sendFeedback() {
        String appName = this.context.getString(R.string.app_name_full);
        String subject = this.context.getString(R.string.feedback_subject, appName);
        return sendEmailText("support@mail.example", subject, null, "Feedback");
    }

    public boolean sendEmailHtml(String to, String subject, String bodyHtml, String logContext) {
        return sendEmail(to, subject, Html.fromHtml(bodyHtml), logContext);
    }

    public boolean sendEmailText(String to, String subject, String bodyText, String logContext) {
        return sendEmail(to, subject, bodyText, logContext);
    }
}
