/*
 * The host calls initViews once; it starts and binds the service, looks up the views and wires
 * their clicks. Service callbacks for started, failed, timed-out and ended playback drive the same
 * state methods as the buttons, and these set the toggle image, the loading animation and the
 * keep-screen-on flag. Licensing state decides whether a timeout shows an ad or the upgrade
 * screen, and a status broadcast re-reads that state while the activity is resumed.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.InterstitialAdListener;
import app.ads.InterstitialAdManager;
import app.feeds.LicenseManager;
import app.model.RadioFeed;

import callbacks.Listener;

import com.zalberel.policeradio.R;
import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.PlayerActivity;
import com.zalberel.policeradiolib.activity.UpgradeDialogActivity;
import com.zalberel.policeradiolib.media.RadioService;

import compat.binding.ServiceBinder;

/**
 * Runs the mini player for an activity. It binds to RadioService, mirrors its state in the toggle,
 * loading ball and label, and routes ad and upgrade screens. The host activity must call
 * onResume, onPause and onDestroy.
 */
public class RadioActivityHelper implements Listener, InterstitialAdListener {
    private Activity activity;
    private LicenseManager licenseManager;
    /**
     * True between onResume and onPause; the connection and timeout callbacks check it before
     * updating the UI or handling a timeout.
     */
    private boolean resumed;
    /**
     * Null until the connection delivers the service and again after a disconnect; updateUi
     * assumes it is set, so every call site checks first.
     */
    private RadioService radioService;
    private ServiceConnection serviceConnection;
    private ImageButton homeButton;
    private TextView nowPlayingLabel;
    private ImageButton playToggleButton;
    /**
     * Set by setFeed and given to the service as its default only when the service connects while
     * the activity is resumed.
     */
    private RadioFeed feed;
    private boolean playButtonShown;
    private View loadingBall;
    private Animation loadingAnimation;
    private View upgradeButtonView;
    private InterstitialAdManager adManager;
    /**
     * Set when an upgrade screen is started, then read and cleared in the next onResume.
     */
    private boolean pendingUpgrade;
    /**
     * Re-checks purchase state, the upgrade button and the ad manager whenever the status
     * broadcast arrives. It is registered only between onResume and onPause.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showUnlockedDialog();
            updateUpgradeButton();
            refreshAdManager();
        }
    };
    private RadioActivityListener listener;

    public interface RadioActivityListener {
        void onMiniPlayerError();

        void onMiniPlayerPlaying();

        void onPlayRequested();

        void onStopRequested();
    }

    public RadioActivityHelper(Activity activity) {
        this.activity = activity;
        this.licenseManager = ((PoliceRadioApplication) activity.getApplication()).getLicenseManager();
        // adManager is non-null only while licenseManager reports licensed, and every use
        // checks it for null.
        refreshAdManager();
    }

    /**
     * Returns false without acting when the service is absent or its timeout is already handled.
     * Otherwise, when the license manager is active, it shows an ad or the upgrade screen and
     * returns true. It always marks the timeout handled, so this runs once per timeout.
     */
    private boolean handlePlaybackTimeout() {
        if (this.radioService == null || this.radioService.isTimeoutHandled()) {
            return false;
        }
        boolean upgradeShown = false;
        // When the license manager is inactive nothing is shown, but the timeout is still marked
        // handled and false is returned, so onResume goes on to resumeIfNeeded.
        if (this.licenseManager.isActive()) {
            showAdOrUpgrade();
            upgradeShown = true;
        }
        this.radioService.markTimeoutHandled();
        return upgradeShown;
    }

    private void openPlayer() {
        // Does nothing until the service is bound, or while the service has no feed.
        if (this.radioService != null) {
            RadioFeed currentFeed = this.radioService.getCurrentFeed();
            if (currentFeed != null) {
                Intent intent = new Intent(this.activity, PlayerActivity.class);
                intent.putExtra("Feed", currentFeed);
                this.activity.startActivity(intent);
            }
        }
    }

