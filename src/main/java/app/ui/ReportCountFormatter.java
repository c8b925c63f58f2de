package app.ui;

import android.content.Context;

import app.model.CategoryItem2;

import com.zalberel.policeradio.R;

public abstract class ReportCountFormatter {
    /**
     * Returns empty text for a null item or a sort key of zero or less. The sort key is the count
     * passed to the plural string. A non-empty name selects the variant that also names the
     * category.
     */
    public static String getReportCountText(CategoryItem2 categoryItem2, Context context) {
        if (categoryItem2 == null) {
            return "";
        }
        int i = categoryItem2.getSortKey();
        if (i <= 0) {
            return "";
        }
        String string = categoryItem2.getName();
        return (string == null || string.length() <= 0) ? context.getResources().getQuantityString(R.plurals.number_of_reports, i, Integer.valueOf(i)) : context.getResources().getQuantityString(R.plurals.number_of_reports_with_category, i, Integer.valueOf(i), categoryItem2.getName());
    }
}
