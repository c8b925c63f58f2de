/*
 * Builds the pluralised report-count text for a news report. It returns an empty string when the
 * report is null or has zero or negative votes, and it includes the category only when that is
 * non-empty.
 */
package com.zalberel.policeradiolib.helper;

import android.content.Context;

import com.zalberel.policeradiolib.R;
import app.model.NewsReport;

public class BreakingNewsFormatter {

    public static String format(NewsReport newsReport, Context context) {
        String text;
        if (newsReport == null) {
            text = "";
        } else {
            int votes = newsReport.getVotes();
            if (votes <= 0) {
                text = "";
            } else {
                if (newsReport.getCategory() != null && newsReport.getCategory().length() > 0) {
                    // votes both selects the plural form and fills the first format argument, and
                    // the category fills the second.
                    text = context.getResources().getQuantityString(R.plurals.number_of_reports_with_category, votes, votes, newsReport.getCategory());
                } else {
                    text = context.getResources().getQuantityString(R.plurals.number_of_reports, votes, votes);
                }
            }
        }
        return text;
    }

}