    private void updateUi() {
        // Playing takes priority over busy. A busy service shows the spinner with the stop image,
        // so a click on the toggle calls stopPlayback.
        if (this.radioService.isPlaying()) {
            showPlayingState();
        } else if (this.radioService.isBusy()) {
            showLoadingAndPlaying();
        } else {
            showStoppedState();
        }
        RadioFeed currentFeed = this.radioService.getCurrentFeed();
        // With no feed there is nothing to toggle, so the button is hidden and the idle text is
        // shown.
        if (currentFeed == null) {
            this.nowPlayingLabel.setText(R.string.player_idle);
            this.playToggleButton.setVisibility(View.INVISIBLE);
            return;
        }
        this.nowPlayingLabel.setText(currentFeed.getName());
        this.playToggleButton.setVisibility(View.VISIBLE);
    }

    private void refreshAdManager() {
        // Recomputed at construction and on each status broadcast, so a change in license state
        // takes effect without recreating the helper.
        this.adManager = this.licenseManager.getLicensed() ? InterstitialAdManager.getInstance() : null;
    }

    private void resumeIfNeeded() {
        // All three must hold: a bound service, a service that asks for auto-resume, and a license
        // manager that allows resuming after a timeout.
        if (this.radioService != null && this.radioService.isAutoResume() && this.licenseManager.getResumePlaybackAfterTimeout()) {
            showLoadingAndPlaying();
            this.radioService.startPlayback();
        }
    }

    private void updateUpgradeButton() {
        if (this.upgradeButtonView != null) {
            // Visible when hasLicense is true; otherwise removed from the layout.
            this.upgradeButtonView.setVisibility(this.licenseManager.hasLicense() ? View.VISIBLE : View.GONE);
        }
    }

    private void showUnlockedDialog() {
        if (this.licenseManager.getPurchased()) {
            // 5001 is the id that onCreateDialog builds the unlocked dialog for, and the purchase
            // flag is cleared right after showing it.
            this.activity.showDialog(5001);
            this.licenseManager.clearPurchase();
        }
    }

    private void showLoadingState() {
        this.loadingBall.setVisibility(View.VISIBLE);
        // reset makes the rotation start from the beginning each time loading is shown.
        this.loadingAnimation.reset();
        this.loadingBall.startAnimation(this.loadingAnimation);
    }

    private void hideLoadingState() {
        this.loadingBall.clearAnimation();
        this.loadingBall.setVisibility(View.INVISIBLE);
    }

    private void unbindRadioService() {
        // The same application context that bindRadioService bound with is used here, which
        // unbinding requires.
        this.activity.getApplicationContext().unbindService(this.serviceConnection);
    }

