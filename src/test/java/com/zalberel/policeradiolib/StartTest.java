/*
 * Starts the app the way the launcher does and checks what comes up. The launch intent names
 * HomeActivity; the home screen starts RadioService, enables its play toggle once the service is
 * bound, shows the idle label and creates the interstitial ad manager. A second test opens two
 * home screens and checks that destroying the first leaves the ad manager that the second one
 * created in place.
 */
package com.zalberel.policeradiolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.ads.InterstitialAdManager;

import com.zalberel.policeradio.R;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.media.RadioService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testing.ServerTest;
import testing.TestSupport;

public class StartTest extends ServerTest {

    @Test
    public void launcherStartsHomeWithMiniPlayerAndAds() {
        PoliceRadioApplication app = TestSupport.app();
        RadioService service = TestSupport.createRadioService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // The toggle is enabled only once the service connection has been made, so this wait
        // stands for binding.
        TestSupport.waitUntil("the service is bound", () -> home.findViewById(R.id.togglePlayButton).isEnabled());

        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.player_idle), ((TextView) home.findViewById(R.id.nowPlayingLabel)).getText().toString());
        assertNotNull(InterstitialAdManager.getInstance());
        assertTrue(service.isIdle());
    }

    @Test
    public void aHomeScreenStartedAgainKeepsItsOwnAdManager() {
        TestSupport.createRadioService();
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        Robolectric.buildActivity(HomeActivity.class).setup();
        InterstitialAdManager second = InterstitialAdManager.getInstance();

        // Destroying the earlier screen must neither clear nor replace the instance that the later
        // screen set.
        first.destroy();
        assertSame(second, InterstitialAdManager.getInstance());
    }
}
