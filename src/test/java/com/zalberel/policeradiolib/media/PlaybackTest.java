/*
 * Runs RadioService against a local HTTP server and Robolectric's MediaPlayer shadow, recording
 * the service's listener callbacks in order in heard. Most tests open the home screen, wait for
 * its seven popular feeds, tap a row and wait until the service plays. They then advance the main
 * looper's clock so that timeouts, background stops and scheduled media errors fire. Other tests
 * drive StreamDownloader against a relay whose output they feed chunk by chunk, or call
 * FileCachingRadioStreamer's MediaPlayer callbacks with a player it never created. createService
 * and stopPlayback wrap every test, so each one gets a fresh service with the listener attached
 * and ends with playback stopped.
 */
package com.zalberel.policeradiolib.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.ads.InterstitialAdListener;
import app.ads.InterstitialAdManager;
import app.model.RadioFeed;

import callbacks.Listener;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.sun.net.httpserver.HttpServer;
import com.zalberel.policeradio.R;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.PlayerActivity;
import com.zalberel.policeradiolib.activity.UpgradeDialogActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import testing.ServerTest;
import testing.TestSupport;

public class PlaybackTest extends ServerTest {

    private RadioService service;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    /** What the service's listeners heard, in order. */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Turns each callback into a word so a test can check the exact order with one list
     * comparison.
     */
    private final Listener listener = new Listener() {
        public void onPlaybackFailed() {
            heard.add("failed");
        }

        public void onPlaybackStarted() {
            heard.add("started");
        }

        public void onEnteredBackground() {
            heard.add("paused");
        }

        public void onStreamEnded() {
            heard.add("ended");
        }

        public void onPlaybackTimedOut() {
            heard.add("timed out");
        }
    };

    @Before
    public void createService() {
        // Every media source reports a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = TestSupport.createRadioService();
        service.addListener(listener);
    }

    @After
    public void stopPlayback() {
        // Stops playback after each test so no stream keeps playing into the next one.
        service.stopPlayback();
    }