    private void bindRadioService() {
        Intent intent = new Intent(this.activity, RadioService.class);
        // A new connection object is made on each bind, and unbindRadioService uses the latest
        // one.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                radioService = ((RadioService.LocalBinder) service).getService();
                // The toggle was disabled in initViews and stays disabled until the service
                // exists.
                if (playToggleButton != null) {
                    playToggleButton.setEnabled(true);
                }
                // The UI is only touched while resumed. Otherwise onResume updates it when the
                // activity comes back.
                if (resumed) {
                    if (feed != null) {
                        radioService.setDefaultFeed(feed);
                    }
                    updateUi();
                }
                // The listener is added even when the activity is not resumed, so playback
                // callbacks reach this helper while it is in the background.
                radioService.addListener(RadioActivityHelper.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                radioService = null;
            }
        };
        Context context = this.activity.getApplicationContext();
        // Starting the service before binding keeps it running on its own start, separate from
        // this binding.
        context.startService(intent);
        // A failed bind is only logged; radioService then stays null and the toggle stays
        // disabled.
        if (!ServiceBinder.bindService(context, intent, this.serviceConnection, 0)) {
            Log.w("RadioActivityHelper", "Failed to bind to radio service");
        }
    }

    private void showLoadingAndPlaying() {
        showLoadingState();
        showStopButton();
    }

    private void showStoppedState() {
        hideLoadingState();
        showPlayButton();
        // Clearing keep-screen-on lets the display sleep once playback has stopped.
        this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showPlayingState() {
        hideLoadingState();
        showStopButton();
        // The screen is kept on during playback only when the license manager reports
        // needsLicenseCheck.
        if (this.licenseManager.needsLicenseCheck()) {
            this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void showPlayButton() {
        this.playToggleButton.setImageResource(R.drawable.button_play_mini);
        // togglePlayButtonClicked uses it to pick the branch.
        this.playButtonShown = true;
    }

    private void showStopButton() {
        this.playToggleButton.setImageResource(R.drawable.button_stop_mini);
        this.playButtonShown = false;
    }

    public void hideMiniPlayer() {
        // Only the home button is hidden; the label, toggle and mini display keep their
        // visibility.
        if (this.homeButton != null) {
            this.homeButton.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isPlaying() {
        return this.radioService != null && this.radioService.isPlaying();
    }

    public void initViews() {
        // Must run after the activity has its content view, because every view is found by id; the
        // connection callback comes later on the main thread, after these lookups.
        bindRadioService();
        this.homeButton = (ImageButton) this.activity.findViewById(R.id.homeButton);
        if (this.homeButton != null) {
            this.homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, HomeActivity.class);
                    // CLEAR_TOP goes back to an existing HomeActivity instead of stacking a new
                    // one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            });
        }
        this.nowPlayingLabel = (TextView) this.activity.findViewById(R.id.nowPlayingLabel);
        this.playToggleButton = (ImageButton) this.activity.findViewById(R.id.togglePlayButton);
        if (this.playToggleButton != null) {
            this.playToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayButtonClicked(v);
                }
            });
            // onServiceConnected enables it, so clicks cannot come before the service exists.
            this.playToggleButton.setEnabled(false);
        }
        // Tapping the mini display opens the full player for the service's current feed.
        View mini = this.activity.findViewById(R.id.lcdMini);
        if (mini != null) {
            mini.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlayer();
                }
            });
        }
        // Starts true, so the first click takes the startPlayback branch.
        this.playButtonShown = true;
        this.loadingBall = this.activity.findViewById(R.id.loadingBall);
        this.loadingAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.loading_ball_rotation);
        this.upgradeButtonView = this.activity.findViewById(R.id.upgradeButton);
        if (this.upgradeButtonView != null) {
            this.upgradeButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUpgrade();
                }
            });
        }
    }

    public Dialog onCreateDialog(int id) {
        switch (id) {
            case 5001:
                return new AlertDialog.Builder(this.activity).setTitle(R.string.app_unlocked_title).setMessage(R.string.app_unlocked_message).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
            default:
                // Null tells the activity that this helper does not handle that id.
                return null;
        }
    }

    /**
     * Leaves the service's listeners and drops the activity reference. Nothing else may be called
     * on this helper afterwards.
     */
    public void onDestroy() {
        // removeListener needs radioService, so it runs before the service is unbound.
        removeListener();
        unbindRadioService();
        this.activity = null;
    }

    public void onPause() {
        this.licenseManager.onStopActivity(this.activity);
        // With resumed false, a connection or timeout arriving now leaves UI refresh and timeout
        // handling to the next onResume.
        this.resumed = false;
        this.activity.unregisterReceiver(this.statusReceiver);
        if (this.adManager != null) {
            this.adManager.removeListener(this);
        }
    }

    public void onResume() {
        this.licenseManager.onStartActivity(this.activity);
        this.resumed = true;
        // On the first resume the service may not be bound yet; onServiceConnected then refreshes
        // the UI instead.
        if (this.radioService != null) {
            updateUi();
        }
        // After an upgrade screen was launched, handlePlaybackTimeout is skipped and only
        // resumeIfNeeded runs. Otherwise resumeIfNeeded runs only when handlePlaybackTimeout showed
        // nothing.
        if (this.pendingUpgrade || !handlePlaybackTimeout()) {
            this.pendingUpgrade = false;
            resumeIfNeeded();
        }
        if (this.adManager != null) {
            // The ad listener is registered only while resumed, so onAdShown and onAdFailedToShow
            // act on a visible activity.
            this.adManager.addListener(this);
        }
        updateUpgradeButton();
        showUnlockedDialog();
        // Registered last. Each call must be paired with onPause, which unregisters it.
        this.activity.registerReceiver(this.statusReceiver, new IntentFilter("com.zalberel.policeradiolib.APP_STATUS_CHANGED"));
    }

    public void addListener() {
        if (this.radioService != null) {
            this.radioService.addListener(this);
        }
    }

    public void removeListener() {
        if (this.radioService != null) {
            this.radioService.removeListener(this);
        }
    }

    public void startPlayback() {
        // The loading state is shown even when the service is not bound yet.
        showLoadingAndPlaying();
        if (this.radioService != null) {
            this.radioService.startPlayback();
        }
    }

    public void playFeed(RadioFeed feed) {
        if (this.radioService != null) {
            // The feed choice goes to the service and the label is refreshed at once; with no
            // service the call is ignored.
            this.radioService.selectFeed(feed);
            updateUi();
        }
    }

    public void setFeed(RadioFeed feed) {
        // The feed is only stored here; it reaches the service on the next connection that arrives
        // while resumed.
        this.feed = feed;
    }

    public void setListener(RadioActivityListener listener) {
        this.listener = listener;
    }

    public void showAdOrUpgrade() {
        // An ad is shown only when a licensed ad manager has an ad loaded and a random draw in [0,
        // 1) falls below the interstitial factor; every other case opens the upgrade screen. For
        // example, a factor of 0.3 shows a loaded ad on about 30 percent of calls.
        if (this.adManager == null || !this.adManager.isAdLoaded() || Math.random() >= this.licenseManager.getInterstitialAdFactor()) {
            showUpgrade();
        } else {
            this.adManager.showAd();
        }
    }

    public void showUpgrade() {
        // A strict upgrade setting opens the screen with its back button disabled.
        showUpgradeDialog(!this.licenseManager.getUpgradeStrict());
    }

    public void showUpgradeDialog(boolean enableBackButton) {
        Intent intent = new Intent(this.activity, UpgradeDialogActivity.class);
        intent.putExtra("EnableBackButton", enableBackButton);
        this.activity.startActivity(intent);
        // Makes the next onResume skip handlePlaybackTimeout.
        this.pendingUpgrade = true;
    }

    public void stopPlayback() {
        // The controls switch to stopped first, even when no service is bound.
        showStoppedState();
        if (this.radioService != null) {
            this.radioService.stopPlayback();
        }
    }

    @Override
    public void onPlaybackFailed() {
        showStoppedState();
        Toast.makeText(this.activity, R.string.mini_player_error, Toast.LENGTH_LONG).show();
        if (this.listener != null) {
            this.listener.onMiniPlayerError();
        }
    }

    @Override
    public void onPlaybackStarted() {
        showPlayingState();
        if (this.listener != null) {
            this.listener.onMiniPlayerPlaying();
        }
    }

    @Override
    public void onAdDismissed() {
    }

    @Override
    public void onAdShown() {
        // After an ad, playback resumes when the service asked for auto-resume and the license
        // manager allows it.
        resumeIfNeeded();
    }

    @Override
    public void onAdFailedToShow() {
        // When the ad cannot be shown, the upgrade screen opens instead.
        showUpgrade();
    }

    @Override
    public void onEnteredBackground() {
        showStoppedState();
    }

    @Override
    public void onStreamEnded() {
        showStoppedState();
    }

    @Override
    public void onPlaybackTimedOut() {
        // The controls show stopped in either case; a timeout seen while paused stays unhandled,
        // so the next onResume handles it through handlePlaybackTimeout.
        showStoppedState();
        // Handles the timeout only while the activity is resumed.
        if (this.resumed) {
            handlePlaybackTimeout();
        }
    }

    public void togglePlayButtonClicked(View view) {
        // The branch follows the image last shown, not the service's state.
        if (this.playButtonShown) {
            startPlayback();
            if (this.listener != null) {
                this.listener.onPlayRequested();
            }
        } else {
            stopPlayback();
            if (this.listener != null) {
                this.listener.onStopRequested();
            }
        }
    }

    public RadioFeed getCurrentFeed() {
        return this.radioService != null ? this.radioService.getCurrentFeed() : null;
    }
}
