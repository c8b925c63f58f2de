/*
 * Base list activity that hands its navigation UI to a RadioActivityHelper and forwards lifecycle
 * events to it. onCreate sets the layout first and then creates the helper and calls initViews, so
 * the views exist before the helper uses them. Start and stop log analytics and add or remove the
 * helper's listener, pause and resume are passed through, and destroy releases the helper.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.Window;

import app.ui.AnalyticsHelper;
import app.ui.RadioActivityHelper;

import com.zalberel.policeradio.R;

public abstract class NavigationListActivity
    extends ListActivity
{
    private RadioActivityHelper navigationHelper;

    protected void initNavigation()
    {
        navigationHelper = new RadioActivityHelper(this);
    }

    protected RadioActivityHelper getNavigationHelper()
    {
        return navigationHelper;
    }

    /**
     * Subclasses can override this to use another layout; the helper's initViews runs against
     * whichever layout is returned.
     */
    protected int getLayoutResId()
    {
        return R.layout.nav_list;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features can't be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResId());
        initNavigation();
        navigationHelper.initViews();
    }

    protected Dialog onCreateDialog(int id)
    {
        Dialog result = navigationHelper.onCreateDialog(id);
        // A null result means the helper doesn't handle this id, so the platform default is used.
        return result == null ? super.onCreateDialog(id) : result;
    }

    protected void onDestroy()
    {
        super.onDestroy();
        navigationHelper.onDestroy();
        // The helper is dropped after onDestroy, so no later callback may use it.
        navigationHelper = null;
    }

    protected void onPause()
    {
        super.onPause();
        navigationHelper.onPause();
    }

    protected void onResume()
    {
        super.onResume();
        navigationHelper.onResume();
    }

    protected void onStart()
    {
        super.onStart();
        AnalyticsHelper.onActivityStart(this);
        navigationHelper.addListener();
    }

    protected void onStop()
    {
        super.onStop();
        AnalyticsHelper.onActivityStop(this);
        navigationHelper.removeListener();
    }
}