    private void openHome() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Waits until the home list holds all seven popular feeds, so row indexes are stable
        // before any tap.
        TestSupport.waitUntil("the popular feeds are listed", () -> home.getListAdapter().getCount() == 7);
    }

    /**
     * Taps a row of the home screen; the popular feeds come most listened first.
     */
    private void play(int row) {
        // Position and id are both the row index.
        home.getListView().performItemClick(null, row, row);
        TestSupport.waitUntil("the feed plays", () -> service.isPlaying());
    }

    private static void passTime(Duration duration) {
        // idleFor advances the main looper's clock and runs every task that falls due, so timeouts
        // fire without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private int toggleImage() {
        // Returns the resource id the toggle's drawable was made from, which tells the play and
        // stop icons apart.
        return shadowOf(((ImageButton) home.findViewById(R.id.togglePlayButton)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A feed whose path the server does not serve, so its download fails.
     */
    private static RadioFeed missingFeed() {
        RadioFeed feed = new RadioFeed();
        feed.setFeedKey("404");
        feed.setPath("/nowhere");
        feed.setUrl(server.getAddress() + "/nowhere");
        return feed;
    }

    @Test
    public void tappingAFeedPlaysItInTheForeground() {
        openHome();
        play(0);

        assertEquals(List.of("started"), heard);
        assertEquals("101", service.getCurrentFeed().getFeedKey());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent opens PlayerActivity for the playing feed,
        // row 0 being feed 101.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", ((RadioFeed) open.getSerializableExtra("Feed")).getFeedKey());

        // A newly created service reports the feed last played, so the current feed outlives the
        // service instance.
        RadioService restarted = Robolectric.buildService(RadioService.class).create().get();
        assertEquals("Cook County Sheriff", restarted.getCurrentFeed().getName());
    }

    @Test
    public void playerScreenListsItsFeedAndPlaysItWhenNothingIsSelected() {
        openHome();
        // Row 1 of the popular list is the Toronto feed.
        RadioFeed feed = (RadioFeed) home.getListAdapter().getItem(1);
        Intent intent = new Intent(home, PlayerActivity.class).putExtra("Feed", feed);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Opening the player with a feed while nothing is playing starts that feed.
        TestSupport.waitUntil("the feed plays", () -> service.isPlaying());

        assertEquals("Toronto Police", service.getCurrentFeed().getName());
        View row = player.getListAdapter().getView(0, null, player.getListView());
        assertEquals("Toronto Police", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void endedStreamsAndFailedDownloadsReachTheListeners() {
        openHome();
        // Row 3 is a stream short enough to end, after which the toggle shows the play icon again.
        home.getListView().performItemClick(null, 3, 3);
        TestSupport.waitUntil("the short stream ends", () -> heard.contains("ended"));
        assertEquals("Chicago Fire", service.getCurrentFeed().getName());
        assertEquals(R.drawable.button_play_mini, toggleImage());

        // Selecting the unserved feed on the same service leads to onPlaybackFailed, the mini
        // player's error toast and an idle service.
        service.selectFeed(missingFeed());
        TestSupport.waitUntil("the download fails", () -> heard.contains("failed"));
        assertEquals(home.getString(R.string.mini_player_error), ShadowToast.getTextOfLatestToast());
        assertTrue(service.isIdle());
    }

    @Test
    public void aFailureAfterPlaybackStartedRetries() {
        // Schedules a media error 500 ms into each stream; passing 600 ms fires it after playback
        // has started, and the service starts again, so "started" appears twice and "failed" never
        // does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        openHome();
        play(0);
        passTime(Duration.ofMillis(600));
        TestSupport.waitUntil("playback starts again", () -> heard.equals(List.of("started", "started")));
    }

    @Test
    public void miniPlayerTogglesPlaybackAndOpensScreens() {
        openHome();
        TextView label = home.findViewById(R.id.nowPlayingLabel);
        View loadingBall = home.findViewById(R.id.loadingBall);
        assertEquals(home.getString(R.string.player_idle), label.getText().toString());

        home.getListView().performItemClick(null, 0, 0);
        // The loading indicator shows between the tap and playback, then turns invisible.
        assertEquals(View.VISIBLE, loadingBall.getVisibility());
        TestSupport.waitUntil("the feed plays", () -> service.isPlaying());
        assertEquals("Cook County Sheriff", label.getText().toString());
        assertEquals(View.INVISIBLE, loadingBall.getVisibility());
        assertEquals(R.drawable.button_stop_mini, toggleImage());

        // One tap stops playback and shows the play icon; a second tap restarts the same feed
        // through the loading state.
        home.findViewById(R.id.togglePlayButton).performClick();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.button_play_mini, toggleImage());
        home.findViewById(R.id.togglePlayButton).performClick();
        assertEquals(View.VISIBLE, loadingBall.getVisibility());
        TestSupport.waitUntil("the feed plays again", () -> service.isPlaying());

        // Tapping the mini display opens the player for the current feed; the home button reopens
        // home with FLAG_ACTIVITY_CLEAR_TOP as its only flag.
        home.findViewById(R.id.lcdMini).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("101", ((RadioFeed) player.getSerializableExtra("Feed")).getFeedKey());
        home.findViewById(R.id.homeButton).performClick();
        Intent homeAgain = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), homeAgain.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, homeAgain.getFlags());
    }

    @Test
    public void freeVersionTimesOutIntoAnAdAndResumes() {
        openHome();
        List<String> ads = new ArrayList<String>();
        // Records ad events so the count after each timeout can be checked.
        InterstitialAdManager.getInstance().addListener(new InterstitialAdListener() {
            public void onAdDismissed() {
                ads.add("dismissed");
            }

            public void onAdFailedToShow() {
                ads.add("failed");
            }

            public void onAdShown() {
                ads.add("shown");
            }
        });
        play(0);

        // The stand-in's config gives 45 s at first and 180 s after that.
        passTime(Duration.ofSeconds(45));
        // At the first timeout the service reports "timed out", an ad is shown and dismissed, and
        // playback resumes.
        assertEquals(List.of("started", "timed out"), heard.subList(0, 2));
        assertEquals(List.of("shown", "dismissed"), ads);
        TestSupport.waitUntil("playback resumes", () -> service.isPlaying());

        // At 60 s after resuming no second ad has come; 60 + 125 = 185 s passes the 180 s limit,
        // so a second ad is shown and dismissed.
        passTime(Duration.ofSeconds(60));
        assertEquals(List.of("shown", "dismissed"), ads);
        passTime(Duration.ofSeconds(125));
        assertEquals(List.of("shown", "dismissed", "shown", "dismissed"), ads);
    }

    @Test
    public void freeVersionTimesOutIntoTheUpgradeScreenWithoutAnAd() {
        // Two ad loads are made to fail, one before home opens and one before playback, so at the
        // timeout the service stops and opens the upgrade screen with its back button enabled.
        InterstitialAd.failNextLoad("No fill");
        openHome();
        InterstitialAd.failNextLoad("No fill");
        play(0);

        passTime(Duration.ofSeconds(45));
        assertFalse(service.isPlaying());
        Intent upgrade = shadowOf(home).getNextStartedActivity();
        assertEquals(UpgradeDialogActivity.class.getName(), upgrade.getComponent().getClassName());
        assertTrue(upgrade.getBooleanExtra("EnableBackButton", false));
    }

    @Test
    public void playbackStopsTwoSecondsIntoTheBackground() {
        openHome();
        play(0);

        // A 1 s pause followed by a resume cancels the pending stop; 2 s more in the foreground
        // leaves playback running.
        controller.pause();
        passTime(Duration.ofSeconds(1));
        controller.resume();
        passTime(Duration.ofSeconds(2));
        assertTrue(service.isPlaying());

        controller.pause();
        // Staying paused for the full 2 s stops playback and reports "paused" through
        // onEnteredBackground.
        passTime(Duration.ofSeconds(2));
        assertFalse(service.isPlaying());
        assertEquals(List.of("started", "paused"), heard);
        assertEquals(R.drawable.button_play_mini, toggleImage());
    }

    @Test
    public void aScreenLeftBeforeTheServiceConnectedHearsNothingOnceDestroyed() {
        // The screen's helper joins the service's listeners only after the screen has stopped.
        ActivityController<HomeActivity> left = Robolectric.buildActivity(HomeActivity.class).create().start().stop();
        // Idling lets the queued service connection complete after the screen has stopped.
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, selecting feed 101 must still bring the service to playing.
        left.destroy();

        RadioFeed feed = new RadioFeed();
        feed.setFeedKey("101");
        service.selectFeed(feed);
        TestSupport.waitUntil("the feed plays", () -> service.isPlaying());
    }

    /**
     * Sums the sizes of buffer files in the app's files directory whose names start with
     * RadioBuffer.
     */
    private static long bufferedBytes() {
        long bytes = 0;
        for (File file : TestSupport.app().getFilesDir().listFiles((dir, name) -> name.startsWith("RadioBuffer"))) {
            bytes += file.length();
        }
        return bytes;
    }

    @Test
    public void everySliceHoldsMoreThanTheSliceSize() throws Exception {
        // The relay sends each number of bytes put in the queue, and ends the stream at 0.
        BlockingQueue<Integer> chunks = new LinkedBlockingQueue<Integer>();
        // Port 0 asks for any free port on the loopback address.
        HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", exchange -> {
            // A length of 0 sends a chunked response of unknown length, so bytes flow as each
            // chunk is written.
            exchange.sendResponseHeaders(200, 0);
            try {
                for (int size = chunks.take(); size > 0; size = chunks.take()) {
                    exchange.getResponseBody().write(new byte[size]);
                    exchange.getResponseBody().flush();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that take cleared before falling through to close.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        relay.start();
        List<Long> slices = new ArrayList<Long>();
        // Slice size of 4000 bytes.
        StreamDownloader downloader = new StreamDownloader(TestSupport.app(), "http://127.0.0.1:" + relay.getAddress().getPort() + "/", 4000);
        downloader.setListener(new StreamDownloader.DownloadListener() {
            public void onFileReady(File file) {
                slices.add(file.length());
                file.delete();
            }

            public void onStreamEnded() {
            }

            public void onDownloadFailed() {
            }
        });
        try {
            // With rolling on, the 5000 bytes sent next exceed the 4000-byte slice size, so
            // exactly one slice is handed off.
            downloader.setRolling(true);
            downloader.start();
            chunks.add(5000);
            TestSupport.waitUntil("the first slice is handed off", () -> slices.size() == 1);

            // The next slice is handed off once it, not the whole stream, holds more than 4000 bytes.
            downloader.setRolling(true);
            chunks.add(1000);
            // Waits until the new slice holds the 1000 bytes (or was already handed off), so the
            // next chunk lands on top of it.
            TestSupport.waitUntil("1000 more bytes are read", () -> slices.size() == 2 || bufferedBytes() >= 1000);
            // The slice now holds 1000 + 4000 = 5000 bytes, above 4000, so it is handed off with
            // more than 4000 bytes.
            chunks.add(4000);
            TestSupport.waitUntil("the second slice is handed off", () -> slices.size() == 2);
            assertTrue(slices.get(1) > 4000);
        } finally {
            // Sending 0 ends the relay's loop even when an assert failed; stop(1) then waits at
            // most one second for exchanges to finish.
            chunks.add(0);
            relay.stop(1);
        }
    }

    @Test
    public void audioFocusLossStopsAndGainResumesTheLastFeed() {
        openHome();
        play(0);
        AudioManager audioManager = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        // The focus listener the service passed with its most recent focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // Loss stops playback; a later gain restarts the last feed without selecting it again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        TestSupport.waitUntil("the feed plays again", () -> service.isPlaying());
    }

    @Test
    public void reselectingAPlayingFeedKeepsItPlaying() {
        openHome();
        play(0);
        // Selecting the current feed again keeps it playing and does not leave the service busy.
        service.selectFeed(service.getCurrentFeed());
        assertTrue(service.isPlaying());
        assertFalse(service.isBusy());
    }

    @Test
    public void stalePlayersAreIgnoredAndLeftoverBuffersDeleted() throws Exception {
        // A separate streamer reporting to the service, fed a MediaPlayer it never created.
        FileCachingRadioStreamer streamer = new FileCachingRadioStreamer(TestSupport.app());
        streamer.setListener(service);
        MediaPlayer stale = new MediaPlayer();
        streamer.onPrepared(stale);
        assertFalse(streamer.onError(stale, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        streamer.onCompletion(stale);
        // None of the three callbacks reaches the service's listeners, and onError returns false
        // for that player.
        assertEquals(List.of(), heard);

        File leftover = new File(TestSupport.app().getFilesDir(), "RadioBuffer1.tmp");
        File other = new File(TestSupport.app().getFilesDir(), "favorite_feeds.xml");
        assertTrue(leftover.createNewFile() && other.createNewFile());
        // Creating a service deletes leftover RadioBuffer files and keeps every other file.
        Robolectric.buildService(RadioService.class).create();
        assertFalse(leftover.exists());
        assertTrue(other.exists());
    }
}
