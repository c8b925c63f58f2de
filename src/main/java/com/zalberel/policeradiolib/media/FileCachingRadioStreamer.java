/*
 * Plays a radio feed by letting a StreamDownloader save it as temp-file slices and playing each
 * slice with a fresh MediaPlayer. start() launches the downloader with rolling on, so it hands
 * over one slice through onFileReady, where a player is built and prepared asynchronously.
 * onPrepared starts that player, and onCompletion turns rolling back on so the next slice follows.
 * Callbacks from players that are no longer current are ignored, and a stopped downloader is
 * detached. A focus loss stops the stream so that a later gain can restart the last feed.
 */
package com.zalberel.policeradiolib.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import app.util.IoUtils;

public class FileCachingRadioStreamer implements RadioStreamer, StreamDownloader.DownloadListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Current playback listener **/
    private PlaybackListener listener;

    /** App context **/
    private Context context;

    /** Current media player used to buffer the stream channel **/
    private MediaPlayer mediaPlayer;

    /** Download manager that is downloading the stream and saving it to a temp file **/
    private StreamDownloader downloader;

    /** If we currently have audio focus **/
    private boolean hasAudioFocus;

    /** Audio manager for obtaining/releasing audio focus **/
    private AudioManager audioManager;

    /** For changes in audio focus, like incoming calls, SMS, etc. **/
    private AudioManager.OnAudioFocusChangeListener focusListener;

    /** If we are currently buffering up **/
    private boolean buffering;

    /** If the listener should be told once playback starts **/
    private boolean notifyStartOnPrepare;

    /** Last feed URL **/
    private String feedUrl;

    /**
     * Bitrate from the last start(), kept with feedUrl so that regained focus can restart the same
     * feed.
     */
    private int feedBitrate;

    public FileCachingRadioStreamer(Context context) {
        this.context = context;
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        this.focusListener = new AudioManager.OnAudioFocusChangeListener() {
            // Set only when a focus loss actually stopped buffering or playback, so a gain
            // restarts the feed only then, and only once.
            private boolean pausedForFocusLoss;

            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Every kind of loss stops the stream, including those that allow ducking.
                    // Focus is not abandoned here, so this listener still receives the later gain.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        hasAudioFocus = false;
                        if (FileCachingRadioStreamer.this.buffering || FileCachingRadioStreamer.this.isPlaying()) {
                            FileCachingRadioStreamer.this.stopStream(false);
                            pausedForFocusLoss = true;
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        hasAudioFocus = true;
                        if (pausedForFocusLoss) {
                            pausedForFocusLoss = false;
                            resumeLastFeed();
                        }
                }
            }
        };
    }

    private void releaseAudioFocus() {
        audioManager.abandonAudioFocus(focusListener);
        hasAudioFocus = false;
    }

    private MediaPlayer createMediaPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        return mediaPlayer;
    }

    /**
     * Listeners are cleared before release so a discarded player cannot call back into this
     * streamer.
     */
    private void releasePlayer(MediaPlayer mediaPlayer) {
        mediaPlayer.setOnPreparedListener(null);
        mediaPlayer.setOnErrorListener(null);
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.release();
    }

    private void requestAudioFocus() {
        hasAudioFocus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void resumeLastFeed() {
        try {
            start(this.feedUrl, this.feedBitrate);
        } catch (Exception e) {
            Log.w("FileCachingRadioStreamer", "Failed to resume last feed URL: " + this.feedUrl);
        }
    }

    private void stopAndReleasePlayer(final MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) return;

        // Try to stop it first
        if (mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                Log.w("FileCachingRadioStreamer", "Failed to stop media player", e);
            }
        }

        // Release on a separate thread
        Thread releaseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    releasePlayer(mediaPlayer);
                } catch (Exception e) {
                    Log.w("FileCachingRadioStreamer", "Failed to release media player", e);
                }
            }
        });
        releaseThread.start();
    }

    /**
     * Stops all activity
     * @param abandonFocus if we should abandon audio focus
     */
    private void stopStream(boolean abandonFocus) {
        if (this.downloader != null) {
            // Detach ourselves before stopping the download
            this.downloader.setListener(null);
            // Runnables the downloader already posted read its listener only when they run, so a
            // pending slice is deleted instead of reaching onFileReady.
            this.downloader.stopDownload();
            this.downloader = null;
        }

        stopAndReleasePlayer(mediaPlayer);
        this.mediaPlayer = null;
        this.buffering = false;

        if (abandonFocus) {
            releaseAudioFocus();
        }
    }

    // STREAMER API

    @Override
    synchronized public void start(String feedUrl, int channelBitrate) throws IOException {
        this.feedUrl = feedUrl;
        this.feedBitrate = channelBitrate;
        // The old downloader and player are stopped but focus is kept, so a restart from the focus
        // listener does not give it up.
        stopStream(false);

        buffering = true;
        // Only the first player prepared after this call reports onPlaybackStarted; later slices
        // start without telling the listener.
        notifyStartOnPrepare = true;
        // The slice size is channelBitrate * 1250 bytes. For example, 128 gives 160000, and a
        // slice is handed over once the current file passes that size.
        downloader = new StreamDownloader(context, feedUrl, channelBitrate * 10 * 125); // slice size in bytes
        downloader.setListener(this);
        // Rolling makes the downloader hand over one slice, after which it turns rolling off until
        // onCompletion sets it again.
        downloader.setRolling(true);
        downloader.start();
    }

    @Override
    synchronized public void stop() {
        stopStream(true);
    }

    @Override
    synchronized public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    synchronized public void onFileReady(File file) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);

            // Stop and get rid of current player if we have one
            if (mediaPlayer != null) {
                // A player left from the previous slice is replaced, and any late callbacks from
                // it fail the mp == mediaPlayer checks.
                stopAndReleasePlayer(mediaPlayer);
            }

            mediaPlayer = createMediaPlayer();
            mediaPlayer.setDataSource(stream.getFD());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w("FileCachingRadioStreamer", "Error creating media player for new stream file", e);
            listener.onPlaybackFailed();
        } finally {
            // The stream is closed and the slice file deleted whether or not setup succeeded, so a
            // slice file is removed once it has been given to a player.
            IoUtils.closeInput(stream);
            file.delete();
        }
    }

    @Override
    synchronized public boolean isBuffering() {
        return this.buffering;
    }

    @Override
    synchronized public void onStreamEnded() {
        listener.onStreamEnded();
    }

    @Override
    synchronized public void onDownloadFailed() {
        listener.onPlaybackFailed();
    }

    @Override
    synchronized public void onCompletion(MediaPlayer mp) {
        // Callbacks from a replaced or stopped player are ignored; onError and onPrepared use the
        // same check.
        if (mediaPlayer == null || mp != mediaPlayer)
            return;

        // Buffer the next segment
        downloader.setRolling(true);
        buffering = true;
    }

    @Override
    synchronized public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mediaPlayer == null || mp != mediaPlayer) return false;

        releaseAudioFocus();
        Log.w("FileCachingRadioStreamer", "Media player error: type " + what + ", extra code " + extra);
        buffering = false;
        listener.onPlaybackFailed();
        // Returning true marks the error as handled, so this player does not go on to call
        // onCompletion and turn rolling back on.
        return true;
    }

    @Override
    synchronized public void onPrepared(MediaPlayer mp) {
        if (mediaPlayer == null || mp != mediaPlayer) return;

        if (!hasAudioFocus) {
            // Focus is requested only once a slice is ready, not in start(), and the player starts
            // whether or not the request was granted.
            requestAudioFocus();
        }

        this.buffering = false;
        mediaPlayer.start();

        // Do not spam the listener if we are onPrepared because a MP finished buffering a segment
        if (notifyStartOnPrepare)
        {
            listener.onPlaybackStarted();
            notifyStartOnPrepare = false;
        }
    }

    /**
     * Matches the RadioBuffer prefix and .tmp suffix that StreamDownloader uses when it creates
     * slice files in the same files directory.
     */
    public void deleteBufferFiles() {
        // Remove leftover buffer files
        File[] bufferFiles = context.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("RadioBuffer") && filename.endsWith(".tmp");
            }
        });

        for (File bufferFile : bufferFiles) {
            bufferFile.delete();
        }
    }
}
