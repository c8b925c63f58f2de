/*
 * Plays radio feeds in a bound service that keeps the current feed, saves it in shared preferences
 * and streams it through a file-caching RadioStreamer. startPlayback first re-fetches the feed
 * with a FeedQueryTask on a background thread, and applyLoadedFeed then starts the streamer with
 * that feed's URL and bitrate. Streamer callbacks update the playing flag, notify the weakly held
 * listeners and show or remove the foreground notification. While the license manager is active, a
 * timer stops playback after a timeout, and a background broadcast stops it when a license check
 * is needed. The service stops itself when it is unbound and not playing.
 */
package com.zalberel.policeradiolib.media;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.feeds.FeedManager;
import app.feeds.LicenseManager;
import app.model.RadioFeed;

import callbacks.Listener;
import callbacks.NotificationChannelFactory;
import callbacks.NotificationHelper;

import com.zalberel.policeradio.R;
import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.PlayerActivity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class RadioService
    extends Service
    implements RadioStreamer.PlaybackListener
{
    /**
     * onBind returns this binder, which gives clients in the same process the service instance
     * directly.
     */
    public class LocalBinder
        extends Binder
    {
        public RadioService getService()
        {
            return RadioService.this;
        }
    }

    /**
     * Starts true and is cleared when the timeout fires; it stays cleared until a client calls
     * markTimeoutHandled.
     */
    private boolean timeoutHandled;
    private boolean autoResume;
    private boolean playing;
    private boolean useInitialTimeout;
    /**
     * Set on bind and cleared on unbind. While it is set, an ended or failed stream doesn't stop
     * the service.
     */
    private boolean bound;
    private RadioFeed currentFeed;
    private RadioStreamer player;
    private FeedQueryTask feedLoadTask;
    private Handler handler;
    private Runnable playbackTimeout;
    /**
     * Listeners are the keys of a synchronized WeakHashMap with null values, so a listener no
     * longer referenced elsewhere drops out without removeListener. Every iteration locks the map,
     * as synchronizedMap requires.
     */
    private Map listeners;
    private FeedManager feedManager;
    private LicenseManager licenseManager;
    private BroadcastReceiver backgroundReceiver;

    public RadioService()
    {
        timeoutHandled = true;
        useInitialTimeout = true;

        // Timer posted after playback starts while the license manager reports active. It stops
        // playback, records in autoResume whether anything was running, and calls
        // onPlaybackTimedOut on every listener. Later starts use the next timeout instead of the
        // initial one.
        playbackTimeout = new Runnable()
        {
            public void run()
            {
                // The license is checked again when the timer fires, so playback isn't stopped if
                // the license is no longer active.
                if (licenseManager.isActive())
                {
                    timeoutHandled = false;
                    autoResume = !isIdle();
                    useInitialTimeout = false;
                    stopPlayback();

                    synchronized (listeners)
                    {
                        Set keys = listeners.keySet();

                        for (Object key : keys)
                        {
                            Listener listener = (Listener) key;
                            listener.onPlaybackTimedOut();
                        }
                    }
                }
            }
        };
        backgroundReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                // On the background broadcast, playback stops and listeners get
                // onEnteredBackground only when the license manager reports that a check is
                // needed.
                if (licenseManager.needsLicenseCheck())
                {
                    stopPlayback();

                    synchronized (listeners)
                    {
                        for (Object item : listeners.keySet())
                        {
                            ((Listener) item).onEnteredBackground();
                        }
                    }
                }
            }
        };
    }

    /**
     * Cancels any feed query still running, so its result can't start the player after the stop.
     * It also clears playing and removes the foreground notification.
     */
    private synchronized void releasePlayer()
    {
        if (feedLoadTask != null)
        {
            feedLoadTask.cancel(true);
            feedLoadTask = null;
        }

        player.stop();
        playing = false;
        stopForegroundNotification();
    }

    private synchronized void stopSelfIfIdle()
    {
        // isPlaying asks the streamer directly rather than reading the playing flag.
        if (!isPlaying())
            stopSelf();
    }

    /**
     * Each key must stay paired with the same field in loadLastFeed.
     */
    private synchronized void saveLastFeed(RadioFeed feed)
    {
        // commit writes synchronously on the calling thread.
        SharedPreferences.Editor edit = this
            .getSharedPreferences("last_played_feed", Context.MODE_PRIVATE).edit();
        edit.putString("id", feed.getFeedKey());
        edit.putString("status", feed.getStatus());
        edit.putString("listeners", feed.getListeners());
        edit.putString("name", feed.getName());
        edit.putString("genre", feed.getGenre());
        edit.putString("bitrate", feed.getBitrate());
        edit.putString("mount", feed.getPath());
        edit.putString("url", feed.getUrl());
        edit.commit();
    }

    private synchronized void stopForegroundNotification()
    {
        stopForeground(true);
    }

    /**
     * Called only on Android O and later, where a notification can't appear without a channel. The
     * channel id is the same one the notification builder uses.
     */
    private synchronized void createNotificationChannel()
    {
        String name = getString(R.string.notification_channel_name);
        String description = getString(R.string.notification_channel_description);
        NotificationHelper.prepare();
        NotificationChannel channel = NotificationChannelFactory.create(
            "com.zalberel.policeradio", name, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(description);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null)
            notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns null when no id has been saved, so on first run there is no current feed and
     * setDefaultFeed can choose one. Any other missing field comes back as "".
     */
    private synchronized RadioFeed loadLastFeed()
    {
        RadioFeed result;

        SharedPreferences pref = this.getSharedPreferences(
            "last_played_feed", Context.MODE_PRIVATE);
        String prefFeedId = pref.getString("id", null);

        if (prefFeedId == null)
        {
            result = null;
        }
        else
        {
            result = new RadioFeed();
            result.setFeedKey(pref.getString("id", ""));
            result.setStatus(pref.getString("status", ""));
            result.setListeners(pref.getString("listeners", ""));
            result.setName(pref.getString("name", ""));
            result.setGenre(pref.getString("genre", ""));
            result.setBitrate(pref.getString("bitrate", ""));
            result.setPath(pref.getString("mount", ""));
            result.setUrl(pref.getString("url", ""));
        }

        return result;
    }

    private synchronized void applyLoadedFeed(RadioFeed feed, FeedQueryTask sender)
    {
        // Only the task held in feedLoadTask may start the player. A result from a task that was
        // cancelled or replaced by a newer startPlayback is dropped.
        if (sender != feedLoadTask)
            return;

        feedLoadTask = null;

        // If the query failed (null), the previously known feed is played as it was.
        if (feed != null)
            currentFeed = feed;

        // Used when the stored bitrate text isn't an integer, e.g. "" from loadLastFeed.
        int bitrate = 128;

        try
        {
            // For example, "64" gives 64, while "64k" throws and the default of 128 is kept.
            bitrate = Integer.parseInt(currentFeed.getBitrate());
        }
        catch (Exception e)
        {
            // Ignored: use default value
        }

        try
        {
            // An exception here is passed to listeners as onPlaybackFailed; the streamer's own
            // later failures arrive through the PlaybackListener callback instead.
            player.start(currentFeed.getUrl(), bitrate);
        }
        catch (Exception e)
        {
            Log.e("RadioService", "Failed to set up radio streamer", e);

            synchronized (listeners)
            {
                for (Object item : listeners.keySet())
                {
                    ((Listener) item).onPlaybackFailed();
                }
            }
        }
    }

    private synchronized void showNotification()
    {
        Context context = this.getApplicationContext();

        CharSequence title;
        String text;
        Intent contentIntent;

        // With a current feed, tapping the notification opens PlayerActivity with that feed as an
        // extra; without one, it opens HomeActivity.
        if (currentFeed != null)
        {
            title = getString(R.string.app_name);
            text = currentFeed.getName();
            contentIntent = new Intent(this, PlayerActivity.class);
            contentIntent.putExtra("Feed", currentFeed);
        }
        else
        {
            title = getString(R.string.app_name);
            text = null;
            contentIntent = new Intent(this, HomeActivity.class);
        }

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the Feed extra always
        // matches the current feed.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
            contentIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.zalberel.policeradio")
            .setSmallIcon(R.drawable.icon)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setOngoing(true);
        // The notification id is always 1, so each call replaces the notification that is showing;
        // stopForeground(true) removes it.
        startForeground(1, builder.build());
    }

    public synchronized void stopPlayback()
    {
        releasePlayer();
    }

    // PlaybackListener interface
    @Override
    public synchronized void onPlaybackFailed()
    {
        // If playing was true, the failure came after the stream had started: listeners aren't
        // told, and startPlayback retries by querying the feed again. A failure before the start
        // is reported to listeners and, when unbound, lets the service stop.
        boolean hadState = playing;
        playing = false;

        if (!hadState)
        {
            synchronized (listeners)
            {
                for (Object item : listeners.keySet())
                {
                    ((Listener) item).onPlaybackFailed();
                }
            }
        }

        releasePlayer();

        if (hadState)
        {
            Log.d("RadioService", "Handled media player error, automatically retrying playback");
            startPlayback();
        }
        else if (!bound)
        {
            stopSelfIfIdle();
        }
    }

    @Override
    public synchronized void onStreamEnded()
    {
        playing = false;

        synchronized (listeners)
        {
            for (Object item : listeners.keySet())
            {
                ((Listener) item).onStreamEnded();
            }
        }

        releasePlayer();

        if (!bound)
            stopSelfIfIdle();
    }

    @Override
    public synchronized void onPlaybackStarted()
    {
        playing = true;

        synchronized (listeners)
        {
            for (Object item : listeners.keySet())
            {
                ((Listener) item).onPlaybackStarted();
            }
        }

        // The notification is shown only once audio has actually started, and the service is in
        // the foreground from then on.
        showNotification();

        if (licenseManager.isActive())
        {
            // postDelayed takes this delay in milliseconds. useInitialTimeout is cleared the first
            // time the timer fires.
            long delay = useInitialTimeout
                ? licenseManager.getInitialTimeout()
                : licenseManager.getNextTimeout();
            handler.postDelayed(playbackTimeout, delay);
        }
    }

    /**
     * The map value is unused. Because the key is weak, the caller must keep its own reference for
     * the listener to stay registered.
     */
    public void addListener(Listener listener)
    {
        listeners.put(listener, null);
    }

    public synchronized RadioFeed getCurrentFeed()
    {
        return currentFeed;
    }

    public boolean isIdle()
    {
        return !isPlaying() && !isBusy();
    }

    /**
     * Busy means a feed query is running or the streamer is buffering. isIdle is true only when
     * the service is neither busy nor playing.
     */
    public boolean isBusy()
    {
        return (feedLoadTask != null) || player.isBuffering();
    }

    public IBinder onBind(Intent intent)
    {
        bound = true;
        return new LocalBinder();
    }

    public void onCreate()
    {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel();

        PoliceRadioApplication app = (PoliceRadioApplication) getApplication();
        feedManager = app.getFeedManager();
        licenseManager = app.getLicenseManager();
        registerReceiver(backgroundReceiver, new IntentFilter(
            "com.zalberel.policeradiolib.ENTERED_BACKGROUND"));
        // Created on the thread that runs onCreate, so the timeout Runnable is posted to that
        // thread's looper.
        handler = new Handler();
        FileCachingRadioStreamer instance = new FileCachingRadioStreamer(this);

        // Buffer files left over from an earlier run are deleted before the streamer is used.
        instance.deleteBufferFiles();
        player = instance;

        instance.setListener(this);
        listeners = Collections
            .synchronizedMap(new WeakHashMap());
        // Restores the last played feed, so getCurrentFeed and startPlayback work after a restart
        // without a call to selectFeed.
        currentFeed = loadLastFeed();

        Log.i("RadioService", "Service created");
    }

    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(backgroundReceiver);
        releasePlayer();
        Log.i("RadioService", "Service destroyed");
    }

    public boolean onUnbind(Intent intent)
    {
        bound = false;
        stopSelfIfIdle();
        // Returning false means onRebind is never called; a later bind goes through onBind again,
        // which sets bound.
        return false;
    }

    public boolean isTimeoutHandled()
    {
        return timeoutHandled;
    }

    public boolean isAutoResume()
    {
        return autoResume;
    }

    // ~ Public methods
    // ======================================================================
    public boolean isPlaying()
    {
        return player.isPlaying();
    }

    public void markTimeoutHandled()
    {
        timeoutHandled = true;
    }

    /**
     * Keeps only the feed key: the feed is re-fetched in the background and applyLoadedFeed starts
     * the player, so playback begins asynchronously and onPlaybackStarted comes later. Clearing
     * autoResume means any restart uses up the resume hint left by a timeout.
     */
    public synchronized void startPlayback()
    {
        if (currentFeed == null)
        {
            Log.w("RadioService", "Unable to play because current feed is not set");
        }
        else
        {
            String lastPlayedFeedId = currentFeed.getFeedKey();
            releasePlayer();
            // Removes any pending timeout, so an old timer can't stop the new playback.
            handler.removeCallbacks(playbackTimeout);
            playing = false;
            autoResume = false;
            FeedQueryTask.FeedCallback callback = new FeedQueryTask.FeedCallback()
            {
                public void onFeedLoaded(RadioFeed feed, FeedQueryTask sender)
                {
                    applyLoadedFeed(feed, sender);
                }
            };
            feedLoadTask = new FeedQueryTask(feedManager, callback);
            feedLoadTask.startQuery(lastPlayedFeedId);
        }
    }

    public synchronized void selectFeed(RadioFeed feed)
    {
        boolean shouldPlay;

        // Selecting the feed that is already current restarts it only when idle, so a repeated
        // selection doesn't interrupt playback or buffering. A different feed becomes current, is
        // saved and starts playing.
        if ((currentFeed != null) && currentFeed.equals(feed))
        {
            shouldPlay = !isPlaying() && !isBusy();
        }
        else
        {
            shouldPlay = true;
            currentFeed = feed;
            saveLastFeed(feed);
        }

        if (shouldPlay)
        {
            startPlayback();
        }
    }

    /**
     * Applies only when no feed was restored or selected yet; the given feed is then saved and
     * started.
     */
    public synchronized void setDefaultFeed(RadioFeed feed)
    {
        if (currentFeed == null)
        {
            selectFeed(feed);
        }
    }

    public void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }

    // ~ Inner classes
    // ======================================================================
    private static class FeedQueryTask
        extends AsyncTask
    {
        interface FeedCallback
        {
            void onFeedLoaded(RadioFeed feed, FeedQueryTask sender);
        }

        private FeedCallback callback;
        private FeedManager feedManager;

        public FeedQueryTask(FeedManager feedManager, FeedCallback callback)
        {
            this.feedManager = feedManager;
            this.callback = callback;
        }

        protected RadioFeed queryFeed(String... arg)
        {
            String id = arg[0];

            try
            {
                return feedManager.fetchFeed(id);
            }
            catch (Exception e)
            {
                Log.w("RadioService", "Failed to query latest data for feed: " + id, e);
                return null;
            }
        }

        protected void deliverResult(RadioFeed result)
        {
            callback.onFeedLoaded(result, this);
        }

        public void startQuery(String feedId)
        {
            // An AsyncTask can be executed only once, which is why startPlayback creates a new
            // task for every query.
            execute(new String[] { feedId });
        }

        /**
         * Bridges the raw AsyncTask signature to the typed methods: the String array passed to
         * execute arrives here as args.
         */
        protected final Object doInBackground(Object[] args)
        {
            return queryFeed((String[]) args);
        }

        protected final void onPostExecute(Object result)
        {
            deliverResult((RadioFeed) result);
        }
    }
}
