/*
 * Lets the user pick one incident category from a fixed list and report it as breaking news for a
 * feed. newInstance stores the feed id in the arguments, and onCreateDialog reads it back, gets
 * the FeedManager from the application and links a single-choice list to an alert dialog. The OK
 * button starts disabled and is enabled by a list tap, which also records the selection in the
 * adapter. On OK with a selection, the category code goes to FeedManager.submitBreakingNews, and
 * the host activity is notified if it implements CategorySelectionListener.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.feeds.FeedManager;
import app.model.CategoryItem;
import app.ui.ListAdapterBase;

import com.zalberel.policeradio.R;
import com.zalberel.policeradiolib.PoliceRadioApplication;

import java.util.ArrayList;
import java.util.List;

public class BreakingNewsDialogFragment
    extends DialogFragment
{
    /**
     * A host activity implements this to be told after a category has been submitted; the fragment
     * checks with instanceof, so a host that doesn't implement it is simply not notified.
     */
    interface CategorySelectionListener
    {
        void onCategoryChosen();
    }

    private FeedManager feedManager;
    private BreakingNewsDialogFragment.CategoryAdapter categoryAdapter;
    private String feedId;

    /**
     * Builds the category list in display order. Each item pairs the label shown in the list with
     * the code sent on submit, e.g. "Violent Crime" is shown and "Violence" is submitted. Adapter
     * selection indexes refer to positions in this list.
     */
    private List createCategories()
    {
        List result = new ArrayList();
        result.add(new CategoryItem("Chase", "Chase"));
        result.add(new CategoryItem("Violent Crime", "Violence"));
        result.add(new CategoryItem("Accident", "Accident"));
        result.add(new CategoryItem("Fire", "Fire"));
        result.add(new CategoryItem("Disaster", "Disaster"));
        result.add(new CategoryItem("Robbery", "Robbery"));
        result.add(new CategoryItem("Shooting/Guns", "Shooting"));
        result.add(new CategoryItem("Prison Break", "Prison Break"));
        result.add(new CategoryItem("Bomb Threat", "Bomb"));
        result.add(new CategoryItem("Riot", "Riot"));
        result.add(new CategoryItem("Traffic Violation", "Traffic Violation"));
        result.add(new CategoryItem("Personality / Human Interest", "Personality"));
        result.add(new CategoryItem("Public Nuisance", "Public Nuisance"));
        result.add(new CategoryItem("Earthquake", "Earthquake"));
        result.add(new CategoryItem("Weather Related", "Weather"));
        result.add(new CategoryItem("Other", "Other"));
        return result;
    }

    /**
     * The feed id goes into the arguments bundle rather than a field so that it survives the
     * system recreating the fragment; onCreateDialog reads it back under the same "FeedId" key.
     */
    public static BreakingNewsDialogFragment newInstance(String feedId)
    {
        BreakingNewsDialogFragment result = new BreakingNewsDialogFragment();
        Bundle args = new Bundle();
        args.putString("FeedId", feedId);
        result.setArguments(args);
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);
        // requireArguments throws if no arguments were set, so the fragment must be created
        // through newInstance.
        feedId = requireArguments().getString("FeedId");

        Activity host = requireActivity();
        PoliceRadioApplication app = (PoliceRadioApplication) host.getApplication();
        feedManager = app.getFeedManager();

        // A new adapter is built each time the dialog is created, so the selection starts at -1
        // (none) each time.
        categoryAdapter = new CategoryAdapter(host);
        categoryAdapter.setItems(createCategories());

        final View contentView = LayoutInflater.from(host).inflate(R.layout.breaking_news_dialog, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(requireActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar)
            .setTitle(R.string.report_breaking_news)
            .setView(contentView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface d, int which)
                {
                    // When no row has been tapped, idx is -1 and nothing is submitted.
                    int idx = categoryAdapter.getSelectedPosition();

                    if (idx >= 0)
                    {
                        CategoryItem category = (CategoryItem) categoryAdapter.getItem(idx);
                        feedManager.submitBreakingNews(feedId, category.getCode());

                        if (host instanceof CategorySelectionListener)
                            ((CategorySelectionListener) host).onCategoryChosen();
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        // The dialog's buttons exist only once it is shown, so the positive button is disabled in
        // the show listener rather than right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialogInterface)
            {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        final ListView listView = contentView.findViewById(android.R.id.list);
        listView.setAdapter(categoryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                // Storing the position calls notifyDataSetChanged, which redraws the rows so that
                // only the tapped one shows as checked.
                categoryAdapter.setSelectedPosition(position);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(position >= 0);
            }
        });
        return dialog;
    }

    /**
     * Single-choice adapter: selectedPosition is -1 until a row is tapped, and getView checks only
     * the row whose position matches it.
     */
    private static class CategoryAdapter
        extends ListAdapterBase
    {
        private LayoutInflater inflater;
        private int selectedPosition = -1;

        CategoryAdapter(Context c)
        {
            inflater = LayoutInflater.from(c);
        }

        public int getSelectedPosition()
        {
            return selectedPosition;
        }

        public void setSelectedPosition(int newSelection)
        {
            selectedPosition = newSelection;
            notifyDataSetChanged();
        }

        public View getView(int position, View view, ViewGroup parent)
        {
            if (view == null)
            {
                // A recycled view is reused as it is; getView casts the row directly, so the row
                // layout's root has to be a CheckedTextView.
                view = inflater.inflate(R.layout.breaking_news_list_item, null);
            }

            CategoryItem item = (CategoryItem) getItem(position);
            CheckedTextView titleView = (CheckedTextView) view;
            titleView.setText(item.getLabel());
            titleView.setChecked(position == selectedPosition);

            return view;
        }
    }
}
