package app.ui;

import android.content.Context;

import app.model.NewsReport;

import com.zalberel.policeradio.R;

public abstract class ReportCountFormatter {
    /**
     * Returns empty text for a null report or for zero or negative votes. The votes are the count
     * passed to the plural string. A non-empty category selects the variant that also names it.
     */
    public static String getReportCountText(NewsReport newsReport, Context context) {
        if (newsReport == null) {
            return "";
        }
        int votes = newsReport.getVotes();
        if (votes <= 0) {
            return "";
        }
        String category = newsReport.getCategory();
        return (category == null || category.length() <= 0) ? context.getResources().getQuantityString(R.plurals.number_of_reports, votes, votes) : context.getResources().getQuantityString(R.plurals.number_of_reports_with_category, votes, votes, category);
    }
}
